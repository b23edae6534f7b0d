/*
 * A phased boss whose server-side m_8107_ works out one of three phases from its health ratio on
 * each call and uses five countdown fields to time its abilities. lecture and quiz run in every
 * phase, muster and expel join from phase 2, and exam and a self-buff join in phase 3. Nothing
 * counts down while m_5448_ is null. Minions from muster carry SUMMON_TAG, which caps later
 * musters and lets m_6667_ remove them when the headmaster dies. Because phase() is recomputed on
 * each call rather than stored, healing back above a threshold returns the boss to an earlier set
 * of abilities.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.front.FrontEvents;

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

public class HollowHeadmaster extends FrontMonster {
    /**
     * Entity tag put on every minion muster spawns; muster counts tagged FrontMonsters to enforce
     * its cap, and m_6667_ uses the tag to find and remove them.
     */
    private static final String SUMMON_TAG = "ssriftbound_headmaster_summon";
    /**
     * Per-ability countdowns, decremented once per server m_8107_ call while a target exists; the
     * different starting values stagger the first uses, and each is reset to a fixed or
     * phase-dependent delay after firing.
     */
    private int lectureCooldown = 90;
    private int quizCooldown = 130;
    private int musterCooldown = 200;
    private int expelCooldown = 160;
    private int examCooldown = 140;

    public HollowHeadmaster(EntityType<? extends HollowHeadmaster> type, Level level) {
        super(type, level);
        this.f_21364_ = 220;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 800.0D)
                .m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Maps the m_21223_ to m_21233_ ratio onto three bands with inclusive bounds: 0.8 gives 1, 0.5
     * gives 2, 0.2 gives 3, and exactly 0.66 still gives 2.
     */
    private int phase() {
        float r = this.m_21223_() / this.m_21233_();
        return r <= 0.33f ? 3 : r <= 0.66f ? 2 : 1;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // With f_46443_ set, the call only sometimes emits a particle (m_188503_(3) == 0, one
        // chance in three) and returns before any ability code, which needs a ServerLevel.
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(3) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123809_, this.m_20208_(1.0), this.m_20187_(), this.m_20262_(1.0),
                        0.0, 0.05, 0.0);
            }
            return;
        }
        // This return comes before every decrement, so all cooldowns freeze while m_5448_ is null
        // and resume from where they were once a target is set again.
        if (!(this.m_9236_() instanceof ServerLevel server) || this.m_5448_() == null) return;
        int p = phase();

        // Final phase: the headmaster keeps a light self-buff running.
        if (p == 3 && this.f_19797_ % 20 == 0) {
            // Both 60-tick effects are reapplied whenever f_19797_ is a multiple of 20, so they
            // are renewed well before running out for as long as phase 3 holds.
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }

        // lecture resets its countdown only when it hit something; with nobody in range the
        // counter stays at 0 and lecture is retried on the next call.
        if (lectureCooldown > 0) lectureCooldown--;
        else if (lecture(server)) lectureCooldown = 130;

        // quiz always resets after firing, and its delay shrinks with phase: 170, then 130, then
        // 80 calls.
        if (quizCooldown > 0) quizCooldown--;
        else { quiz(server); quizCooldown = p == 1 ? 170 : p == 2 ? 130 : 80; }

        // muster and expel only count down from phase 2 on, so their counters keep their starting
        // values until then.
        if (p >= 2) {
            if (musterCooldown > 0) musterCooldown--;
            else { muster(server, p); musterCooldown = 320; }

            if (expelCooldown > 0) expelCooldown--;
            else { expel(server); expelCooldown = 220; }
        }
        if (p == 3) {
            if (examCooldown > 0) examCooldown--;
            else { exam(server); examCooldown = 200; }
        }
    }

    /** Knockback AOE around the headmaster; returns false when nothing is in range. */
    private boolean lecture(ServerLevel server) {
        // Takes LivingEntities from the box grown by 8, then the m_20280_ check against 64 (8
        // squared) filters them further; the headmaster itself and every FrontMonster are left
        // out.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(8.0),
                e -> e != this && !(e instanceof FrontMonster) && this.m_20280_(e) <= 64.0);
        if (near.isEmpty()) return false;
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 8.0f);
            e.m_147240_(1.3, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0));
        }
        // Draws 40 particle bursts on a ring of radius 7; the angle step is PI/20, so i from 0 to
        // 39 covers one full turn of 2*PI.
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20.0;
            server.m_8767_(ParticleTypes.f_123809_, this.m_20185_() + Math.cos(a) * 7.0, this.m_20186_() + 0.6,
                    this.m_20189_() + Math.sin(a) * 7.0, 2, 0.1, 0.3, 0.1, 0.3);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11699_, this.m_5720_(), 2.0f, 0.5f);
        return true;
    }

    /** Signature "pop quiz": calls down a strike on every player in range. */
    private void quiz(ServerLevel server) {
        // Players for whom m_5833_ or m_7500_ is true are skipped; every other player in the box
        // grown by 28 gets one FrontEvents.strike at their own x and z.
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(28.0))) {
            if (p.m_5833_() || p.m_7500_()) continue;
            FrontEvents.strike(server, p.m_20185_(), p.m_20189_(), 40, 2.6f, 9.0f, false);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12497_, this.m_5720_(), 1.2f, 0.6f);
    }

    /** Summon a themed detention squad, at most four at a time and capped per phase. */
    private void muster(ServerLevel server, int phase) {
        // Counts only tagged FrontMonsters within 32 of the headmaster, so minions that wandered
        // farther off no longer count toward the cap.
        int existing = server.m_6443_(FrontMonster.class,
                this.m_20191_().m_82400_(32.0),
                m -> m.m_19880_().contains(SUMMON_TAG)).size();
        int cap = phase == 3 ? 10 : 8;
        // The index starts at the current count so that the cap and the per-index type choice line
        // up. With 6 existing in phase 2, i runs 6 and 7 and stops at the cap of 8; with none
        // existing, i runs 0 to 3, giving four spawns.
        for (int i = existing; i < cap && i < existing + 4; i++) {
            FrontMonster m;
            // Armor + tomes form the core squad; wardens join in phase 3.
            if (i % 3 == 0) m = (FrontMonster) RiftRegistry.ANIMATED_ARMOR.get().m_20615_(server);
            else if (phase == 3 && i % 4 == 1) m = (FrontMonster) RiftRegistry.DETENTION_WARDEN.get().m_20615_(server);
            else m = (FrontMonster) RiftRegistry.TOME_MIMIC.get().m_20615_(server);
            // A null from m_20615_ ends the whole muster early, skipping the remaining spawns as
            // well as the particles and sound below.
            if (m == null) return;
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
            m.m_7678_(this.m_20185_() + Math.cos(a) * 6.0, this.m_20186_(), this.m_20189_() + Math.sin(a) * 6.0,
                    this.f_19796_.m_188501_() * 360.0f, 0.0f);
            // The tag is added before m_7967_ puts the mob in the level, so every spawned minion
            // is seen by later cap counts and by the death cleanup.
            m.m_20049_(SUMMON_TAG);
            m.m_6710_(this.m_5448_());
            server.m_7967_(m);
        }
        server.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 50,
                3.0, 1.0, 3.0, 0.4);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11868_, this.m_5720_(), 1.4f, 0.8f);
    }

    /** Pick a random player and launch them upward. */
    private void expel(ServerLevel server) {
        List<ServerPlayer> ps = server.m_6443_(ServerPlayer.class, this.m_20191_().m_82400_(32.0),
                p -> !p.m_5833_() && !p.m_7500_());
        if (ps.isEmpty()) return;
        // m_188503_(size) gives an index in [0, size), and the isEmpty return above keeps that
        // bound positive.
        ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size()));
        p.m_20256_(p.m_20184_().m_82520_(0.0, 1.1, 0.0));
        p.f_19864_ = true;
        p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0));
        server.m_8767_(ParticleTypes.f_123796_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 20, 0.4, 0.2, 0.4, 0.1);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11862_, this.m_5720_(), 1.2f, 1.0f);
    }

    /** Final exam: blinds every player near the headmaster. */
    private void exam(ServerLevel server) {
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(24.0))) {
            if (p.m_5833_() || p.m_7500_()) continue;
            p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
        }
        server.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 80,
                5.0, 1.5, 5.0, 0.02);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12563_, this.m_5720_(), 1.0f, 0.7f);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // On death, every tagged FrontMonster within 48 gets m_146870_; this is a wider box than
        // muster's 32, so minions that drifted somewhat farther are still caught.
        if (this.m_9236_() instanceof ServerLevel server) {
            for (FrontMonster h : server.m_6443_(FrontMonster.class, this.m_20191_().m_82400_(48.0),
                    m -> m.m_19880_().contains(SUMMON_TAG))) {
                h.m_146870_();
            }
        }
    }

    @Override public boolean m_6785_(double distance) { return false; }
    @Override public boolean m_6072_() { return false; }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11861_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_11866_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11864_; }
}
