// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (0-8 the hotbar), 4 armour slots and the offhand slot. */
public class Inventory implements net.minecraft.world.Container {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);   // items
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);    // armor
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);    // offhand
    public final NonNullList<ItemStack> items = f_35974_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;                                                         // selected
    public final Player f_35978_;                                                // player

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; } // getSelected

    private static boolean stackable(ItemStack a, ItemStack b) {
        return !a.m_41619_() && ItemStack.m_150942_(a, b) && a.m_41753_() && a.m_41613_() < a.m_41741_();
    }

    public int m_36062_() {                                                      // getFreeSlot
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (stackable(m_8020_(f_35977_), stack)) return f_35977_;
        if (stackable(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (stackable(f_35974_.get(i), stack)) return i;
        return -1;
    }

    /** Puts the stack into the inventory, merging first; what does not fit stays in the stack. */
    public boolean m_36054_(ItemStack stack) {                                   // add
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            int slot = m_36062_();
            if (slot < 0) return false;
            // Minecraft also gives the copied stack a short pickup-animation time; this stub does
            // not.
            f_35974_.set(slot, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        int before;
        do {
            before = stack.m_41613_();
            int slot = slotWithRemainingSpace(stack);
            if (slot < 0) slot = m_36062_();
            if (slot < 0) break;
            ItemStack there = m_8020_(slot);
            if (there.m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack put = stack.m_41777_();
                put.m_41764_(n);
                m_6836_(slot, put);
                stack.m_41774_(n);
            } else {
                int n = Math.min(stack.m_41613_(), Math.min(there.m_41741_(), m_6893_()) - there.m_41613_());
                there.m_41769_(n);
                stack.m_41774_(n);
            }
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        // Unlike Minecraft, a player who can build instantly gets no special case here. Minecraft
        // empties a stack that could not be added at all for such a player and returns true,
        // whereas this stub returns false and leaves the count unchanged.
        return stack.m_41613_() < before || stack.m_41619_();
    }

    public boolean add(ItemStack stack) { return m_36054_(stack); }

    /** Adds what fits and drops the rest at the player's feet. */
    public void m_150079_(ItemStack stack) {                                     // placeItemBackInInventory
        while (!stack.m_41619_()) {
            int before = stack.m_41613_();
            // Minecraft also sends the changed slot to a server player's client; this stub sends
            // nothing.
            m_36054_(stack);
            if (stack.m_41619_()) return;
            if (stack.m_41613_() == before) { f_35978_.m_36176_(stack.m_41777_(), false); stack.m_41764_(0); return; }
        }
    }

    public boolean m_36063_(ItemStack stack) {                                   // contains
        for (List<ItemStack> list : compartments)
            for (ItemStack s : list) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        return false;
    }

    /** Removes up to max matching items (max 0 only counts, negative removes all); returns how many matched. */
    public int m_36022_(Predicate<ItemStack> match, int max, Container craftSlots) { // clearOrCountMatchingItems
        // Unlike Minecraft, the stack held on the cursor in the open menu is neither counted nor
        // cleared here.
        int found = 0;
        boolean countOnly = max == 0;
        for (int i = 0; i < m_6643_(); i++) found += take(m_8020_(i), match, max - found, countOnly);
        if (craftSlots != null) for (int i = 0; i < craftSlots.m_6643_(); i++) found += take(craftSlots.m_8020_(i), match, max - found, countOnly);
        return found;
    }

    private static int take(ItemStack s, Predicate<ItemStack> match, int left, boolean countOnly) {
        if (s.m_41619_() || !match.test(s)) return 0;
        int n = left < 0 || countOnly ? s.m_41613_() : Math.min(left, s.m_41613_());
        if (!countOnly) s.m_41774_(n);
        return n;
    }

    public ListTag m_36026_(ListTag out) {                                       // save
        for (int i = 0; i < f_35974_.size(); i++) slot(out, i, f_35974_.get(i));
        for (int i = 0; i < f_35975_.size(); i++) slot(out, i + 100, f_35975_.get(i));
        for (int i = 0; i < f_35976_.size(); i++) slot(out, i + 150, f_35976_.get(i));
        return out;
    }

    private static void slot(ListTag out, int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag t = new CompoundTag();
        t.m_128344_("Slot", (byte) slot);
        stack.m_41739_(t);
        out.add(t);
    }

    public void m_36035_(ListTag in) {                                           // load
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(t);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, stack);
        }
    }

    /** Every stack is dropped around the player and its slot emptied. */
    public void m_36071_() {                                                     // dropAll
        for (List<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.m_41619_()) { f_35978_.m_7197_(s, true, false); list.set(i, ItemStack.f_41583_); }
            }
    }

    private NonNullList<ItemStack> listFor(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }
    private static int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); } // getContainerSize
    public int getContainerSize() { return m_6643_(); }
    @Override public boolean m_7983_() {                                         // isEmpty
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int slot) { return slot < 0 || slot >= m_6643_() ? ItemStack.f_41583_ : listFor(slot).get(indexFor(slot)); } // getItem
    public ItemStack getItem(int slot) { return m_8020_(slot); }
    @Override public ItemStack m_7407_(int slot, int amount) {                   // removeItem
        ItemStack s = m_8020_(slot);
        return s.m_41619_() || amount <= 0 ? ItemStack.f_41583_ : s.m_41620_(amount);
    }
    @Override public ItemStack m_8016_(int slot) {                               // removeItemNoUpdate
        ItemStack s = m_8020_(slot);
        if (s.m_41619_()) return ItemStack.f_41583_;
        listFor(slot).set(indexFor(slot), ItemStack.f_41583_);
        return s;
    }
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < m_6643_()) listFor(slot).set(indexFor(slot), stack); } // setItem
    /**
     * This is empty in this stub; Minecraft's inventory increments a change counter here.
     */
    @Override public void m_6596_() { }                                          // setChanged
    @Override public boolean m_6542_(Player player) { return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0; } // stillValid
    @Override public void m_6211_() { for (List<ItemStack> list : compartments) list.clear(); } // clearContent
}
