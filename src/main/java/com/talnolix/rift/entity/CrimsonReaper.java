/*
 * Defines a roaming WorldBoss that walks toward a prey player while it has no attack target.
 * Otherwise it fights through abilities(server, phase), using the inherited ready, ring, strikes,
 * players and sound helpers. The prey UUID is shared by the save methods, the public accessors and
 * the inner Stalk goal, so it persists across save and reload. On the server it discards itself on
 * every 200th f_19797_ once RoamingBossEvents no longer reports it as current.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.worldboss.RoamingBossEvents;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class CrimsonReaper extends WorldBoss {

    /**
     * Shared colour for both dust-particle uses: the phase-3 burst and the client ambient
     * particles.
     */
    private static final Vector3f RED = new Vector3f(0.75F, 0.05F, 0.07F);
    /**
     * Null means Stalk falls back to the nearest player within 160 blocks.
     */
    private UUID prey;

    /** The stalked player's id, or null. */
    public UUID prey() { return prey; }

    /** Marks (or clears, with null) the stalked player. */
    public void setPrey(UUID id) { this.prey = id; }

    @Override
    public void m_7380_(CompoundTag t) {
        super.m_7380_(t);
        // The key is written only when set, so a missing key reads back as null in m_7378_ and a
        // cleared prey stays cleared after a reload.
        if (prey != null) t.m_128362_("Prey", prey);
    }

    @Override
    public void m_7378_(CompoundTag t) {
        super.m_7378_(t);
        prey = t.m_128403_("Prey") ? t.m_128342_("Prey") : null;
    }

    public CrimsonReaper(EntityType<? extends CrimsonReaper> type, Level level) {
        super(type, level, "crimson_reaper", BossEvent.BossBarColor.RED);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1500.0D)
                .m_22268_(Attributes.f_22281_, 21.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 56.0D)
                .m_22268_(Attributes.f_22284_, 12.0D)
                .m_22268_(Attributes.f_22285_, 4.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        // Stalk is added after super's goals at priority 4 and claims only the MOVE flag.
        super.m_8099_();
        // while it has no target, it stalks its prey
        this.f_21345_.m_25352_(4, new Stalk(this));
    }

    /** Every 40 ticks, walks toward the prey player while it is far away. */
    private static final class Stalk extends Goal {
        private final CrimsonReaper m;
        /**
         * Counts m_8037_ calls since m_8056_ reset it to 0, so the first tick after starting
         * already issues a path.
         */
        private int t;

        Stalk(CrimsonReaper m) {
            this.m = m;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        private Player prey() {
            // An explicit prey is looked up by UUID in this level only; if that player is absent
            // the result is null, with no fallback to the nearest player.
            return m.prey != null ? m.m_9236_().m_46003_(m.prey) : m.m_9236_().m_45930_(m, 160.0D);
        }

        /**
         * Stalking stops as soon as any target is set, and m_8045_ re-checks the same condition
         * each time.
         */
        @Override public boolean m_8036_() { return m.m_5448_() == null && prey() != null; }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public void m_8056_() { t = 0; }

        @Override
        public void m_8037_() {
            // Post-increment makes ticks 0, 40, 80 and so on act.
            if (t++ % 40 != 0) return;
            var p = prey();
            if (p == null) return;
            // step at most 28 blocks toward the prey
            Vec3 d = p.m_20182_().m_82546_(m.m_20182_());
            double len = d.m_82553_();
            if (len < 20.0D) return; // close enough — hold
            // With the prey 100 blocks away, d is scaled by 0.28 for a 28-block step. At 25
            // blocks, min(1, 1.12) = 1, so the goal is the prey's own position. Under 20 blocks,
            // no new path is set.
            Vec3 goal = m.m_20182_().m_82549_(d.m_82490_(Math.min(1.0D, 28.0D / len)));
            m.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.0D);
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The despawn check runs only on the server and only on every 200th f_19797_.
        if (this.m_9236_().f_46443_) return;
        // despawn once it is no longer the current roaming boss
        if (this.f_19797_ % 200 == 0 && !RoamingBossEvents.isCurrent(this)) {
            this.m_146870_();
        }
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // ring pulse that withers whoever it hits
        if (ready(0, 110) && ring(server, 8.0D, 10.0F, 1.4D,
                ParticleTypes.f_123766_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 50, 0)))) {
            // The sound plays only when ring(...) returns true; the lambda applies
            // MobEffects.f_19615_ for 50 to each entity ring passes it.
            sound(SoundEvents.f_12317_, 1.8F, 0.5F);
        }

        // strikes around players, more often in later phases
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            // The cooldown passed to ready shrinks with phase: 170, then 130, then 90.
            strikes(server, 36, 2.4F, 10.0F, true);
            sound(SoundEvents.f_12558_, 1.4F, 0.6F);
        }

        // vanish and reappear behind a distant target
        if (ready(2, 150) && this.m_5448_() != null && this.m_20270_(this.m_5448_()) > 7.0F) {
            // Fires only while the target is more than 7 blocks away.
            LivingEntity t = this.m_5448_();
            // The look vector with y zeroed is normalised, scaled to 2.2 and subtracted, giving a
            // point 2.2 blocks behind where the target faces, at the target's own height.
            Vec3 behind = t.m_20182_().m_82546_(t.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(2.2));
            // Particles go out both before and after m_6021_, marking the old position and the new
            // one.
            server.m_8767_(ParticleTypes.f_123789_,
                    this.m_20185_(), this.m_20186_() + 1.4D, this.m_20189_(), 40, 0.5D, 1.2D, 0.5D, 0.2D);
            this.m_6021_(behind.f_82479_, t.m_20186_(), behind.f_82481_);
            server.m_8767_(ParticleTypes.f_123789_,
                    this.m_20185_(), this.m_20186_() + 1.4D, this.m_20189_(), 40, 0.5D, 1.2D, 0.5D, 0.2D);
            sound(SoundEvents.f_11852_, 1.4F, 0.5F);
        }

        // Siphon — hurts nearby players and heals the Reaper
        if (phase >= 2 && ready(3, 260)) {
            float stolen = 0.0F;
            for (ServerPlayer p : players(server, 16.0D)) {
                p.m_6469_(this.m_269291_().m_269333_(this), 7.0F);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
                server.m_8767_(ParticleTypes.f_123746_,
                        p.m_20185_(), p.m_20186_() + 1.0D, p.m_20189_(), 12, 0.3D, 0.6D, 0.3D, 0.05D);
                stolen += 30.0F;
            }
            // Each player hit adds 30, capped at 120: one player heals 30, while five would give
            // 150 but heal 120. With nobody in range the heal is skipped, but the particles and
            // sound still play.
            if (stolen > 0.0F) m_5634_(Math.min(stolen, 120.0F));
            server.m_8767_(ParticleTypes.f_123745_,
                    this.m_20185_(), this.m_20186_() + 1.5D, this.m_20189_(), 70, 5.0D, 1.5D, 5.0D, 0.08D);
            sound(SoundEvents.f_12404_, 1.8F, 0.5F);
        }

        // final phase: afflict every player nearby
        if (phase == 3 && ready(4, 220)) {
            // Every player returned by players(server, 24) gets three effects, lasting 100, 60 and
            // 80.
            for (ServerPlayer p : players(server, 24.0D)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
            }
            server.m_8767_(new DustParticleOptions(RED, 2.0F),
                    this.m_20185_(), this.m_20186_() + 1.5D, this.m_20189_(), 160, 7.0D, 2.0D, 7.0D, 0.1D);
            sound(SoundEvents.f_11736_, 1.8F, 0.4F);
        }
    }

    @Override
    protected void clientParticles() {
        // About half the client calls spawn one red dust particle.
        if (this.f_19796_.m_188503_(2) == 0) {
            this.m_9236_().m_7106_(new DustParticleOptions(RED, 1.2F),
                    this.m_20208_(0.8D), this.m_20187_(), this.m_20262_(0.8D), 0.0D, 0.02D, 0.0D);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12559_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12561_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12556_;
    }
}
