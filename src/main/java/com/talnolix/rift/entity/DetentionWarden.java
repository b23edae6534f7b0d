/*
 * Defines a front monster with a passive slam. On each server tick while m_5448_() is non-null, a
 * cooldown counts down; then every nearby living entity that is not a front monster takes damage
 * and knockback, with a particle ring and a sound, and the cooldown restarts. Its landed melee
 * hits also add two timed effects.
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

/** Tanky melee brute that periodically slams the ground, hurting and knocking back everything close by. */
public class DetentionWarden extends FrontMonster {

    /**
     * Ticks before the first slam. It counts down only on the server while m_5448_() is non-null,
     * so it does not drain while idle.
     */
    private int slamCooldown = 100;

    public DetentionWarden(EntityType<? extends DetentionWarden> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 72.0)
                .m_22268_(Attributes.f_22281_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.24)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Adds effects of 200 and 60 ticks, both at amplifier 0, only after a landed hit on a
            // living target.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 200, 0));
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
        }
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_ || m_5448_() == null || !(m_9236_() instanceof ServerLevel server)) return;
        // The early return with no target happens before this, so a cooldown already at zero stays
        // ready.
        if (slamCooldown > 0) { slamCooldown--; return; }

        List<LivingEntity> near = m_9236_().m_6443_(LivingEntity.class,
                m_20191_().m_82400_(4.5), x -> x != this && !(x instanceof FrontMonster) && m_20280_(x) <= 20.0);
        // With nobody in reach the cooldown stays at zero, so the slam fires on the first later
        // tick someone is close.
        if (near.isEmpty()) return;
        for (LivingEntity e : near) {
            e.m_6469_(m_269291_().m_269333_(this), 7.0f);
            // Strength 1.0, using the x and z differences from the target toward the warden.
            e.m_147240_(1.0, m_20185_() - e.m_20185_(), m_20189_() - e.m_20189_());
        }
        for (int i = 0; i < 24; i++) {
            // 24 points spaced π/12 apart at radius 4.0 trace the slam's reach.
            double a = i * Math.PI / 12;
            server.m_8767_(ParticleTypes.f_123797_, m_20185_() + Math.cos(a) * 4.0, m_20186_() + 0.2,
                    m_20189_() + Math.sin(a) * 4.0, 1, 0.1, 0.1, 0.1, 0.02);
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11668_, m_5720_(), 1.0f, 0.6f);
        // Later slams wait 140 ticks, against 100 before the first one.
        slamCooldown = 140;
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12576_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12579_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12578_; }
}
