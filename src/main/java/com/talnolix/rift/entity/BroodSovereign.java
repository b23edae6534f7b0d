/*
 * Runs a three-phase boss. On each server update it reads its health fraction through phase(),
 * then counts down separate cooldowns for spray, sweep, call, tremors and cloud, and unlocks more
 * attacks as the phase rises. Spray and sweep restart their cooldowns only when they hit someone,
 * so with nothing in range they retry on the next update. Summons carry SUMMON_TAG, which lets
 * call() count the living brood before adding more and lets the death handler discard them.
 * Client-side updates only spawn drift particles, and no attack runs while there is no target.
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

/** Brood sovereign boss. Three phases as its health falls; the spray is its signature. */
public class BroodSovereign extends FrontMonster {

    /**
     * Starting values delay each attack after spawn. The call, tremor and cloud counters stay
     * frozen until their phase is reached, because they only count down inside the phase checks.
     */
    private int sprayCooldown = 80;
    private int sweepCooldown = 120;
    private int callCooldown  = 200;
    private int tremorCooldown = 150;
    private int cloudCooldown = 160;

    public BroodSovereign(EntityType<? extends BroodSovereign> type, Level level) {
        super(type, level);
        this.f_21364_ = 220;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 850.0D)
                .m_22268_(Attributes.f_22281_, 18.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 12.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    private static final String SUMMON_TAG = "ssriftbound_sovereign_summon";


    /**
     * Maps the health fraction to a phase using inclusive thresholds. Above 0.66 is phase 1, above
     * 0.33 up to 0.66 is phase 2, and 0.33 or less is phase 3. Example: half health gives r = 0.5,
     * so phase 2.
     */
    private int phase() {
        float r = this.m_21223_() / this.m_21233_();
        return r <= 0.33f ? 3 : r <= 0.66f ? 2 : 1;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_) {
            // ambient particles drifting off it
            if (this.f_19796_.m_188503_(3) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_175833_, m_20208_(0.8D), m_20187_(),
                        m_20262_(0.8D), 0, -0.02, 0);
            }
            return;
        }
        // Attacks need a server level and a current target. Without a target every cooldown stays
        // where it is until one appears.
        if (!(m_9236_() instanceof ServerLevel server) || m_5448_() == null) return;

        int p = phase();
        // phase 3: keeps itself hasted and strengthened
        if (p == 3 && this.f_19797_ % 20 == 0) {
            // Refreshed every 20 updates with a 60-long duration, so each refresh lands before the
            // previous one runs out.
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }

        // spray, shorter interval the hurter it gets
        if (sprayCooldown > 0) sprayCooldown--;
        else if (spray(server)) sprayCooldown = (p == 1) ? 140 : (p == 2 ? 100 : 100);

        // the tail sweep
        if (sweepCooldown > 0) sweepCooldown--;
        else if (sweep(server)) sweepCooldown = 140;

