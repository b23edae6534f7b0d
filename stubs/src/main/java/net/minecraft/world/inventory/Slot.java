// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;            // index in the container
    public final Container f_40218_;   // container
    public int f_40219_;               // index in the menu
    public final int f_40220_, f_40221_; // x, y

    public Slot(Container container, int slot, int x, int y) { this.f_40218_ = container; this.slot = slot; this.f_40220_ = x; this.f_40221_ = y; }

    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }
    public boolean m_6657_() { return !m_7993_().m_41619_(); }
    public void m_5852_(ItemStack stack) { f_40218_.m_6836_(slot, stack); m_6654_(); } // set
    public void m_269060_(ItemStack stack) { m_5852_(stack); } // set by player
    public void m_6654_() { f_40218_.m_6596_(); }
    public boolean m_5857_(ItemStack stack) { return true; } // may place
    public boolean m_8010_(Player player) { return true; }    // may pickup
    public void m_142406_(Player player, ItemStack stack) { m_6654_(); } // on take
    public boolean m_6659_() { return true; }                 // active
    public int m_6641_() { return f_40218_.m_6893_(); }
    public int m_5866_(ItemStack stack) { return Math.min(m_6641_(), stack.m_41741_()); }
    public ItemStack m_6201_(int amount) { return f_40218_.m_7407_(slot, amount); } // remove
    public int getSlotIndex() { return slot; }
    public int m_150661_() { return slot; } // container slot
    /**
     * Minecraft instead needs mayPickup and mayPlace on the current item, so there a result slot
     * gives false.
     */
    public boolean m_150651_(Player player) { return m_6657_() && m_8010_(player); } // allow modification (simplified)
    // Puts as much of the stack into this slot as it takes; returns what is left.
    public ItemStack m_150659_(ItemStack stack, int amount) {
        if (stack.m_41619_() || !m_5857_(stack)) return stack;
        ItemStack here = m_7993_();
        int n = Math.min(Math.min(amount, stack.m_41613_()), m_5866_(stack) - here.m_41613_());
        if (n <= 0) return stack;
        if (here.m_41619_()) m_5852_(stack.m_41620_(n));
        else if (ItemStack.m_150942_(here, stack)) { stack.m_41774_(n); here.m_41769_(n); m_5852_(here); }
        return stack;
    }
    public ItemStack m_150656_(ItemStack stack) { return m_150659_(stack, stack.m_41613_()); }
}
