/*
 * On the server side, each m_8107_ call counts a cooldown down. Once it reaches zero, the wraith
 * teleports to a point two blocks from its target, on its own side. On the other side, m_8107_
 * only emits particles. blinkCooldown is the only state: it starts at 60, is reset to a long wait
 * after a successful teleport and to a short one after a failed attempt, and gates every later
 * try.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

//Wraith that blinks in close to its target.
public class RiftWraith extends FrontMonster {

    /**
     * Counted down by one per server-side m_8107_ call; no blink is tried until it reaches 0, and
     * it is only refilled by a blink attempt.
     */
    private int blinkCooldown = 60;

    public RiftWraith(EntityType<? extends RiftWraith> type, Level level) {
        super(type, level);
        
        this.f_21364_ = 12;
    }

    /**
     * Each m_22268_ call sets one attribute value on top of the builder that Monster.m_33035_()
     * returns.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 4.0D);
    }

    @Override
    public void m_8107_() {
        // The superclass step runs first, on both sides, before any particle or blink logic.
        super.m_8107_();

        // Particle branch: a particle appears only when m_188503_(3) returns 0, and the return
        // keeps this side away from the cooldown.
        if (this.m_9236_().f_46443_) {
            if (this.m_217043_().m_188503_(3) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123789_,
                    this.m_20208_(0.5), this.m_20187_(), this.m_20262_(0.5),
                    0.0D, 0.02D, 0.0D);
            }
            return;
        }

        if (this.blinkCooldown > 0) {
            this.blinkCooldown--;
            return;
        }

        LivingEntity target = this.m_5448_();
        // A missing or dead target leaves the cooldown at 0, so the whole check repeats on the
        // next call.
        if (target == null || !target.m_6084_()) {
            return;
        }

        double distance = this.m_20280_(target);

        // A blink goes ahead only when the m_20280_ value lies between 36 and 576 inclusive and
        // m_142582_ passes. For example, 100 continues, while 20 or 600 returns.
        if (distance < 36.0D || distance > 576.0D || !this.m_142582_(target)) {
            return;
        }

        // Land two blocks from the target on the wraith's side
        Vec3 toward = this.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // toward is the flattened unit vector from the target to the wraith. With the wraith at
        // (10, y, 0) and the target at the origin, it is (1, 0, 0), giving destX 2 and destZ 0.
        double destX = target.m_20185_() + toward.f_82479_ * 2.0D;
        double destZ = target.m_20189_() + toward.f_82481_ * 2.0D;

        // The Y coordinate comes from the target, so the landing height matches the target's.
        if (this.m_20984_(destX, target.m_20186_(), destZ, true)) {
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11852_,
                this.m_5720_(), 1.0F, 0.8F);
            // A successful blink waits 100 calls plus a random m_188503_(60) part. A failed one
            // retries after 20.
            this.blinkCooldown = 100 + this.m_217043_().m_188503_(60);
        } else {
            this.blinkCooldown = 20;
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11899_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_11849_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11900_;
    }
}
