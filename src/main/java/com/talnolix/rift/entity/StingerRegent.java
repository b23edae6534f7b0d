/*
 * Drives a RealmBoss through abilities(level, phase): each ability passes ready its own index from
 * 0 to 3 and an interval, and acts only when ready returns true. A ring and strikes run in every
 * phase, summons join at phase 2, and a blanket affliction on nearby players is added in phase 3.
 * clientParticles adds a random ambient particle trail, and the constructor hands RealmBoss a
 * summon key string.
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

/** Realm boss of the stinger hive: poison rings, strikes and swarm calls. */
public class StingerRegent extends RealmBoss {

    public StingerRegent(EntityType<? extends StingerRegent> type, Level level) {
        super(type, level, "ssriftbound_stinger_regent_summon");
        this.f_21364_ = 280;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1300.0)
                .m_22268_(Attributes.f_22281_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void abilities(ServerLevel level, int phase) {
        // Poison ring.
        if (ready(0, 120)
                && ring(level, 10.0, 10.0F, 1.5,
                    ParticleTypes.f_175833_,
                    e -> e.m_7292_(new MobEffectInstance(
                        MobEffects.f_19614_, 100, 1)))) {
            sound(SoundEvents.f_12432_, 1.6F, 0.7F);
        }
        // Strikes, more often each phase.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            strikes(level, 40, 2.6F, 9.0F, false);
            sound(SoundEvents.f_12434_, 1.4F, 0.8F);
        }
        // Call the Swarm: more drones.
        if (phase >= 2 && ready(2, 330)) {
            // Six mobs in phase 2 and eight in phase 3, with the three listed entity types passed
            // in.
            summon(level, phase == 3 ? 8 : 6, 3,
                    ParticleTypes.f_175833_,
                    RiftRegistry.CHITIN_SKITTERER,
                    RiftRegistry.STINGER_DRONE,
                    RiftRegistry.CARAPACE_SENTINEL);
            sound(SoundEvents.f_11868_, 1.4F, 0.8F);
        }
        // Phase 3: every nearby player is poisoned and weakened.
        if (phase == 3 && ready(3, 200)) {
            // Each player returned by players(level, 24.0D) gets both effects on the same call:
            // f_19614_ for 140 ticks at amplifier 2 and f_19613_ for 120 ticks at amplifier 1.
            for (ServerPlayer p : players(level, 24.0D)) {
                p.m_7292_(new MobEffectInstance(
                        MobEffects.f_19614_, 140, 2));
                p.m_7292_(new MobEffectInstance(
                        MobEffects.f_19613_, 120, 1));
            }
            level.m_8767_(ParticleTypes.f_175833_,
                    this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 120,
                    5.0D, 1.5D, 5.0D, 0.1D);
            sound(SoundEvents.f_11736_, 1.6F, 0.5F);
        }
    }

    @Override
    protected void clientParticles() {
        // m_188503_(2) returns 0 or 1, so roughly every second call spawns one particle.
        if (this.f_19796_.m_188503_(2) == 0) {
            this.m_9236_().m_7106_(
                    ParticleTypes.f_175833_,
                    this.m_20208_(1.0), this.m_20187_(), this.m_20262_(1.0),
                    0.0D, 0.02D, 0.0D);
        }
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12434_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12433_; }
}
