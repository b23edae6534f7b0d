/*
 * Ranged monster built on RangedFront, which takes its arrow damage, shot interval and per-arrow
 * tune step from the overrides here. The melee attribute values are low, so the overrides carry
 * its threat. Sounds are fixed events.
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

/** Ranged sentinel. Slow arrow-stream at range with tipped arrows. */
public class CherubSentinel extends RangedFront {

    public CherubSentinel(EntityType<? extends CherubSentinel> type, Level level) {
        super(type, level);
        this.f_21364_ = 11;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 26.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 36.0D);
    }

    /**
     * arrowDamage and interval are read by RangedFront when it fires.
     */
    @Override protected double arrowDamage() { return 3.2D; }
    @Override protected int interval() { return 44; }

    /**
     * Adds two effects to the given arrow: one 120 long and one 40 long, both at amplifier 0, so a
     * hit carries both.
     */
    @Override
    protected void tune(Arrow arrow) {
        // tipped: marks the target with a glow and slows it briefly
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19619_, 120, 0));
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_144243_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_144245_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_144242_; }

}
