/*
 * Drives a WorldBoss through abilities(level, phase): each attack passes ready its own index from
 * 0 to 3 and an interval, and acts only when ready returns true. A ring and strikes run in every
 * phase, a pull with damage on nearby players and a bolt on each player in range start at phase 2,
 * and phase 3 adds a DeepStorm that is begun once and then ticked. The constructor names the boss
 * and gives it a purple boss bar.
 */
package com.talnolix.rift.entity;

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

/** World boss: poison rings, strikes, pulls, bolts and a lasting storm. */
public class StormscaleViper extends WorldBoss {

    public StormscaleViper(EntityType<? extends StormscaleViper> type, Level level) {
        super(type, level, "stormscale_viper", BossEvent.BossBarColor.PURPLE);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1400.0)
                .m_22268_(Attributes.f_22281_, 18.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22277_, 56.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * Built once per boss with arguments 60 and 2; stormBegun is never cleared, so begin is called
     * at most once for this object.
     */
    private final DeepStorm storm = new DeepStorm(60, 2);
    private boolean stormBegun = false;

    @Override
    protected void abilities(ServerLevel level, int phase) {
        // Poison ring.
        if (ready(0, 110)
                && ring(level, 7.0, 9.0F, 1.3,
                    ParticleTypes.f_175830_,
                    e -> e.m_7292_(new MobEffectInstance(
                        MobEffects.f_19614_, 100, 1)))) {
            sound(SoundEvents.f_12317_, 1.6F, 0.5F);
        }
        // Strike bursts, more often each phase.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            strikes(level, 30, 2.4F, 10.0F, false);
            sound(SoundEvents.f_12090_, 1.0F, 1.4F);
        }
        // Phase 2+: drag nearby players toward us, and bolts on every player in range.
        if (phase >= 2) {
            if (ready(2, 240)) {
                for (ServerPlayer p : players(level, 14.0D)) {
                    pull(p, 1.0D);
                    p.m_6469_(this.m_269291_().m_269333_(this), 8.0F);
                    p.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, 60, 2));
                }
                level.m_8767_(ParticleTypes.f_175830_,
                        this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 80,
                        5.0D, 1.0D, 5.0D, 0.2D);
                sound(SoundEvents.f_11862_, 1.6F, 0.5F);
            }
            // The interval is 200 in phase 2 and 140 otherwise, which inside this branch means
            // phase 3 or above; each bolt lands at the player's position at that moment.
            if (ready(3, phase == 2 ? 200 : 140)) {
                for (ServerPlayer p : players(level, 32.0D)) {
                    bolt(level, p.m_20185_(), p.m_20186_(), p.m_20189_(), 12.0F);
                }
                sound(SoundEvents.f_12090_, 1.4F, 0.9F);
            }
        }
        // Phase 3: start the storm once, then keep it running.
        if (phase == 3) {
            // If phase drops below 3 the storm stops being ticked, and a return to phase 3 resumes
            // tick without another begin.
            if (!stormBegun) {
                stormBegun = true;
                // begin runs before tick on the same call, so the storm's first tick always
                // follows its begin.
                storm.begin(this);
            }
            storm.tick(this);
        }
    }

    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12434_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11891_; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }
}
