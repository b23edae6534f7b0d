/*
 * Runs a three-phase boss fight driven by the regent's health ratio. Each server-side m_8107_ call
 * that has a target counts down separate cooldowns for a radial nova, pillar impacts scheduled on
 * nearby players, and husk summoning. Each ability fires when its counter reaches zero. The phase
 * decides which abilities run and what their cooldowns reset to. Summoned CinderHusk instances
 * carry SUMMON_TAG, which both caps how many exist and selects them for discarding when the regent
 * dies.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.CinderEvents;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Phase boss of the Cinder Crusade.
 *
 * P1: Cinder Nova. P2 (≤66%): Ash Pillars. P3 (≤33%): self buffs and
 * summoned husks. Summoned husks are removed when the regent dies.
 */
public class CinderRegent extends CinderMonster {

    /**
     * Tag added to every summoned husk; summon() counts by it and m_6667_ removes by it, so both
     * must use this same constant.
     */
    private static final String SUMMON_TAG = "ssriftbound_regent_summon";
    /**
     * Initial delays are counted in m_8107_ calls that have a target; a counter only decrements
     * while its ability is active, so pillarCooldown stays at 160 until phase 2 begins.
     */
    private int novaCooldown = 100;
    private int pillarCooldown = 160;
    private int summonCooldown = 240;

    public CinderRegent(EntityType<? extends CinderRegent> type, Level level) {
        super(type, level);
        this.f_21364_ = 200;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 700.0D)
                .m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 14.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    private int phase() {
        float r = this.m_21223_() / this.m_21233_();
        // Ratio of m_21223_ to m_21233_. For example, 460 of 700 is about 0.657, giving phase 2,
        // and 200 of 700 is about 0.286, giving phase 3; the lower threshold is tested first.
        return r <= 0.33F ? 3 : r <= 0.66F ? 2 : 1;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The client only shows a particle and returns, so all cooldowns and abilities run on the
        // server.
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(ParticleTypes.f_123756_,
                    this.m_20208_(0.6D), this.m_20187_(), this.m_20262_(0.6D),
                    0.0D, 0.0D, 0.0D);
            return;
        }
        // Without a target no cooldown ticks, so the counters pause while the regent is idle; this
        // also keeps m_5448_() non-null for summon().
        if (!(this.m_9236_() instanceof ServerLevel server) || this.m_5448_() == null) return;
        int phase = phase();

        if (phase == 3 && this.f_19797_ % 20 == 0) {
            // Both effects last 60 and are reapplied every 20 ticks of f_19797_, so they do not
            // lapse while phase 3 and a target last; the true and false flags make them ambient
            // and hide their particles.
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }

        // Cinder Nova: burst around the regent, only counted when it hits
        if (novaCooldown > 0) {
            novaCooldown--;
        } else if (nova(server)) {
            // The cooldown only restarts when nova() hit someone; otherwise nova() is retried on
            // every call until someone is in range.
            novaCooldown = phase == 1 ? 160 : 120;
        }

        if (phase >= 2) {
            if (pillarCooldown > 0) {
                pillarCooldown--;
            } else {
                pillars(server);
                // Unlike the nova, pillars reset the cooldown even when no player was in range.
                pillarCooldown = phase == 2 ? 140 : 100;
            }
        }

        if (phase == 3) {
            if (summonCooldown > 0) {
                summonCooldown--;
            } else {
                summon(server);
                // Resets to 300 even when the cap of six leaves nothing to spawn.
                summonCooldown = 300;
            }
        }
    }

    private boolean nova(ServerLevel server) {
        // The box inflated by 7 is a coarse pre-filter; the squared-distance check against 49
        // trims it to a 7-block radius, and CinderMonster entities, including the regent's own
        // husks, are excluded.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(7.0D),
                e -> e != this && !(e instanceof CinderMonster) && this.m_20280_(e) <= 49.0D);
        if (near.isEmpty()) return false;
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 9.0F);
            e.m_20254_(5);
            // The knockback direction is the offset from target to regent, the same form
            // CryptSentinel uses for its blows.
            e.m_147240_(1.0D, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
        }
        for (int i = 0; i < 48; i++) {
            // 48 steps of pi/24 make one full turn, drawing a ring of radius 6.5 at the regent's
            // height plus 0.3.
            double a = i * Math.PI / 24.0D;
            server.m_8767_(ParticleTypes.f_123744_,
                    this.m_20185_() + Math.cos(a) * 6.5D, this.m_20186_() + 0.3D, this.m_20189_() + Math.sin(a) * 6.5D,
                    2, 0.1D, 0.1D, 0.1D, 0.02D);
        }
        server.m_8767_(ParticleTypes.f_123812_,
                this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, this.m_5720_(), 1.4F, 0.6F);
        return true;
    }

    private void pillars(ServerLevel server) {
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class,
                this.m_20191_().m_82400_(26.0D))) {
            // Players in an m_5833_ or m_7500_ state get no impact scheduled.
            if (p.m_5833_() || p.m_7500_()) continue;
            CinderEvents.scheduleImpact(server, p.m_20185_(), p.m_20189_(), 40, 2.6F, 10.0F);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, this.m_5720_(), 1.5F, 0.5F);
    }

    private void summon(ServerLevel server) {
        // Counts tagged husks within 32 blocks. With 0 existing it spawns three, with 4 it spawns
        // two (i = 4, 5), and with 6 it spawns none; tagged husks farther away are not counted.
        int existing = server.m_6443_(CinderHusk.class,
                this.m_20191_().m_82400_(32.0D),
                h -> h.m_19880_().contains(SUMMON_TAG)).size();
        // at most three per cast, never more than six alive
        for (int i = existing; i < 6 && i < existing + 3; i++) {
            CinderHusk h = RiftRegistry.CINDER_HUSK.get().m_20615_(server);
            // A failed create ends the cast early, skipping the particles and sound below.
            if (h == null) return;
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            // Each husk is placed at a random angle on a 4-block circle at the regent's height,
            // with a random yaw.
            h.m_7678_(this.m_20185_() + Math.cos(a) * 4.0D, this.m_20186_(), this.m_20189_() + Math.sin(a) * 4.0D,
                    this.f_19796_.m_188501_() * 360.0F, 0.0F);
            h.m_20049_(SUMMON_TAG);
            h.m_6710_(this.m_5448_());
            server.m_7967_(h);
        }
        server.m_8767_(ParticleTypes.f_123745_,
                this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(), 40, 3.0D, 1.0D, 3.0D, 0.05D);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11868_, this.m_5720_(), 1.5F, 0.6F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel server) {
            // Only tagged husks within 48 blocks of the regent are discarded; untagged husks
            // nearby are left alone.
            for (CinderHusk h : server.m_6443_(CinderHusk.class,
                    this.m_20191_().m_82400_(48.0D),
                    x -> x.m_19880_().contains(SUMMON_TAG))) {
                h.m_146870_();
            }
        }
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12554_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12557_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12556_;
    }
}
