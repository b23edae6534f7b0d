/*
 * Defines two extra tool materials as Tier constants. Each holds a level, durability, mining
 * speed, damage bonus and enchantability, and builds its repair ingredient from a supplier the
 * first time it is asked for, then reuses that ingredient.
 */
package com.talnolix.rift.item;

import java.util.function.Supplier;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

/** Materials that don't fit vanilla Tiers. */
public enum RiftTier implements Tier {
    /**
     * Arguments follow the constructor order level, uses, speed, damage, ench, so RIFTSTEEL is
     * level 3 with 900 uses, speed 7.0, damage 2.5 and enchantability 15.
     */
    RIFTSTEEL(3, 900, 7.0F, 2.5F, 15, () -> Ingredient.m_43929_(RiftItems.RIFTSTEEL_INGOT.get())),
    CINDER(3, 1400, 8.0F, 3.0F, 18, () -> Ingredient.m_43929_(RiftItems.CINDER_INGOT.get()));

    private final int level;
    private final int uses;
    private final int ench;
    private final float speed;
    private final float damage;
    private final Supplier<Ingredient> repair;
    /**
     * Null until the repair ingredient is first requested, so the ingredient item is read only
     * then and not while the enum initialises.
     */
    private Ingredient cached;

    RiftTier(int level, int uses, float speed, float damage, int ench, Supplier<Ingredient> repair) {
        this.level = level;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.ench = ench;
        this.repair = repair;
    }

    @Override public int m_6609_() { return uses; }
    @Override public float m_6624_() { return speed; }
    @Override public float m_6631_() { return damage; }
    @Override public int m_6604_() { return level; }
    @Override public int m_6601_() { return ench; }
    @Override public Ingredient m_6282_() {
        if (cached == null) cached = repair.get();
        return cached;
    }
}
