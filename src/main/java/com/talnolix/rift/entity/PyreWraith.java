/*
 * Fire caster that runs its own kite-and-shoot routine in the per-tick step instead of goals. The
 * client only draws a particle trail. The server reads the current target, backs away when it is
 * within 5 blocks, and fires a small fireball when the target is 4 to 18 blocks off and in sight.
 * Two counters pace this: one limits how often a retreat move is issued, the other spaces shots.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Caster with a simple kite-and-shoot loop instead of vanilla caster AI. */
public class PyreWraith extends CinderMonster {
    /**
     * With a live target, the first shot comes no sooner than 40 server steps.
     */
    private int shootCooldown = 40;
    private int retreatCooldown = 0;

    public PyreWraith(EntityType<? extends PyreWraith> type, Level level) {
        super(type, level);
        this.f_21364_ = 14;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 28.0)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.24)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            // client-side particle trail
            this.m_9236_().m_7106_(ParticleTypes.f_123744_,
                    this.m_20208_(0.3), this.m_20187_(), this.m_20262_(0.3), 0.0, 0.03, 0.0);
            return;
        }

        LivingEntity t = this.m_5448_();
        // With no target, or a dead one, both counters freeze until a living target is set.
        if (t == null || !t.m_6084_()) return;

        double distSq = this.m_20280_(t);

        // keep distance when close
        if (retreatCooldown > 0) retreatCooldown--;
        // 25 is 5 squared. The away vector has y zeroed and is normalised, so the move point lies
        // 7 blocks straight out horizontally at the wraith's own height. The 20-step wait stops
        // the move from being reissued every step.
        if (distSq < 25 && retreatCooldown == 0) {
            Vec3 away = this.m_20182_().m_82546_(t.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            this.m_21573_().m_26519_(this.m_20185_() + away.f_82479_ * 7, this.m_20186_(),
                    this.m_20189_() + away.f_82481_ * 7, 1.15);
            retreatCooldown = 20;
        }

        // shoot when in the 4-18 block band
        if (shootCooldown > 0) {
            shootCooldown--;
            // This return also skips the band check, so a shot is never fired on the step the
            // counter reaches zero.
            return;
        }
        // 16 and 324 are 4 and 18 squared. Outside that band, or without sight, the counter stays
        // at zero, so it fires on the first step where all conditions hold.
        if (distSq < 16 || distSq > 324) return;
        if (!this.m_142582_(t)) return;

        double dx = t.m_20185_() - this.m_20185_();
        // Aims mid-body to mid-body. The fireball is then lifted to 60% of the wraith's height,
        // keeping the x and z the constructor gave it.
        double dy = t.m_20227_(0.5) - this.m_20227_(0.5);
        double dz = t.m_20189_() - this.m_20189_();
        SmallFireball ball = new SmallFireball(this.m_9236_(), this, dx, dy, dz);
        ball.m_6034_(ball.m_20185_(), this.m_20227_(0.6), ball.m_20189_());
        this.m_9236_().m_7967_(ball);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, this.m_5720_(), 1.0F, 1.0F);

        // Next shot comes in 50 to 79 steps.
        shootCooldown = 50 + this.f_19796_.m_188503_(30);
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11701_; }

    @Override
    protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_11704_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11703_; }
}
