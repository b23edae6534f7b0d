/*
 * Drives a caster boss from its m_8107_ override, which counts down five independent cooldowns and
 * picks abilities by the health-ratio phase from phase(). When the level's f_46443_ flag is set it
 * only spawns particles. Otherwise it needs a ServerLevel and a non-null m_5448_() target, or
 * every counter freezes. Drain and gloomStep reset their cooldown only when they return true,
 * while call, sacs and eclipse reset unconditionally. Monsters spawned by call carry SUMMON_TAG,
 * which caps their number and lets m_6667_ discard them.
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
import net.minecraft.world.phys.Vec3;

/**
 * HOLLOW SIRE — caster boss. Drains nearby foes and steps behind its target; from phase 2 it calls
 * summons and strikes at players; at phase 3 it also blinds and withers everything close by.
 */
public class HollowSire extends FrontMonster {

    /**
     * Added to every monster that call spawns. Call counts tagged FrontMonsters within 32 to
     * enforce its cap, and m_6667_ discards those within 48. Huntmaster uses a different tag, so
     * neither boss counts or removes the other's summons.
     */
    private static final String SUMMON_TAG = "ssriftbound_sire_summon";

    // staggered step through the phase machine
    private int drainCooldown = 90;
    private int stepCooldown = 100;
    /**
     * Call and sacs count down only while phase() is at least 2, and eclipse only at 3, so these
     * starting values are delays measured from reaching that phase.
     */
    private int callCooldown = 200;
    private int sacCooldown = 150;
    private int eclipseCooldown = 160;

    public HollowSire(EntityType<? extends HollowSire> type, Level level) {
        super(type, level);
        this.f_21364_ = 220;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 850.0D)
                .m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Maps the m_21223_ to m_21233_ ratio onto 1 to 3 with inclusive bounds: 0.7 gives 1, 0.66 and
     * 0.5 give 2, and 0.33 gives 3.
     */
    private int phase() {
        float r = this.m_21223_() / this.m_21233_();
        return r <= 0.33F ? 3 : r <= 0.66F ? 2 : 1;
    }

