// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_(); // slots
    public final int f_38840_;                                        // container id
    @Nullable private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(@Nullable MenuType<?> type, int id) { this.menuType = type; this.f_38840_ = id; }

    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    protected Slot m_38897_(Slot slot) { slot.f_40219_ = f_38839_.size(); f_38839_.add(slot); return slot; } // add slot
    public Slot m_38853_(int i) { return f_38839_.get(i); }
    public NonNullList<ItemStack> m_38927_() { // items
        NonNullList<ItemStack> out = NonNullList.m_122779_();
        for (Slot s : f_38839_) out.add(s.m_7993_());
        return out;
    }
    public abstract boolean m_6875_(Player player);               // still valid
    public abstract ItemStack m_7648_(Player player, int index);  // quick move (shift-click)
    public boolean m_6366_(Player player, int id) { return false; } // menu button
    public boolean m_5882_(ItemStack stack, Slot slot) { return true; } // can take for pick-all
    public boolean m_5622_(Slot slot) { return true; }           // can drag to
    public void m_6199_(Container container) { m_38946_(); }     // slots changed
    public void m_38946_() {}                                     // broadcast changes (nothing to sync in one process)
    /**
     * Empty in this stub, while Minecraft's version sends every slot, the carried stack and the
     * data slots to the menu's synchronizer.
     */
    public void m_182423_() {}                                    // broadcast full state
    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }
    // Closing: what the cursor still holds goes back to the player.
    public void m_6877_(Player player) {
        // Here any player gets the stack back into the inventory, with a drop if that fails, while
        // Minecraft acts only for a server player and drops the stack outright when that player is
        // dead or disconnected.
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }
    protected void m_150411_(Player player, Container container) { // clear container
        // Every stack is tried on the inventory first here, while Minecraft drops all of the
        // container's items when the player is dead or disconnected.
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack s = container.m_8016_(i);
            if (!s.m_41619_() && !player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
        }
    }

    public static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) { // still valid
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    // Moves the stack into slots [start, end): first onto like stacks, then into empty slots.
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.m_41753_()) {
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int total = here.m_41613_() + stack.m_41613_();
                    int max = slot.m_5866_(here);
                    if (total <= max) { stack.m_41764_(0); here.m_41764_(total); slot.m_6654_(); moved = true; }
                    else if (here.m_41613_() < max) { stack.m_41774_(max - here.m_41613_()); here.m_41764_(max); slot.m_6654_(); moved = true; }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41613_() > max ? stack.m_41620_(max) : stack.m_41620_(stack.m_41613_()));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
