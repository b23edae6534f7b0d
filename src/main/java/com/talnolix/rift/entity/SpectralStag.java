/*
 * Runs a server-side charge cycle: count down, look for a target, then rush horizontally for 16
 * calls, hitting and knocking back living entities in the path, then count down again. Three
 * fields hold the state: chargeCooldown gates the target check, charging counts the rush steps
 * left, and chargeDir fixes the heading. charge() sets all three, and m_8107_ reads them with the
 * rush taking priority over the countdown and the countdown over targeting. While f_46443_ is set,
 * m_8107_ only draws particles and returns.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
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

/** Periodically charges straight at a distant target, trampling whatever
 *  is in its path. */
public class SpectralStag extends FrontMonster {

    private int chargeCooldown = 60;
    private int charging = 0;
    /**
     * Read only while charging is above zero, and only charge() makes it so, so this starting
     * value never drives movement.
     */
    private Vec3 chargeDir = Vec3.f_82478_;

    public SpectralStag(EntityType<? extends SpectralStag> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 34.0)
                .m_22268_(Attributes.f_22278_, 0.5)
                .m_22268_(Attributes.f_22284_, 3.0);
    }

    /** Trigger a charge toward a point: 16-tick straight, fast rush. */
    public void charge(Vec3 toward) {
        // The offset from the current position to the point is scaled by (1, 0, 1) to drop its
        // height before m_82541_, so the rush keeps the mob's own vertical velocity.
        this.chargeDir = toward.m_82546_(this.m_20182_())
                .m_82542_(1, 0, 1).m_82541_();
        this.charging = 16;
        // The cooldown only counts down once charging reaches zero, so a charge holds off the next
        // target check for 16 + 80 calls; the 97th call after charge() is the first to look again.
        this.chargeCooldown = 80;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(3) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123745_,
                        this.m_20208_(0.6), this.m_20187_(), this.m_20262_(0.6),
                        0, 0.01, 0);
            }
            return;
        }
        if (charging > 0) {
            charging--;
            // Rush forward; hit whoever is in the lane (ignoring facing).
            this.m_20334_(chargeDir.f_82479_ * 0.85, this.m_20184_().f_82480_,
                    chargeDir.f_82481_ * 0.85);
            this.f_19812_ = true;
            // The query repeats on every rushing call, so an entity that stays inside the grown
            // box is hit again on later calls; FrontMonster subclasses, other stags included, are
            // never hit.
            for (var e : this.m_9236_().m_6443_(LivingEntity.class,
                    this.m_20191_().m_82400_(0.6),
                    x -> x != this && !(x instanceof FrontMonster))) {
                e.m_6469_(this.m_269291_().m_269333_(this), 8.0F);
                e.m_147240_(1.3, -chargeDir.f_82479_, -chargeDir.f_82481_);
            }
            if (this.m_9236_() instanceof ServerLevel s) {
                s.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 0.8,
                        this.m_20189_(), 3, 0.3, 0.3, 0.3, 0.02);
            }
            return;
        }
        if (chargeCooldown > 0) {
            chargeCooldown--;
            return;
        }
        var target = this.m_5448_();
        if (target != null && this.m_20096_() && this.m_142582_(target)) {
            double d = this.m_20280_(target);
            // d is compared against squares: 25 and 400 limit charges to targets 5 to 20 blocks
            // away, so a target 10 blocks off gives d = 100 and charges. Returning here leaves
            // chargeCooldown at zero, so the check repeats on the next call.
            if (d < 25.0 || d > 400.0) {
                return;
            }
            // Brief tell before the rush.
            this.m_7292_(new MobEffectInstance(
                    MobEffects.f_19619_, 20, 0,
                    true, false));
            charge(target.m_20182_());
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }
}