        // Call resets to 300 after each use, even if nothing was spawned. Tremors come faster in
        // phase 3 (110 instead of 150).
        if (p >= 2) {
            // the call — bigger brood in phase 3
            if (callCooldown > 0) callCooldown--;
            else { call(server, p); callCooldown = 300; }
            // throne tremors
            if (tremorCooldown > 0) tremorCooldown--;
            else { tremors(server); tremorCooldown = (p == 2) ? 150 : 110; }
        }
        // Cloud is the only phase-3-only attack. Its cooldown resets to 200 whether or not anyone
        // was inside the cloud.
        if (p == 3) {
            // withering cloud
            if (cloudCooldown > 0) cloudCooldown--;
            else { cloud(server); cloudCooldown = 200; }
        }
    }

    /** Cone in front that damages and poisons — the signature. */
    private boolean spray(ServerLevel server) {
        // Only horizontal facing counts: y is zeroed before normalising, so looking up or down
        // does not tilt the cone.
        Vec3 look = this.m_20154_().m_82542_(1, 0, 1).m_82541_();
        // Candidates come from a box inflated by 11. The filter keeps those within 11 blocks
        // horizontally whose direction has a dot product above 0.57 with the facing, a cone of
        // about 55 degrees to either side. Example: facing (1,0,0) and a target at offset (3,0,4),
        // which normalises to (0.6,0,0.8); the dot is 0.6, so it is hit. Other FrontMonsters are
        // skipped.
        List<LivingEntity> hit = m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(11), e -> {
                    if (e == this || e instanceof FrontMonster) return false;
                    Vec3 to = e.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
                    return to.m_82553_() <= 11 && to.m_82541_().m_82526_(look) > 0.57;
                });
        // Returning false leaves sprayCooldown at zero, so the spray is tried again next update.
        if (hit.isEmpty()) return false;
        for (LivingEntity e : hit) {
            e.m_6469_(this.m_269291_().m_269333_(this), 8);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 120, 1));
        }
        // Each puff sits at distance d from 1 to 10 along the facing and is shifted sideways along
        // the perpendicular (-z, x) by off, which spans ±0.45·d. The spray therefore widens with
        // range; at d = 10 it reaches up to 4.5 blocks to either side.
        for (int i = 0; i < 30; i++) {
            double d = 1 + this.f_19796_.m_188500_() * 9;
            double off = (this.f_19796_.m_188500_() - 0.5) * d * 0.9;
            server.m_8767_(ParticleTypes.f_123749_,
                    m_20185_() + look.f_82479_ * d - look.f_82481_ * off, m_20186_() + 1.3,
                    m_20189_() + look.f_82481_ * d + look.f_82479_ * off, 2, 0.1, 0.1, 0.1, 0.02);
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12388_, m_5720_(), 1.5F, 0.5F);
        return true;
    }

    /** Tail sweep — everything close is shoved back and struck. */
    private boolean sweep(ServerLevel server) {
        // The box inflated by 6 is trimmed by squared distance ≤ 36 to a 6-block sphere.
        List<LivingEntity> near = m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(6), e -> e != this
                        && !(e instanceof FrontMonster) && this.m_20280_(e) <= 36.0);
        if (near.isEmpty()) return false;
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 9);
            // shoved radially no matter where they stand
            e.m_147240_(1.4, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
        }
        // Forty steps of π/20 make one full circle of particles at radius 5.5.
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20;
            server.m_8767_(ParticleTypes.f_123759_, m_20185_() + Math.cos(a) * 5.5,
                    m_20186_() + 0.3, m_20189_() + Math.sin(a) * 5.5, 1, 0.1, 0.1, 0.1, 0.02);
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12357_, m_5720_(), 1.4F, 0.6F);
        return true;
    }

    /** Throne tremors — ground-strikes under every player nearby. */
    private void tremors(ServerLevel server) {
        // Uses a box inflated by 28, not a sphere. Each qualifying player gets a separate strike
        // at their own x/z.
        for (ServerPlayer p
                : server.m_45976_(ServerPlayer.class,
                this.m_20191_().m_82400_(28))) {
            if (p.m_5833_() || p.m_7500_()) continue;
            FrontEvents
                    .strike(server, p.m_20185_(), p.m_20189_(), 40, 2.8f, 10.0f, true);
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215772_,
                m_5720_(), 1.2F, 0.6F);
    }

    private void call(ServerLevel server, int p) {
        // Only tagged brood inside a box inflated by 32 count as alive. Brood farther away are
        // ignored, so more can be spawned.
        int alive = server.m_6443_(FrontMonster.class, this.m_20191_().m_82400_(32),
                m -> m.m_19880_().contains(SUMMON_TAG)).size();
        int want = p == 3 ? 10 : 8;
        // Spawns at most 5 per call and stops at want. Example: in phase 2 with 3 alive, i runs 3
        // to 7, giving five spawns and 8 in total; with 7 alive only one spawns. In phase 3 an i
        // that is a multiple of 5 (0, 5) spawns a brute instead of a skitterling.
        for (int i = alive; i < want && i < alive + 5; i++) {
            FrontMonster m = (p == 3 && i % 5 == 0)
                    ? RiftRegistry.CARAPACE_BRUTE.get().m_20615_(server)
                    : RiftRegistry.SKITTERLING.get().m_20615_(server);
            // A null creation ends the method at once, which also skips the particles and sound
            // below.
            if (m == null) return;
            double a = this.f_19796_.m_188500_() * Math.PI * 2;
            // Placed 5 blocks out at a random angle, at the boss's height, with a random yaw.
            m.m_7678_(m_20185_() + Math.cos(a) * 5, m_20186_(), m_20189_() + Math.sin(a) * 5, this.f_19796_.m_188501_() * 360, 0);
            // The tag makes this summon count in the next call's alive total and lets the death
            // handler find it.
            m.m_20049_(SUMMON_TAG);
            m.m_6710_(m_5448_());
            server.m_7967_(m);
        }
        server.m_8767_(ParticleTypes.f_175833_, m_20185_(), m_20186_() + 1, m_20189_(), 40, 3, 1, 3, 0.05);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11894_,
                m_5720_(), 1.2F, 1.4F);
    }

    /** Withering cloud in phase 3 — everything near is withered and hurt. */
    private void cloud(ServerLevel server) {
        // Squared distance ≤ 64 makes this an 8-block sphere. The damage source differs from the
        // attack source used by spray and sweep.
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(8), x -> x != this
                        && !(x instanceof FrontMonster) && this.m_20280_(x) <= 64.0)) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 0));
            e.m_6469_(this.m_269291_().m_269425_(), 5);
        }
        server.m_8767_(ParticleTypes.f_123765_, m_20185_(), m_20186_() + 1.5, m_20189_(),
                80, 5, 1.5, 5, 0.02);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12558_,
                m_5720_(), 1.2F, 0.5F);
    }

    /** When it dies, its summoned brood is removed with it. */
    @Override
    public void m_6667_(DamageSource source) {
        // Inherited death handling runs first. Then only tagged FrontMonsters within a box
        // inflated by 48 are discarded, so brood outside it remain.
        super.m_6667_(source);
        if (m_9236_() instanceof ServerLevel server) {
            for (FrontMonster h : server.m_6443_(FrontMonster.class,
                    this.m_20191_().m_82400_(48),
                    m -> m.m_19880_().contains(SUMMON_TAG))) {
                h.m_146870_();
            }
        }
    }

    // The boss never despawns and stays in its own level
    @Override public boolean m_6785_(double distance) { return false; }
    @Override public boolean m_6072_() { return false; }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12356_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12360_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12359_; }

}
