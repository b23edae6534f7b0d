/*
 * Defines a FrontMonster whose melee hits also ignite the target; its attributes are the base
 * monster set with five values overridden, and its three sounds are fixed.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Wyrmling extends FrontMonster {
    public Wyrmling(EntityType<? extends Wyrmling> type, Level level) {
        super(type, level);
        this.f_21364_ = 7;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 22.0)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.38)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The superclass attack decides the hit. Fire is added only when it reports true and the
        // target is a LivingEntity, and its result is returned unchanged so callers see the same
        // outcome.
        boolean hit = super.m_7327_(target);
        // Successful hits set the target on fire
        if (hit && target instanceof LivingEntity le) le.m_20254_(3);
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11701_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11704_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11703_;
    }
}