    // --- AI ----------------------------------------------------------------

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(3) == 0) this.m_9236_().m_7106_(ParticleTypes.f_123784_,
                    this.m_20208_(0.8D), this.m_20187_(), this.m_20262_(0.8D), 0.0D, -0.02D, 0.0D);
            return;
        }
        // Without a target the method returns before any countdown, so all cooldowns pause and
        // resume once a target is set again.
        if (!(this.m_9236_() instanceof ServerLevel server) || this.m_5448_() == null) return;
        int phase = phase();

        if (drainCooldown > 0) drainCooldown--;
        else if (drain(server)) drainCooldown = phase == 1 ? 130 : 100;

        if (stepCooldown > 0) stepCooldown--;
        else if (gloomStep(server)) stepCooldown = 140;

        if (phase >= 2) {
            if (callCooldown > 0) callCooldown--; else { call(server, phase); callCooldown = 320; }
            if (sacCooldown > 0) sacCooldown--; else { sacs(server); sacCooldown = phase == 2 ? 150 : 110; }
        }
        if (phase == 3) {
            if (eclipseCooldown > 0) eclipseCooldown--; else { eclipse(server); eclipseCooldown = 200; }
        }
    }

    /** Damages nearby foes and heals by twice the damage dealt. */
    private boolean drain(ServerLevel server) {
        // The inflated box gathers candidates, and the squared-distance test of 81 keeps only
        // those within distance 9. Excluding FrontMonster spares this boss's summons.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(9.0),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= 81.0);
        if (near.isEmpty()) return false;
        float total = 0.0F;
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269425_(), 6.0F);
            // The total adds 6 per victim whether or not m_6469_ applied the damage, so three
            // victims give 18 and a heal of 36.
            total += 6.0F;
            for (int i = 1; i <= 8; i++) {
                Vec3 p = e.m_20182_().m_82520_(0, 1, 0)
                        .m_165921_(this.m_20182_().m_82520_(0, 1.4, 0), i / 8.0);
                server.m_8767_(ParticleTypes.f_123798_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            }
        }
        this.m_5634_(total * 2.0F);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_215772_, this.m_5720_(), 1.2F, 1.4F);
        return true;
    }

    private boolean gloomStep(ServerLevel server) {
        LivingEntity t = this.m_5448_();
        // A target closer than 5 (squared distance 25) makes this return false, which leaves
        // stepCooldown at 0, so the step is retried every call.
        if (t == null || this.m_20280_(t) < 25.0) return false;
        // The target's m_20154_ vector has its vertical part zeroed, is normalized and scaled to
        // 2.5, then subtracted from the target's position. This gives a point 2.5 away on the
        // opposite horizontal side; m_6021_ also gets the target's own Y.
        Vec3 behind = t.m_20182_().m_82546_(t.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(2.5));
        server.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 30, 0.5, 1.0, 0.5, 0.02);
        this.m_6021_(behind.f_82479_, t.m_20186_(), behind.f_82481_);
        server.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 30, 0.5, 1.0, 0.5, 0.02);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, this.m_5720_(), 1.2F, 0.6F);
        return true;
    }

    /** Calls a strike down on every nearby player who is neither spectating nor in creative. */
    private void sacs(ServerLevel server) {
        // Only the box inflated by 28 bounds the search, with no distance check. Players with
        // m_5833_ or m_7500_ true are skipped, and the sound plays even if nobody was struck.
        for (var p : server.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(28.0)))
            if (!p.m_5833_() && !p.m_7500_())
                FrontEvents.strike(server, p.m_20185_(), p.m_20189_(), 40, 2.8F, 10.0F, true);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12388_, this.m_5720_(), 1.2F, 0.6F);
    }

    /** Calls thralls and wormcarriers (and pale drinkers at phase 3). */
    private void call(ServerLevel server, int phase) {
        // In phase 2 with 6 tagged summons, the loop runs for i = 6 and 7 and spawns 2. In phase 3
        // with none, it runs i = 0 to 4, so at most five spawn per call.
        int existing = server.m_6443_(FrontMonster.class, this.m_20191_().m_82400_(32.0),
                h -> h.m_19880_().contains(SUMMON_TAG)).size();
        int cap = phase == 3 ? 10 : 8;
        for (int i = existing; i < cap && i < existing + 5; i++) {
            // The type follows i, which starts at the existing count. In phase 3 with none present
            // this yields pale drinker, thrall, thrall, pale drinker, wormcarrier; in phase 2 it
            // yields wormcarrier, three thralls, wormcarrier.
            FrontMonster m = phase == 3 && i % 3 == 0
                    ? RiftRegistry.PALE_DRINKER.get().m_20615_(server)
                    : (i % 4 == 0 ? RiftRegistry.WORMCARRIER.get().m_20615_(server)
                            : RiftRegistry.HUSKED_THRALL.get().m_20615_(server));
            // A null entity ends the whole method, skipping later summons, the particles and the
            // sound.
            if (m == null) return;
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
            m.m_7678_(this.m_20185_() + Math.cos(a) * 6.0, this.m_20186_(),
                    this.m_20189_() + Math.sin(a) * 6.0, this.f_19796_.m_188501_() * 360.0F, 0.0F);
            m.m_20049_(SUMMON_TAG);
            m.m_6710_(this.m_5448_());
            server.m_7967_(m);
        }
        server.m_8767_(ParticleTypes.f_123784_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 40, 3.0, 1.0, 3.0, 0.05);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11894_, this.m_5720_(), 1.2F, 0.7F);
    }

    /** Blinds and withers everything close by. */
    private void eclipse(ServerLevel server) {
        for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(10.0),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= 100.0)) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 0));
        }
        server.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 100, 6.0, 1.5, 6.0, 0.02);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12563_, this.m_5720_(), 1.0F, 0.6F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // Runs after the superclass handling and discards only tagged summons inside the box
        // inflated by 48; any summon further away stays.
        for (FrontMonster h : server.m_6443_(FrontMonster.class, this.m_20191_().m_82400_(48.0),
                x -> x.m_19880_().contains(SUMMON_TAG))) h.m_146870_();
    }

    public boolean m_6785_(double distance) { return false; }

    @Override public boolean m_6072_() { return false; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_215776_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_215763_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215779_; }
}
