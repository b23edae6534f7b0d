/*
 * Gives a heavy cinder monster a timed area slam: each server-side AI step runs a countdown, and
 * once it reaches zero the sentinel slams as soon as its target is close, damaging and knocking
 * back nearby living entities that are not CinderMonsters, then restarts the countdown.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.level.block.Blocks;

public class BasaltSentinel extends CinderMonster {
    /**
     * Starting at 60 means the first slam cannot come before the 61st server step; each slam
     * resets it to 100.
     */
    private int slamCooldown = 60;
    public BasaltSentinel(EntityType<? extends BasaltSentinel> type, Level level) {
        super(type, level);
        this.f_21364_ = 25;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 90.0D)
            .m_22268_(Attributes.f_22281_, 12.0D)
            .m_22268_(Attributes.f_22279_, 0.20D)
            .m_22268_(Attributes.f_22277_, 28.0D)
            .m_22268_(Attributes.f_22284_, 12.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }
    @Override
    public void m_8107_() {
        super.m_8107_();
        // Client-side calls return before touching the cooldown, so it counts server steps only,
        // and the binding supplies the ServerLevel needed for particles.
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel s)) return;
        if (slamCooldown > 0) { slamCooldown--; return; }
        LivingEntity t = m_5448_();
        // slam only when the target is within 4.5 blocks
        if (t == null || m_20280_(t) > 20.25D) return;
        // The hit area is the sentinel's box grown by 5 on each side, not a sphere, so it reaches
        // entities besides the target; only other CinderMonsters are spared. Knockback of 1.0
        // takes the sentinel-minus-victim offset, which sends victims away from the sentinel.
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(5.0D), x -> x != this && !(x instanceof CinderMonster))) {
            e.m_6469_(m_269291_().m_269333_(this), 7.0F);
            e.m_147240_(1.0D, m_20185_() - e.m_20185_(), m_20189_() - e.m_20189_());
        }
        s.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50137_.m_49966_()),
            m_20185_(), m_20186_() + 0.2D, m_20189_(), 70, 2.5D, 0.2D, 2.5D, 0.1D);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11913_, m_5720_(), 0.9F, 0.7F);
        slamCooldown = 100;
    }
    @Override protected SoundEvent m_7975_(DamageSource d) { return SoundEvents.f_12008_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12059_; }
}
