/*
 * A melee tank whose successful hits wither the target. On the server it also runs a ground stamp
 * on a countdown. The countdown only runs while it has a target; at zero the stamp fires as soon
 * as something is in range, then rearms at 150.
 */
package com.talnolix.rift.entity;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Bone Colossus — a slow, armored tank whose hits wither, and which
 * periodically stamps the ground, damaging, knocking back and withering
 * everything within five blocks.
 */
public class BoneColossus extends FrontMonster {

    /**
     * Counts down once per m_8107_ call made while it has a target, before the first stamp. Later
     * stamps rearm to 150 instead.
     */
    private int stampCooldown = 120;

    public BoneColossus(EntityType<? extends BoneColossus> type, Level level) {
        super(type, level);
        this.f_21364_ = 28;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 110.0D)
                .m_22268_(Attributes.f_22281_, 13.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22278_, 0.9D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The wither only lands when the base attack reports a hit and the target is living. Its
        // 80 ticks are four seconds at level I, one second longer than the stamp's.
        if (hit && target instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0));
        }
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // With no target the method returns before the countdown, so the cooldown stays frozen
        // while the colossus is idle.
        if (this.m_9236_().f_46443_ || this.m_5448_() == null) {
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (this.stampCooldown > 0) {
            this.stampCooldown--;
            return;
        }
        // The box grown by 5 has corners farther than five blocks away, so the squared-distance
        // test against 25 trims the hits to a sphere of radius 5. The colossus itself and other
        // FrontMonster units are excluded.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(5.0D),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= 25.0D);
        // The cooldown is left at zero here. The stamp is then retried on the next call and fires
        // the moment anyone steps close.
        if (near.isEmpty()) {
            return;
        }
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 8.0F);
            e.m_147240_(1.1D, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
        }
        for (int i = 0; i < 28; i++) {
            // Steps of π/14 over 28 points cover one full circle, about 12.9 degrees apart, drawn
            // at radius 4.5 just inside the reach.
            double a = i * Math.PI / 14.0D;
            server.m_8767_(ParticleTypes.f_123746_, this.m_20185_() + Math.cos(a) * 4.5D,
                    this.m_20186_() + 0.2D, this.m_20189_() + Math.sin(a) * 4.5D,
                    1, 0.1D, 0.1D, 0.1D, 0.02D);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12555_,
                this.m_5720_(), 0.8F, 0.6F);
        this.stampCooldown = 150;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12423_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12381_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12424_;
    }
}
