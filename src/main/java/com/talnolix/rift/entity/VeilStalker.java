/*
 * Defines a melee mob that keeps reapplying an effect on itself and leaps at its target. Being
 * struck or attacking sets revealed to 60 and removes that effect. The per-tick method counts
 * revealed down and reapplies the effect only once it reaches zero. A separate leapCooldown gates
 * the leap, which also needs a target, a ground check, a squared distance between 16 and 100 and a
 * sight check.
 */
package com.talnolix.rift.entity;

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
import net.minecraft.world.phys.Vec3;

/** Stalk: invisible unless recently hit or attacking, leaps at targets
 *  at medium range. */
public class VeilStalker extends FrontMonster {

    /**
     * Counts the calls during which the effect is not reapplied; both overrides below set it to
     * 60.
     */
    private int revealed = 0;
    /**
     * Starts at 40, so the first 40 calls after creation attempt no leap.
     */
    private int leapCooldown = 40;

    public VeilStalker(EntityType<? extends VeilStalker> type, Level level) {
        super(type, level);
        this.f_21364_ = 14;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22279_, 0.33D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        this.revealed = 60;   // forced shimmer after being struck
        // The effect is removed before delegating, so it is gone even if super.m_6469_ returns
        // false.
        this.m_21195_(MobEffects.f_19609_);
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_7327_(Entity target) {
        this.revealed = 60;
        this.m_21195_(MobEffects.f_19609_);
        // The extra 100-tick effect is applied only when the parent reports a hit on a
        // LivingEntity; the hit result is returned unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
        }
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Everything below runs only while the level's f_46443_ flag is false.
        if (this.m_9236_().f_46443_) return;

        if (this.revealed > 0) {
            this.revealed--;
        } else if (this.f_19797_ % 10 == 0) {
            this.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 40, 0,
                    true, false));
        }

        // While the cooldown is above zero the method returns here; at zero it stays zero, so the
        // checks below run on every call until a leap resets it.
        if (this.leapCooldown > 0) { this.leapCooldown--; return; }
        LivingEntity t = this.m_5448_();
        if (t == null || !this.m_20096_()) return;
        // Leap only between 4 and 10 blocks (squared distance).
        double d = this.m_20280_(t);
        if (d < 16 || d > 100 || !this.m_142582_(t)) return;

        Vec3 dir = t.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0)
                .m_82541_();
        // The horizontal parts of the direction are scaled by 0.95 and the vertical part is fixed
        // at 0.4; f_19812_ is set right after.
        this.m_20334_(dir.f_82479_ * 0.95, 0.4, dir.f_82481_ * 0.95);
        this.f_19812_ = true;
        // The next cooldown is 70 plus the result of m_188503_(40).
        this.leapCooldown = 70 + this.f_19796_.m_188503_(40);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12432_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12434_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12433_;
    }
}
