// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    int LARGE_MAX_STACK_SIZE = 64, DEFAULT_DISTANCE_LIMIT = 8;

    int m_6643_();                                   // size
    boolean m_7983_();                               // is empty
    ItemStack m_8020_(int slot);                     // get
    ItemStack m_7407_(int slot, int amount);         // remove some
    ItemStack m_8016_(int slot);                     // remove all, no update
    void m_6836_(int slot, ItemStack stack);         // set
    void m_6596_();                                  // set changed
    boolean m_6542_(Player player);                  // still valid
    default int m_6893_() { return 64; }             // max stack size
    default void m_5856_(Player player) {}           // start open
    default void m_5785_(Player player) {}           // stop open
    default boolean m_7013_(int slot, ItemStack stack) { return true; } // can place
    default boolean m_271862_(Container target, int slot, ItemStack stack) { return true; } // can take
    default int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) { ItemStack s = m_8020_(i); if (s.m_41720_().equals(item)) n += s.m_41613_(); }
        return n;
    }
    default boolean m_18949_(Set<Item> items) { return m_216874_(s -> !s.m_41619_() && items.contains(s.m_41720_())); }
    default boolean m_216874_(Predicate<ItemStack> p) {
        for (int i = 0; i < m_6643_(); i++) if (p.test(m_8020_(i))) return true;
        return false;
    }
}
