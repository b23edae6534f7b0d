/*
 * Defines ten enchantments that all use the SoulEnchantment class, created through two helpers.
 * Melee ones accept swords, axes and tridents in the main hand, and armor ones use the vanilla
 * armor category over four slots. Each entry differs only in rarity and maximum level. pool()
 * resolves all ten entries into a new list on every call and inPool checks membership against it,
 * so both need the register to have fired.
 */
package com.talnolix.registry;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Melee and armor enchantments. */
public final class ModEnchantments {

    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "shadowslave");

    /** Swords, axes and tridents. */
    public static final EnchantmentCategory MELEE = EnchantmentCategory.create(
            "SHADOWSLAVE_MELEE",
            item -> item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem);

    /**
     * Only MAINHAND is listed, so every melee enchantment is tied to that one slot.
     */
    private static final EquipmentSlot[] HANDS = { EquipmentSlot.MAINHAND };
    private static final EquipmentSlot[] ARMOR =
            { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /** Shared enchantability curve; {@code m_6175_} is set 30 above min. */
    public static final class SoulEnchantment extends Enchantment {
        private final int max;

        /**
         * Package-private, so only the helpers in this class create instances; max is what m_6586_
         * reports.
         */
        SoulEnchantment(Enchantment.Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots, int max) {
            super(rarity, category, slots);
            this.max = max;
        }

        @Override
        public int m_6586_() { return max; }

        /**
         * Rises 9 per level from 15: level 1 gives 15, level 3 gives 33 and level 5 gives 51.
         * m_6175_ adds 30 to these, giving 45, 63 and 81.
         */
        @Override
        public int m_6183_(int level) { return 15 + (level - 1) * 9; }

        @Override
        public int m_6175_(int level) { return m_6183_(level) + 30; }

        /** Treasure-only. */
        @Override
        public boolean m_6591_() { return true; }

        @Override
        public boolean m_6594_() { return false; }

        @Override
        public boolean m_6592_() { return true; }
    }

    /**
     * Each call registers a new entry sharing the MELEE category and HANDS array. The supplier
     * captures rarity and max, so the enchantment is built only when the register fires.
     */
    private static RegistryObject<Enchantment> melee(String id, Enchantment.Rarity rarity, int max) {
        return ENCHANTMENTS.register(id, () -> new SoulEnchantment(rarity, MELEE, HANDS, max));
    }

    /**
     * Same as melee but with EnchantmentCategory.ARMOR and the four-slot ARMOR array.
     */
    private static RegistryObject<Enchantment> armor(String id, Enchantment.Rarity rarity, int max) {
        return ENCHANTMENTS.register(id, () -> new SoulEnchantment(rarity, EnchantmentCategory.ARMOR, ARMOR, max));
    }

    // --- Melee ---

    public static final RegistryObject<Enchantment> SOUL_REAPING = melee("soul_reaping", Enchantment.Rarity.RARE, 3);

    /**
     * With max level 5, the highest here, the top level's minimum from m_6183_ is 15 + 4 × 9 = 51.
     */
    public static final RegistryObject<Enchantment> NIGHTMARE_BANE = melee("nightmare_bane", Enchantment.Rarity.UNCOMMON, 5);

    public static final RegistryObject<Enchantment> ESSENCE_DRINKER = melee("essence_drinker", Enchantment.Rarity.VERY_RARE, 3);

    public static final RegistryObject<Enchantment> SHADOW_EDGE = melee("shadow_edge", Enchantment.Rarity.RARE, 3);

    public static final RegistryObject<Enchantment> RENDING = melee("rending", Enchantment.Rarity.RARE, 3);

    public static final RegistryObject<Enchantment> DUSK_SWEEP = melee("dusk_sweep", Enchantment.Rarity.RARE, 3);

    // --- Armor ---

    public static final RegistryObject<Enchantment> SPELLWARD = armor("spellward", Enchantment.Rarity.UNCOMMON, 4);

    public static final RegistryObject<Enchantment> NIGHTMARE_WARD = armor("nightmare_ward", Enchantment.Rarity.UNCOMMON, 4);

    public static final RegistryObject<Enchantment> SOUL_TIDE = armor("soul_tide", Enchantment.Rarity.VERY_RARE, 3);

    public static final RegistryObject<Enchantment> UNYIELDING = armor("unyielding", Enchantment.Rarity.RARE, 3);

    /** Every enchantment registered here. */
    public static List<Enchantment> pool() {
        // An immutable list built anew on each call. A new enchantment must be added here too, or
        // inPool returns false for it.
        return List.of(
                SOUL_REAPING.get(), NIGHTMARE_BANE.get(), ESSENCE_DRINKER.get(),
                SHADOW_EDGE.get(), RENDING.get(), DUSK_SWEEP.get(),
                SPELLWARD.get(), NIGHTMARE_WARD.get(), SOUL_TIDE.get(), UNYIELDING.get());
    }

    public static boolean inPool(Enchantment enchantment) {
        // Each call allocates the list and does a linear search over the ten entries.
        return pool().contains(enchantment);
    }

    private ModEnchantments() {}
}
