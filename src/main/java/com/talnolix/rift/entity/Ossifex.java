/*
 * Defines a world boss built on WorldBoss. On a ServerLevel, every 10 ticks of m_8107_, it spreads
 * OssifexBlight around itself, and the spread values grow with phase. The abilities override
 * receives the current phase and gates each attack with ready, using its own slot index and tick
 * interval. Phase 1 has a ring and strikes, phase 2 adds a pulling blast and an effect pulse, and
 * phase 3 adds summons. On death it hands OssifexBlight the same m_20148_ value it passed when
 * spreading, so the blight can be matched to this boss.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.worldboss.OssifexBlight;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Ossifex extends WorldBoss {

    public Ossifex(EntityType<? extends Ossifex> type, Level level) {
        super(type, level, "ossifex", BossEvent.BossBarColor.WHITE);
    }

    /**
     * Starts from the Monster.m_33035_() builder and overrides six attribute base values.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1600.0)
                .m_22268_(Attributes.f_22281_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 56.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs only on a ServerLevel and only when f_19797_ is a multiple of 10, so the blight is
        // spread at most once every 10 ticks.
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel server && f_19797_ % 10 == 0) {
            int base = RiftConfig.OSSIFEX_RADIUS.get();
            // Example with OSSIFEX_RADIUS set to 8: phase 1 spreads with 8 and 90, phase 2 with 10
            // and 90, and phase 3 with 12 and 150.
            int ph = phase();
            OssifexBlight.spread(
                    server,
                    m_20148_(),
                    m_20185_(),
                    m_20186_(),
                    m_20189_(),
                    ph == 3 ? base + 4 : ph == 2 ? base + 2 : base,
                    ph == 3 ? 150 : 90);
        }
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Slot 0 is checked against 110 ticks. The sound depends on ring's boolean result, so it
        // stays silent whenever ring returns false. Each entity the ring passes to the lambda gets
        // f_19597_ at amplifier 1 for 60 ticks.
        if (ready(0, 110)
                && ring(server, 9.0, 12.0F, 1.7,
                        ParticleTypes.f_123783_,
                        e -> e.m_7292_(
                                new MobEffectInstance(MobEffects.f_19597_, 60, 1)))) {
            sound(SoundEvents.f_12381_, 1.8F, 0.4F);
        }
        // The strike interval shortens as the phase rises: 170, 130, then 90 ticks.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            strikes(server, 32, 2.4F, 10.0F, false);
            sound(SoundEvents.f_11708_, 1.8F, 0.5F);
        }
        // Slots 2 and 3 are only checked from phase 2 on, so in phase 1 these abilities never
        // fire.
        if (phase >= 2) {
            if (ready(2, 260)) {
                // Each player within 20 is pulled, takes 7 damage from a source built with this
                // boss, and gets f_19597_ at amplifier 2 for 60 ticks, one level above the ring's.
                for (ServerPlayer p : players(server, 20.0)) {
                    pull(p, 1.1);
                    p.m_6469_(m_269291_().m_269333_(this), 7.0F);
                    p.m_7292_(
                            new MobEffectInstance(
                                    MobEffects.f_19597_,
                                    60,
                                    2));
                }
                // The particle burst and sound run once per blast, whether or not any player was
                // hit.
                server.m_8767_(
                        ParticleTypes.f_123746_,
                        m_20185_(),
                        m_20186_() + 1.5,
                        m_20189_(),
                        70,
                        6.0,
                        2.0,
                        6.0,
                        0.1);
                sound(SoundEvents.f_12423_, 1.8F, 0.4F);
            }
            if (ready(3, 300)) {
                // Players within 12 get f_19615_ at amplifier 1 for 100 ticks. The sound plays
                // even when nobody is in range.
                for (ServerPlayer p : players(server, 12.0)) {
                    p.m_7292_(
                            new MobEffectInstance(
                                    MobEffects.f_19615_,
                                    100,
                                    1));
                }
                sound(SoundEvents.f_12554_, 1.4F, 0.6F);
            }
        }
        // Summoning happens only in phase 3, on slot 4 with a 380 tick interval, and uses
        // BONE_KNIGHT as the only entity type.
        if (phase == 3 && ready(4, 380)) {
            summon(server, 6, 3,
                    ParticleTypes.f_123746_,
                    RiftRegistry.BONE_KNIGHT);
            sound(SoundEvents.f_11868_, 1.4F, 0.5F);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The parent death handling runs first. The blight cleanup then happens only on a
        // ServerLevel, with the same m_20148_ value given to spread.
        super.m_6667_(source);
        if (m_9236_() instanceof ServerLevel server)
            OssifexBlight.died(server, m_20148_());
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12381_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12556_;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12423_;
    }
}
