/*
 * Defines the two Rift armor materials as constants holding per-piece tables. Each ArmorMaterial
 * getter maps an ArmorItem.Type to an index through slot() and reads durability, defense and the
 * other values from the fields.
 */
package com.talnolix.rift.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The two Rift armor tiers. Their full-set bonuses are applied in
 * {@code RiftItemEvents}.
 */
public enum RiftArmorMaterial implements ArmorMaterial {

    /**
     * Arguments in order: name, durability multiplier, defense per piece (boots, legs, chest,
     * helmet), enchantability, toughness, knockback value and the repair ingredient supplier.
     */
    RIFTSTEEL("riftsteel", 24, new int[]{2, 5, 6, 2}, 14, 1.0f, 0.0f,
            () -> Ingredient.m_43929_(RiftItems.RIFTSTEEL_INGOT.get())),

    CINDERPLATE("cinderplate", 30, new int[]{3, 6, 7, 3}, 17, 1.5f, 0.05f,
            () -> Ingredient.m_43929_(RiftItems.CINDER_INGOT.get()));

    // Base durability per piece (boots, legs, chest, helmet), scaled by the material's multiplier.
    private static final int[] BASE = {13, 15, 16, 11};

    private final String name;
    private final int mult;
    private final int[] defense;
    private final int ench;
    private final float toughness;
    private final float knockback;
    private final java.util.function.Supplier<Ingredient> repair;
    private Ingredient cached;

    RiftArmorMaterial(String name, int mult, int[] defense, int ench, float toughness,
                      float knockback, java.util.function.Supplier<Ingredient> repair) {
        this.name = name;
        this.mult = mult;
        this.defense = defense;
        this.ench = ench;
        this.toughness = toughness;
        this.knockback = knockback;
        this.repair = repair;
    }

    /**
     * The index order matches BASE and the defense arrays: boots 0, legs 1, chest 2, helmet 3.
     */
    private static int slot(ArmorItem.Type t) {
        return switch (t) {
            case BOOTS -> 0;
            case LEGGINGS -> 1;
            case CHESTPLATE -> 2;
            case HELMET -> 3;
        };
    }

    @Override
    public int m_266425_(ArmorItem.Type t) {
        // Example: a Riftsteel chestplate gets 16 × 24 = 384, and a Cinderplate one gets 16 × 30 =
        // 480.
        return BASE[slot(t)] * mult;
    }

    @Override
    public int m_7366_(ArmorItem.Type t) {
        return defense[slot(t)];
    }

    @Override
    public int m_6646_() {
        return ench;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11679_;
    }

    @Override
    public Ingredient m_6230_() {
        // The supplier waits to read RiftItems until the first call, and the Ingredient it builds
        // is reused after that.
        if (cached == null) cached = repair.get();
        return cached;
    }

    @Override
    public String m_6082_() {
        // Prefixes the namespace, giving for example "ssriftbound:riftsteel".
        return "ssriftbound:" + name;
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        return knockback;
    }
}
