/*
 * Defines a CinderMonster that calls ignite(target, 2) on each landed m_7327_ hit, and in m_8107_
 * launches itself at its target once the leap countdown is spent. When f_46443_ is set, m_8107_
 * only spawns occasional particles. Otherwise it checks in order: the cooldown, then the target
 * and m_20096_, then distance and m_142582_.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.phys.Vec3;

/**
 * Magma Hound — a light {@link CinderMonster} brawler: Pounce closes the distance
 * and its bite ignites the target.
 */
public class MagmaHound extends CinderMonster {
    /**
     * Calls to wait before a leap: 40 at first, and after each leap 60 plus
     * f_19796_.m_188503_(40).
     */
    private int leapCooldown = 40;

    public MagmaHound(EntityType<? extends MagmaHound> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 22.0)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.36)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 1.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit) ignite(target, 2);
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_) {
            // Particles appear only on calls where m_188503_(5) returns 0, offset within 0.4
            // horizontally.
            if (f_19796_.m_188503_(5) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123744_, m_20208_(0.4), m_20187_(), m_20262_(0.4),
                        0.0, 0.01, 0.0);
            }
            return;
        }
        // The call that brings the cooldown to 0 still returns, so the leap checks begin on the
        // next call. Any failed check below leaves the cooldown at 0, so the hound retries on
        // every call.
        if (leapCooldown > 0) { leapCooldown--; return; }
        LivingEntity t = m_5448_();
        if (t == null || !m_20096_()) return;
        // Pounce only from 3 to 8 blocks away (squared distance).
        double d = m_20280_(t);
        if (d < 9.0 || d > 64.0 || !m_142582_(t)) return;

        // Worked example: if dir is (1, 0, 0), the velocity set is (0.9, 0.45, 0.0). The (1.0,
        // 0.0, 1.0) factor keeps the target's height out of the horizontal part, leaving 0.45 as
        // the only vertical push.
        Vec3 dir = t.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        m_20334_(dir.f_82479_ * 0.9, 0.45, dir.f_82481_ * 0.9);
        f_19812_ = true;
        leapCooldown = 60 + f_19796_.m_188503_(40);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12619_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12621_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12618_;
    }
}
