// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

// Vanilla enchantments the mod names, registered under their vanilla ids when this class loads.
public class Enchantments {
    private static final EquipmentSlot[] ALL = EquipmentSlot.values();
    public static final Enchantment f_44981_ = reg("fire_aspect", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 2, 10, 20, false, EquipmentSlot.MAINHAND));
    public static final Enchantment f_44986_ = reg("unbreaking", new Simple(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, 3, 5, 8, false, ALL));
    public static final Enchantment f_44988_ = reg("power", new Simple(Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, 5, 1, 10, false, EquipmentSlot.MAINHAND));
    public static final Enchantment f_44990_ = reg("flame", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, 1, 20, 0, false, EquipmentSlot.MAINHAND));
    public static final Enchantment f_44962_ = reg("mending", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, 1, 25, 0, true, ALL));

    // A plain vanilla enchantment: max level, cost curve min = base + (level - 1) * step, treasure flag.
    private static final class Simple extends Enchantment {
        private final int max, base, step;
        private final boolean treasure;
        Simple(Rarity r, EnchantmentCategory c, int max, int base, int step, boolean treasure, EquipmentSlot... slots) {
            super(r, c, slots); this.max = max; this.base = base; this.step = step; this.treasure = treasure;
        }
        @Override public int m_6586_() { return max; }
        @Override public int m_6183_(int level) { return base + (level - 1) * step; }
        /**
         * Max cost is min + 50 for each enchantment here; in vanilla, power uses min + 15 and
         * flame a flat 50, so their enchanting windows are wider in this stub.
         */
        @Override public int m_6175_(int level) { return m_6183_(level) + 50; }
        @Override public boolean m_6591_() { return treasure; }
    }
    private static Enchantment reg(String id, Enchantment e) {
        return Registry.m_122965_(BuiltInRegistries.f_256876_, new ResourceLocation("minecraft", id), e);
    }
}
