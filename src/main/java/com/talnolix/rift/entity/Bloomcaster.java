/*
 * A blight caster whose attacks all go through RangedFront: it supplies bolt damage, a timing
 * value and a hook that loads two effects onto each arrow. It keeps RangedFront's default burst
 * size because it does not override it. On the client side it only adds a drifting particle each
 * tick.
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

/**
 * Bloomcaster — a rank-scaled blight caster firing {@link RangedFront} bolts
 * that leave their target confused and poisoned.
 */
public class Bloomcaster extends RangedFront {

    public Bloomcaster(EntityType<? extends Bloomcaster> type, Level level) {
        super(type, level);
        this.f_21364_ = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 24.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 34.0D);
    }

    @Override
    protected boolean scalesWithRank() {
        return true;
    }

    @Override
    protected double arrowDamage() {
        return 2.6D;
    }

    @Override
    protected int interval() {
        return 50;
    }

    @Override
    protected void tune(Arrow arrow) {
        // 100 ticks at amplifier 0 gives five seconds of the confusion effect at level I, carried
        // by the arrow to whatever it hits.
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19604_, 100, 0));
        // Poison for 60 ticks, three seconds at level I. Both effects ride on the same arrow, so
        // one hit applies both.
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // A draw of 0 out of 0..2 gives roughly one particle every three calls, and only on the
        // client side. The server gets nothing from this override beyond the super call.
        if (this.m_9236_().f_46443_ && this.f_19796_.m_188503_(3) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_175833_, this.m_20208_(0.6D),
                    this.m_20187_(), this.m_20262_(0.6D), 0, -0.02D, 0);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11949_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12386_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12385_;
    }
}
