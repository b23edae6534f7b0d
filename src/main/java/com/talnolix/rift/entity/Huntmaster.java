/*
 * Runs a charging boss from m_8107_. Any charge in progress advances first. Then, if a target
 * exists, five cooldowns fire abilities by the health-ratio phase, and a mark countdown strikes
 * one player repeatedly. The charge (charging, chargeDir) and the mark (markTicks, marked) persist
 * across calls. Charge and bellow reset their cooldown only on success, while hound call, mark and
 * stampede reset unconditionally. Summons and stags carry SUMMON_TAG, which caps hound calls, lets
 * markPrey retarget them and lets m_6667_ discard them.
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
 * HUNTMASTER — melee boss. Charges and bellows; from phase 2 it calls thornhounds and marks a player as prey
 * for its pack and for repeated strikes; at phase 3 it keeps itself buffed and sends spectral stags at its target.
 */
public class Huntmaster extends FrontMonster {

    private static final String SUMMON_TAG = "ssriftbound_hunt_summon";

    // staggered step through the phase machine
    private int chargeCooldown = 80;
    private int bellowCooldown = 120;
    private int houndCooldown = 200;
    private int markCooldown = 150;
    private int stampedeCooldown = 180;
    /**
     * Holds the calls left in the current mark. MarkPrey sets it to 160, and the end of m_8107_
     * counts it down and clears marked at 0.
     */
    private int markTicks = 0;
    private ServerPlayer marked;
    /**
     * Holds the calls left in the current charge, 18 at its start. While it is above 0, no new
     * charge begins.
     */
    private int charging = 0;
    private Vec3 chargeDir = Vec3.f_82478_;

