/*
 * Defines a flying boss with five abilities gated by ready slots 0–4. The gale and the dive run in
 * every phase, and the dive period drops from 160 to 100 in phase 3. From phase 2 it adds a
 * blind-and-darken burst and a summon, and phase 3 adds strikes. Its attribute list is the only
 * one in these files with an f_22280_ entry, and its constructor sets no f_21364_ value.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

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

/** Flying world boss. */
public class VeilwingStalker extends WorldBoss {

    public VeilwingStalker(EntityType<? extends VeilwingStalker> type,
                           Level level) {
        super(type, level, "veilwing_stalker", BossEvent.BossBarColor.BLUE);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1200.0D)
                .m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22280_, 0.6D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected boolean flying() { return true; }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Wing gale around it.
        if (ready(0, 100) && ring(server, 8.0, 6.0f, 1.7,
                ParticleTypes.f_123796_, null)) {
            // The sound plays only when ready(0, 100) passes and ring then returns true; ring gets
            // null, so no per-entity callback is given.
            sound(SoundEvents.f_12230_, 1.8f, 0.5f);
        }

        // Sweeping dive.
        if (ready(1, phase == 3 ? 100 : 160) && charge(5.0, 32.0, 1.9)) {
            // The slot 1 period is 100 in phase 3 and 160 otherwise; charge runs only once slot 1
            // is ready, and the sound only when charge returns true.
            sound(SoundEvents.f_12232_, 1.8f, 0.6f);
        }

        if (phase >= 2) {
            // Blind and darken nearby players.
            if (ready(2, 300)) {
                // Each player within 24.0 gets f_19610_ for 80 ticks and f_216964_ for 120; the
                // particles and the sound follow even when the list is empty.
                for (ServerPlayer p : players(server, 24.0)) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                            80, 0));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_216964_,
                            120, 0));
                }
                server.m_8767_(ParticleTypes.f_123765_,
                        this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                        100, 6.0, 2.0, 6.0, 0.1);
                sound(SoundEvents.f_215772_, 1.6f, 0.7f);
            }
            // Summon reinforcements.
            if (ready(3, 360)) {
                // DUSK_CREEPER is the only entity type passed, and the count arguments 6 and 3
                // stay the same in phases 2 and 3.
                summon(server, 6, 3, ParticleTypes.f_123762_,
                        RiftRegistry.DUSK_CREEPER);
                sound(SoundEvents.f_11868_, 1.4f, 0.6f);
            }
        }

        if (phase == 3 && ready(4, 150)) {
            // Dive strikes.
            strikes(server, 32, 2.6f, 12.0f, true);
            sound(SoundEvents.f_215771_, 1.2f, 0.9f);
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12231_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12229_;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12227_;
    }
}
