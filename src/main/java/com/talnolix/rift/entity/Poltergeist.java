/*
 * Ranged ghost mob built on RangedFront. The inherited ranged goal fires single arrows on a
 * 45-tick interval, and tune() loads each arrow with two effects before it is launched. Falls
 * never hurt it. On the client, a particle rises from a random point on its body on about half of
 * the per-tick calls.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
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

/** Ghost caster whose arrows carry blindness and nausea; immune to fall damage. */
public class Poltergeist extends RangedFront {
    public Poltergeist(EntityType<? extends Poltergeist> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 36.0);
    }

    @Override
    protected double arrowDamage() { return 2.2; }

    @Override
    protected int interval() { return 45; }

    @Override
    protected void tune(Arrow arrow) {
        // Effects ride on the arrow and reach whatever it hits. Durations are in ticks, so 40 is
        // two seconds and the 100 below is five, both at amplifier 0 (level I).
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19610_, 40, 0));
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19604_, 100, 0));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Client only. nextInt(2) == 0 halves the particle rate, and the 0.02 y-speed gives a slow
        // upward drift.
        if (this.m_9236_().f_46443_ && this.f_19796_.m_188503_(2) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123765_,
                    this.m_20208_(0.5), this.m_20187_(), this.m_20262_(0.5), 0.0, 0.02, 0.0);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returning false without calling super skips fall damage for any distance.
        return false;
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12499_; }

    @Override
    protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12502_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12501_; }
}
