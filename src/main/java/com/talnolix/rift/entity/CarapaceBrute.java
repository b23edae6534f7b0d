/*
 * Drives a charge attack as a small state machine in its update method. While charging is positive
 * it steers straight at its target, and the charge ends on contact or when the target is gone.
 * Otherwise it counts down chargeCooldown and then checks whether a new charge can start. Because
 * the cooldown only ticks outside a charge, the wait begins after the charge ends.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Carapace brute. Charges at its target when it is 5-16 blocks away and in sight. */
public class CarapaceBrute extends FrontMonster {

    /**
     * Delay before the first charge can start after spawn.
     */
    private int chargeCooldown = 60;
    private int charging = 0;   // ticks remaining in a charge

    public CarapaceBrute(EntityType<? extends CarapaceBrute> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 90.0D)
                .m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22278_, 0.7D)
                .m_22268_(Attributes.f_22284_, 10.0D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_) {
            // particle trail while charging
            if (charging > 0) {
                m_9236_().m_7106_(ParticleTypes.f_123759_, m_20208_(0.5D),
                        m_20186_() + 0.2D, m_20262_(0.5D), 0, 0.02, 0);
            }
            return;
        }
        LivingEntity t = m_5448_();
        if (charging > 0) {
            charging--;
            // Losing the target ends the charge immediately, with no slam.
            if (t == null) { charging = 0; return; }
            // drive straight at the target
            Vec3 dir = t.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
            // Sets horizontal speed to 0.85 toward the target on every update but keeps the
            // current vertical speed, so it can still fall or jump.
            m_20334_(dir.f_82479_ * 0.85, m_20184_().f_82480_, dir.f_82481_ * 0.85);
            f_19812_ = true;
            // A squared distance under 4 means within 2 blocks. The slam deals 10, knocks the
            // target away from the brute, and applies a 60-long effect at amplifier 1.
            if (m_20280_(t) < 4.0D) {
                t.m_6469_(m_269291_().m_269333_(this), 10);
                t.m_147240_(1.6, m_20185_() - t.m_20185_(), m_20189_() - t.m_20189_());
                // the slam leaves them slowed
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12363_,
                        m_5720_(), 1.0F, 0.8F);
                // A landed slam ends the charge, so one charge slams at most once. Without contact
                // the charge runs out after 25 updates.
                charging = 0;
            }
            return;
        }
        if (chargeCooldown > 0) { chargeCooldown--; return; }
        if (t != null && m_20096_()) {
            double d = m_20280_(t);
            if (d >= 25.0D && d <= 256.0D && m_142582_(t)) {
                charging = 25;
                // nextInt(60) yields 0 to 59, so the wait is 120 to 179.
                chargeCooldown = 120 + this.f_19796_.m_188503_(60);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12357_,
                        m_5720_(), 1.0F, 0.7F);
            }
        }
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12356_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12360_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12359_; }

}