    public Huntmaster(EntityType<? extends Huntmaster> type, Level level) {
        super(type, level);
        this.f_21364_ = 220;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 800.0D)
                .m_22268_(Attributes.f_22281_, 17.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    private int phase() {
        float r = this.m_21223_() / this.m_21233_();
        return r <= 0.33F ? 3 : r <= 0.66F ? 2 : 1;
    }

    // --- AI ----------------------------------------------------------------

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(3) == 0) this.m_9236_().m_7106_(ParticleTypes.f_123745_,
                    this.m_20208_(0.8D), this.m_20187_(), this.m_20262_(0.8D), 0.0D, 0.02D, 0.0D);
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        // This runs before the target check, so a started charge finishes even if the target is
        // lost. The direction stays as fixed at the start and does not follow the target.
        if (charging > 0) { // charge in progress: hit and knock back anything in the way
            charging--;
            this.m_20334_(chargeDir.f_82479_ * 0.9, this.m_20184_().f_82480_, chargeDir.f_82481_ * 0.9);
            this.f_19812_ = true;
            // Anything overlapping the box inflated by 1 is hit for 12 on every call it overlaps,
            // so one entity can be hit several times per charge.
            for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(1.0),
                    x -> x != this && !(x instanceof FrontMonster))) {
                e.m_6469_(this.m_269291_().m_269333_(this), 12.0F);
                e.m_147240_(1.6, -chargeDir.f_82479_, -chargeDir.f_82481_);
            }
        }
        // Returning here pauses every cooldown and the mark countdown until a target exists.
        if (this.m_5448_() == null) return;
        int phase = phase();

        // The effects last 60 and are reapplied whenever f_19797_ is a multiple of 20, well inside
        // that duration.
        if (phase == 3 && this.f_19797_ % 20 == 0) { // phase 3: keep speed and strength up
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }

        if (chargeCooldown > 0) chargeCooldown--;
        else if (charging == 0 && startCharge()) chargeCooldown = phase == 1 ? 130 : 90;

        if (bellowCooldown > 0) bellowCooldown--;
        else if (bellow(server)) bellowCooldown = 150;

        if (phase >= 2) {
            if (houndCooldown > 0) houndCooldown--;
            else { houndCall(server); houndCooldown = 320; }
            if (markCooldown > 0) markCooldown--;
            else { markPrey(server); markCooldown = phase == 2 ? 260 : 200; }
        }
        if (phase == 3) {
            if (stampedeCooldown > 0) stampedeCooldown--;
            else { stampede(server); stampedeCooldown = 300; }
        }
        // Starting from 160, strikes follow the decrements to 150, 120, 90, 60, 30 and 0, six in
        // all if the player stays alive. A markPrey call earlier in the same call already sees
        // this decrement.
        if (markTicks > 0) {
            markTicks--;
            if (marked != null && marked.m_6084_() && markTicks % 30 == 0)
                FrontEvents.strike(server, marked.m_20185_(), marked.m_20189_(), 30, 2.4F, 9.0F, false);
            if (markTicks == 0) marked = null;
        }
    }

    private boolean startCharge() {
        LivingEntity t = this.m_5448_();
        // Closer than 4 (squared distance 16), no charge starts, and returning false keeps the
        // cooldown at 0.
        if (t == null || this.m_20280_(t) < 16.0) return false;
        chargeDir = t.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        charging = 18;
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12363_, this.m_5720_(), 1.5F, 0.7F);
        return true;
    }

    /** Hits, knocks back and slows everything close. */
    private boolean bellow(ServerLevel server) {
        // Radius 8 comes from the inflated box plus the squared-distance check of 64, and
        // FrontMonster instances are excluded.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(8.0),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= 64.0);
        if (near.isEmpty()) return false;
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 8.0F);
            // Knockback gets the vector from the victim to the boss as its arguments. Each victim
            // also receives f_19597_ for 80 at amplifier 1.
            e.m_147240_(1.5, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
        }
        for (int i = 0; i < 40; i++) { // particle ring
            // Angles step by pi/20, so the 40 points cover one full circle at distance 7.
            double a = i * Math.PI / 20.0;
            server.m_8767_(ParticleTypes.f_123746_, this.m_20185_() + Math.cos(a) * 7, this.m_20186_() + 0.4,
                    this.m_20189_() + Math.sin(a) * 7, 1, 0.1, 0.1, 0.1, 0.02);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12363_, this.m_5720_(), 1.6F, 0.5F);
        return true;
    }

    /** Calls up to four thornhounds, keeping at most eight summons nearby. */
    private void houndCall(ServerLevel server) {
        int existing = server.m_6443_(FrontMonster.class, this.m_20191_().m_82400_(32.0),
                h -> h.m_19880_().contains(SUMMON_TAG)).size();
        // At most four spawn per call and eight tagged nearby. With five existing, i runs 5 to 7
        // and spawns three; with eight or more, none spawn but the sound still plays.
        for (int i = existing; i < 8 && i < existing + 4; i++) {
            spawnSummon(server, RiftRegistry.THORNHOUND.get().m_20615_(server), 6.0);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12620_, this.m_5720_(), 1.6F, 0.8F);
    }

    /** Marks a random player as prey: glowing, struck periodically, and targeted by the summons. */
    private void markPrey(ServerLevel server) {
        List<ServerPlayer> ps = server.m_6443_(ServerPlayer.class, this.m_20191_().m_82400_(32.0),
                p -> !p.m_5833_() && !p.m_7500_());
        if (ps.isEmpty()) return;
        // Picks uniformly from players in the 32 box who pass the m_5833_ and m_7500_ checks. A
        // new mark replaces any earlier one and resets the count to 160.
        marked = ps.get(this.f_19796_.m_188503_(ps.size()));
        markTicks = 160;
        marked.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160, 0));
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12620_, this.m_5720_(), 1.4F, 1.3F);
        // Every tagged summon within 32, stags included, switches its target to the marked player.
        for (FrontMonster m : server.m_6443_(FrontMonster.class, this.m_20191_().m_82400_(32.0),
                h -> h.m_19880_().contains(SUMMON_TAG))) m.m_6710_(marked);
    }

    /** Stampede: spectral stags charge the target. */
    private void stampede(ServerLevel server) {
        LivingEntity t = this.m_5448_();
        if (t == null) return;
        // Spawns three stags at distance 14 from random angles, and a null entity is skipped. Each
        // stag is added to the level before it gets its target and the charge toward the target's
        // current position.
        for (int i = 0; i < 3; i++) {
            var stag = RiftRegistry.SPECTRAL_STAG.get().m_20615_(server);
            if (stag != null) {
                double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
                stag.m_7678_(this.m_20185_() + Math.cos(a) * 14, this.m_20186_(), this.m_20189_() + Math.sin(a) * 14, 0, 0);
                stag.m_20049_(SUMMON_TAG);
                server.m_7967_(stag);
                stag.m_6710_(t);
                stag.charge(t.m_20182_());
            }
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12363_, this.m_5720_(), 1.4F, 1.1F);
    }

    private void spawnSummon(ServerLevel server, FrontMonster m, double dist) {
        if (m == null) return;
        double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
        m.m_7678_(this.m_20185_() + Math.cos(a) * dist, this.m_20186_(),
                this.m_20189_() + Math.sin(a) * dist, this.f_19796_.m_188501_() * 360.0F, 0.0F);
        m.m_20049_(SUMMON_TAG);
        m.m_6710_(this.m_5448_());
        server.m_7967_(m);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // Runs after the superclass handling and discards only tagged summons inside the box
        // inflated by 48.
        for (FrontMonster h : server.m_6443_(FrontMonster.class, this.m_20191_().m_82400_(48.0),
                x -> x.m_19880_().contains(SUMMON_TAG))) h.m_146870_();
    }

    public boolean m_6785_(double distance) { return false; }

    @Override public boolean m_6072_() { return false; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12356_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12360_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12359_; }
}
