/*
 * Holds no firing logic of its own; it only returns fixed values from the RangedFront hooks
 * arrowDamage, burst and interval, and attaches one timed effect to the arrow passed to tune.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/** Ranged: fires poisoned arrows in bursts. */
public class SpineDrone extends RangedFront {

    public SpineDrone(EntityType<? extends SpineDrone> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        // Only five attributes are overridden on the Monster.m_33035_ builder; every other
        // attribute keeps that builder's value.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 26.0)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 34.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    @Override
    protected double arrowDamage() { return 2.2D; }

    @Override
    protected int burst() { return 2; }

    @Override
    protected int interval() { return 45; }

    @Override
    protected void tune(Arrow arrow) {
        // The effect is f_19614_ for 100 ticks at amplifier 0, the lowest level, added to the
        // arrow given to tune.
        arrow.m_36870_(new MobEffectInstance(
                MobEffects.f_19614_, 100, 0));
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12432_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // The DamageSource is ignored, so the hurt sound is the same for every kind of damage.
        return SoundEvents.f_12434_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12433_;
    }
}
