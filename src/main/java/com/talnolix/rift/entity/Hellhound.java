/*
 * Defines a FrontMonster subclass with four attribute values, sound overrides and an attack hook
 * that calls m_20254_ on the target after a successful inherited attack.
 */
package com.talnolix.rift.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Hellhound extends FrontMonster {
    /**
     * Sets the inherited f_21364_ field to 11.
     */
    public Hellhound(EntityType<? extends Hellhound> type, Level level) { super(type, level); this.f_21364_ = 11; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 34).m_22268_(Attributes.f_22281_, 6.5)
                .m_22268_(Attributes.f_22279_, 0.37).m_22268_(Attributes.f_22277_, 32);
    }

    // Bites set enemies ablaze.
    @Override public boolean m_7327_(Entity t) {
        // The superclass attack runs first and its result is returned unchanged. Only a true
        // result against a LivingEntity leads to m_20254_(5), so misses and non-living targets are
        // left alone.
        boolean hit = super.m_7327_(t);
        if (hit && t instanceof LivingEntity le) le.m_20254_(5);
        return hit;
    }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_12619_; }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_12621_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_12618_; }
}
