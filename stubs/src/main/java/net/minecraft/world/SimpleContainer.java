// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> f_19147_; // items
    @Nullable private List<ContainerListener> listeners;

    public SimpleContainer(int size) { this.size = size; this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_); }
    public SimpleContainer(ItemStack... stacks) { this.size = stacks.length; this.f_19147_ = NonNullList.m_122783_(ItemStack.f_41583_, stacks); }

    public void m_19164_(ContainerListener l) { if (listeners == null) listeners = new ArrayList<>(); listeners.add(l); }
    public void m_19181_(ContainerListener l) { if (listeners != null) listeners.remove(l); }

    @Override public int m_6643_() { return size; }
    @Override public boolean m_7983_() { for (ItemStack s : f_19147_) if (!s.m_41619_()) return false; return true; }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < f_19147_.size() ? f_19147_.get(slot) : ItemStack.f_41583_; }
    public List<ItemStack> m_19195_() { // remove all items
        List<ItemStack> out = f_19147_.stream().filter(s -> !s.m_41619_()).collect(Collectors.toList());
        m_6211_();
        return out;
    }
    @Override public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= f_19147_.size() || f_19147_.get(slot).m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack out = f_19147_.get(slot).m_41620_(amount);
        if (!out.m_41619_()) m_6596_();
        return out;
    }
    public ItemStack m_19170_(Item item, int amount) { // remove item type
        ItemStack out = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0; i--) {
            ItemStack s = m_8020_(i);
            if (s.m_41720_().equals(item)) {
                int need = amount - out.m_41613_();
                ItemStack part = s.m_41620_(need);
                out.m_41769_(part.m_41613_());
                if (out.m_41613_() == amount) break;
            }
        }
        if (!out.m_41619_()) m_6596_();
        return out;
    }
    // Adds as much of the stack as fits (topping up like stacks first); returns what is left.
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack s = stack.m_41777_();
        for (int i = 0; i < size && !s.m_41619_(); i++) {
            ItemStack there = m_8020_(i);
            if (ItemStack.m_150942_(there, s)) {
                int k = Math.min(s.m_41613_(), Math.min(m_6893_(), there.m_41741_()) - there.m_41613_());
                if (k > 0) { there.m_41769_(k); s.m_41774_(k); m_6596_(); }
            }
        }
        // Unlike Minecraft, which moves everything that is left into the first empty slot (where
        // the set call then trims it to the max stack size), this stub splits the rest into capped
        // pieces across as many empty slots as it needs.
        for (int i = 0; i < size && !s.m_41619_(); i++) {
            if (m_8020_(i).m_41619_()) m_6836_(i, s.m_41620_(Math.min(m_6893_(), s.m_41741_())));
        }
        return s.m_41619_() ? ItemStack.f_41583_ : s;
    }
    public boolean m_19183_(ItemStack stack) { // can add
        for (ItemStack there : f_19147_)
            if (there.m_41619_() || ItemStack.m_150942_(there, stack) && there.m_41613_() < there.m_41741_()) return true;
        return false;
    }
    @Override public ItemStack m_8016_(int slot) {
        ItemStack s = f_19147_.get(slot);
        if (s.m_41619_()) return ItemStack.f_41583_;
        f_19147_.set(slot, ItemStack.f_41583_);
        return s;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    @Override public void m_6596_() { if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.m_5757_(this); }
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { for (int i = 0; i < f_19147_.size(); i++) f_19147_.set(i, ItemStack.f_41583_); m_6596_(); }

    public void m_7797_(ListTag list) { // from tag
        m_6211_();
        for (int i = 0; i < list.size(); i++) { ItemStack s = ItemStack.m_41712_(list.m_128728_(i)); if (!s.m_41619_()) m_19173_(s); }
    }
    public ListTag m_7927_() { // create tag
        ListTag list = new ListTag();
        for (ItemStack s : f_19147_) if (!s.m_41619_()) list.add(s.m_41739_(new CompoundTag()));
        return list;
    }
    @Override public String toString() { return f_19147_.stream().filter(s -> !s.m_41619_()).collect(Collectors.toList()).toString(); }
}
