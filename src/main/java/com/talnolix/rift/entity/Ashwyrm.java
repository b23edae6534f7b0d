/*
 * Scripts a realm boss with no health bar: abilities runs four attacks, each behind its own ready
 * slot and the phase p, and clientParticles adds an ambient trail on the client. The summon key is
 * passed whole to RealmBoss rather than built from a short key as BarBoss does, and the
 * constructor sets the experience reward to 320.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Ashwyrm extends RealmBoss {
    public Ashwyrm(EntityType<? extends Ashwyrm> type, Level level) {
        super(type, level, "ssriftbound_ashwyrm_summon");
        this.f_21364_ = 320;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1100.0D)
            .m_22268_(Attributes.f_22281_, 18.0D)
            .m_22268_(Attributes.f_22279_, 0.25D)
            .m_22268_(Attributes.f_22277_, 48.0D)
            .m_22268_(Attributes.f_22284_, 10.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * The strikes interval falls by phase: p == 1 gives 170, p == 2 gives 130 and any other value
     * gives 90, so a p outside 1 to 3 is handled like phase 3 there.
     */
    @Override
    protected void abilities(ServerLevel s, int p) {
        // fire ring, sets hit entities alight
        if (ready(0, 120) && ring(s, 8, 8.0F, 1.2D, ParticleTypes.f_123744_, e -> e.m_20254_(6)))
            sound(SoundEvents.f_11893_, 1.6F, 0.6F);
        // strikes, more frequent in later phases
        if (ready(1, p == 1 ? 170 : p == 2 ? 130 : 90)) {
            strikes(s, 40, 2.8F, 11.0F, false);
            sound(SoundEvents.f_11705_, 1.4F, 1.2F);
        }
        // summon drakes, wyrmlings and hoard guardians
        if (p >= 2 && ready(2, 330)) {
            // The count is 8 in phase 3 and 6 in phase 2, and all three listed types go to the one
            // summon call.
            summon(s, p == 3 ? 8 : 6, 3, ParticleTypes.f_123744_,
                RiftRegistry.ROOST_DRAKE,
                RiftRegistry.WYRMLING,
                RiftRegistry.HOARD_GUARDIAN);
            sound(SoundEvents.f_11868_, 1.4F, 0.8F);
        }
        // P3: ignite and debuff nearby players
        if (p == 3 && ready(3, 200)) {
            // Each player returned by players within 24 is set alight for 5 and given a 160-tick
            // effect at amplifier 0; the burst and sound that follow run even when no player was
            // in range.
            for (ServerPlayer pl : players(s, 24)) {
                pl.m_20254_(5);
                pl.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 0));
            }
            // The burst sends 120 particles centred 1.5 above the boss's base, spread 5
            // horizontally and 1.5 vertically.
            s.m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_() + 1.5D, m_20189_(), 120, 5.0D, 1.5D, 5.0D, 0.1D);
            sound(SoundEvents.f_11894_, 1.6F, 0.5F);
        }
    }

    @Override
    protected void clientParticles() {
        // m_188503_(2) yields 0 or 1, so about half of calls add a particle, thinning the trail
        // rather than emitting on every call.
        if (f_19796_.m_188503_(2) == 0)
            m_9236_().m_7106_(ParticleTypes.f_123744_, m_20208_(1.0D), m_20187_(), m_20262_(1.0D), 0.0D, 0.02D, 0.0D);
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11894_; }
    @Override protected SoundEvent m_7975_(DamageSource d) { return SoundEvents.f_11913_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11891_; }
}
