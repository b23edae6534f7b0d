/*
 * A slow, armoured melee front monster that also shells its current target from range. m_8107_
 * splits by side: the client only spawns occasional particles. The server counts shellCooldown
 * down and, once it reaches zero, calls FrontEvents.strike at the target's x and z if the target
 * is at the right distance.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.dream.front.FrontEvents;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class SiegeWalker extends FrontMonster {
    /**
     * Starting at 80 delays the first shell by at least 80 server calls after spawning. After each
     * shell it is reset to a value from 110 to 149.
     */
    private int shellCooldown = 80;

    public SiegeWalker(EntityType<? extends SiegeWalker> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 60.0D).m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.22D).m_22268_(Attributes.f_22277_, 34.0D)
                .m_22268_(Attributes.f_22284_, 6.0D).m_22268_(Attributes.f_22278_, 0.4D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(6) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123762_, m_20208_(0.3D), m_20186_() + 2.2D, m_20262_(0.3D), 0.0D, 0.05D, 0.0D);
            }
            return;
        }
        // While the cooldown is counting down the method returns early, so the target and range
        // checks are skipped.
        if (this.shellCooldown > 0) {
            this.shellCooldown--;
            return;
        }
        LivingEntity t = m_5448_();
        // With no target, or with the target out of range below, the cooldown stays at 0 and the
        // check repeats on every call until a shell fires.
        if (t == null) {
            return;
        }
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Shell the target only between 6 and 34 blocks away
        double d2 = m_20280_(t);
        // Squared distances avoid a square root, since 36 = 6² and 1156 = 34². A target 20 blocks
        // away gives 400 and is shelled, while one 5 blocks away gives 25 and is not.
        if (d2 < 36.0D || d2 > 1156.0D) {
            return;
        }
        FrontEvents.strike(level, t.m_20185_(), t.m_20189_(), 40, 3.0F, 9.0F, false);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11874_, m_5720_(), 1.2F, 0.5F);
        // nextInt(40) gives 0 to 39, so the next wait is 110 to 149 calls, which keeps repeated
        // shells from landing on a fixed rhythm.
        this.shellCooldown = 110 + this.f_19796_.m_188503_(40);
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12010_;
    }

    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12058_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }
}
