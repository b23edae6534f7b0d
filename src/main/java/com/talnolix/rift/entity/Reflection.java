/*
 * A three-phase boss whose combat is driven from m_8107_. While it has a target on the server, a
 * set of countdown fields gate its area attacks. phase() is derived from the m_21223_/m_21233_
 * ratio and decides which countdowns advance and how fast some of them refill. stanceTicks is
 * shared between m_8107_, which starts and counts down the mirror stance, and m_6469_, which
 * reflects hits while it is positive. images() tags every helper it spawns with SUMMON_TAG, so
 * later calls can count them and m_6667_ can remove them.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Reflection extends FrontMonster {
    /**
     * Marker added to each spawned image; images() counts by it to enforce the cap, and m_6667_
     * finds images by it to remove them.
     */
    private static final String SUMMON_TAG = "ssriftbound_reflection_summon";
    /**
     * Starting countdowns differ so the first uses of each attack are staggered. Stance and image
     * count down only from phase 2, and swap and fracture only in phase 3, so their first use
     * comes that many target-holding calls after the phase is reached.
     */
    private int shatterCooldown = 100;
    private int echoCooldown = 140;
    private int stanceCooldown = 220;
    private int imageCooldown = 240;
    private int swapCooldown = 200;
    private int fractureCooldown = 160;
    /**
     * Calls left in the mirror stance; m_8107_ sets it to 80 and decrements it once per server
     * call, whether or not there is a target.
     */
    private int stanceTicks;

    public Reflection(EntityType<? extends Reflection> type, Level level) {
        super(type, level);
        this.f_21364_ = 260;
    }

    /**
     * Each m_22268_ call overrides one attribute on the Monster.m_33035_() base builder, and the
     * builder is returned for the caller.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 900.0)
                .m_22268_(Attributes.f_22281_, 16.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_276532_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11985_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11983_;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    /**
     * Checks the lower bound first, so a ratio of 0.2 gives phase 3, 0.5 gives phase 2 and 0.8
     * gives phase 1.
     */
    private int phase() {
        float r = this.m_21223_() / this.m_21233_();
        return r <= 0.33F ? 3 : r <= 0.66F ? 2 : 1;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While the mirror stance is active, damage is reflected back and the boss takes none.
        if (!this.m_9236_().f_46443_ && this.stanceTicks > 0) {
            // m_7639_ may be null or a non-living entity; in either case nothing is reflected, but
            // the hit is still cancelled below.
            Entity attacker = source.m_7639_();

            // The le != this check keeps self-caused damage from bouncing back onto the boss.
            // Reflected damage is 80% of the hit capped at 14: a hit of 10 returns 8, and a hit of
            // 20 gives 16, capped to 14.
            if (attacker instanceof LivingEntity le && le != this) {
                le.m_6469_(this.m_269291_().m_269333_(this), Math.min(14.0F, amount * 0.8F));
            }

            if (this.m_9236_() instanceof ServerLevel server) {
                server.m_8767_(
                        ParticleTypes.f_175830_,
                        this.m_20185_(),
                        this.m_20186_() + 1.6,
                        this.m_20189_(),
                        16,
                        0.6,
                        0.9,
                        0.6,
                        0.12
                );
            }

            this.m_5496_(SoundEvents.f_12346_, 1.2F, 1.2F);
            return false;
        }

        // Outside the stance, or whenever f_46443_ is true, the hit goes through the normal
        // inherited handling.
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8107_() {
        // super runs first, so the inherited behaviour still happens on the f_46443_ side, which
        // returns early below.
        super.m_8107_();

        // With f_46443_ true, only ambient particles are spawned, on about half the calls
        // (m_188503_(2) yields 0 or 1). The return keeps the ServerLevel logic below from running.
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(2) == 0) {
                this.m_9236_().m_7106_(
                        this.stanceTicks > 0 ? ParticleTypes.f_175830_ : ParticleTypes.f_123810_,
                        this.m_20208_(1.0),
                        this.m_20187_(),
                        this.m_20262_(1.0),
                        0.0,
                        0.01,
                        0.0
                );
            }

            return;
        }

        // Decremented before the target check, so the stance still runs out after the boss loses
        // its target.
        if (this.stanceTicks > 0) {
            this.stanceTicks--;
        }

        // Every attack countdown freezes while m_5448_() is null.
        if (this.m_9236_() instanceof ServerLevel server && this.m_5448_() != null) {
            int phase = this.phase();

            // Both effects last 60 and are reapplied whenever f_19797_ is a multiple of 20, so in
            // phase 3 with a target they never lapse.
            if (phase == 3 && this.f_19797_ % 20 == 0) {
                this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
                this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
            }

            // A shatter with nobody in range returns false and leaves the countdown at 0. It is
            // then retried on every call until someone comes within 8 blocks, and only a hit
            // resets it to 120.
            if (this.shatterCooldown > 0) {
                this.shatterCooldown--;
            } else if (this.shatter(server)) {
                this.shatterCooldown = 120;
            }

            if (this.echoCooldown > 0) {
                this.echoCooldown--;
            } else {
                this.echoes(server);
                // Echoes fire even with no eligible players. They refill faster as phases advance:
                // 170 in phase 1, 130 in phase 2 and 90 in phase 3.
                this.echoCooldown = phase == 1 ? 170 : phase == 2 ? 130 : 90;
            }

            // In phase 1 the stance and image countdowns hold still instead of counting down.
            if (phase >= 2) {
                if (this.stanceCooldown > 0) {
                    this.stanceCooldown--;
                } else {
                    // Starts an 80-call stance during which m_6469_ reflects hits, then waits 320
                    // calls before the next one.
                    this.stanceTicks = 80;
                    this.stanceCooldown = 320;
                    this.m_5496_(SoundEvents.f_11736_, 1.4F, 1.6F);
                }

                if (this.imageCooldown > 0) {
                    this.imageCooldown--;
                } else {
                    this.images(server, phase);
                    this.imageCooldown = 340;
                }
            }

            // Swap and fracture only count down and fire in phase 3.
            if (phase == 3) {
                if (this.swapCooldown > 0) {
                    this.swapCooldown--;
                } else {
                    this.swap(server);
                    this.swapCooldown = 220;
                }

                if (this.fractureCooldown > 0) {
                    this.fractureCooldown--;
                } else {
                    this.fracture(server);
                    this.fractureCooldown = 200;
                }
            }
        }
    }

    /**
     * The squared-distance test narrows the box search to a sphere of radius 8 (64 = 8*8).
     * FrontMonster instances, including this boss's images, are spared. The return value tells
     * m_8107_ whether to reset the countdown.
     */
    private boolean shatter(ServerLevel server) {
        List<LivingEntity> near = this.m_9236_().m_6443_(
                LivingEntity.class,
                this.m_20191_().m_82400_(8.0),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= 64.0
        );

        if (near.isEmpty()) {
            return false;
        }

        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 9.0F);
            // m_147240_ gets strength 1.4 and the horizontal vector from the entity to the boss.
            e.m_147240_(1.4, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
        }

        // 48 steps of PI/24 cover the whole circle, drawing a ring of radius 7 around the boss.
        for (int i = 0; i < 48; i++) {
            double angle = i * Math.PI / 24.0;

            server.m_8767_(
                    ParticleTypes.f_123810_,
                    this.m_20185_() + Math.cos(angle) * 7.0,
                    this.m_20186_() + 0.6,
                    this.m_20189_() + Math.sin(angle) * 7.0,
                    2,
                    0.1,
                    0.3,
                    0.1,
                    0.03
            );
        }

        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11983_, this.m_5720_(), 2.0F, 0.6F);
        return true;
    }

    private void echoes(ServerLevel server) {
        // Each player in the box inflated by 28 for whom neither m_5833_ nor m_7500_ holds gets
        // two strikes.
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(28.0))) {
            if (!p.m_5833_() && !p.m_7500_()) {
                // The first strike lands at the player's own x and z. For the mirrored one, a boss
                // at x=10, z=0 and a player at x=14, z=3 put it at x=6, z=-3.
                FrontEvents.strike(server, p.m_20185_(), p.m_20189_(), 40, 2.6F, 9.0F, false);
                // Second strike at the player's position mirrored through the boss.
                FrontEvents.strike(
                        server,
                        this.m_20185_() * 2.0 - p.m_20185_(),
                        this.m_20189_() * 2.0 - p.m_20189_(),
                        55,
                        2.4F,
                        8.0F,
                        false
                );
            }
        }

        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_276532_, this.m_5720_(), 1.6F, 0.6F);
    }

    private void images(ServerLevel server, int phase) {
        // Only tagged FrontMonsters inside the box inflated by 32 count toward the cap, so images
        // that wander farther off free up slots.
        int existing = server.m_6443_(
                FrontMonster.class,
                this.m_20191_().m_82400_(32.0),
                x -> x.m_19880_().contains(SUMMON_TAG)
        ).size();

        // At most three images spawn per call, and never beyond the cap. In phase 2, 0 existing
        // images gives three new ones and 5 existing gives one; in phase 3, 7 existing gives one.
        int cap = phase == 3 ? 8 : 6;

        for (int i = existing; i < cap && i < existing + 3; i++) {
            // The running index picks the kind: i = 2, 5 and so on give SHARD_WRAITH, and the rest
            // give GLASS_STALKER. From 0 existing, that is two stalkers and then a wraith.
            FrontMonster image = i % 3 == 2
                    ? (FrontMonster) RiftRegistry.SHARD_WRAITH.get().m_20615_(server)
                    : (FrontMonster) RiftRegistry.GLASS_STALKER.get().m_20615_(server);

            // A null from creation returns at once, skipping the burst particles and sound below.
            if (image == null) {
                return;
            }

            // Each image is placed at a random angle on a circle of radius 6 around the boss, at
            // the boss's height, with a random yaw.
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;

            image.m_7678_(
                    this.m_20185_() + Math.cos(angle) * 6.0,
                    this.m_20186_(),
                    this.m_20189_() + Math.sin(angle) * 6.0,
                    this.f_19796_.m_188501_() * 360.0F,
                    0.0F
            );

            // Tagging and targeting happen before m_7967_ adds the image, so it is never added to
            // the level untagged.
            image.m_20049_(SUMMON_TAG);
            image.m_6710_(this.m_5448_());
            server.m_7967_(image);
        }

        // The burst and sound play even when the cap left no room to spawn anything.
        server.m_8767_(
                ParticleTypes.f_123810_,
                this.m_20185_(),
                this.m_20186_() + 1.0,
                this.m_20189_(),
                50,
                3.0,
                1.0,
                3.0,
                0.08
        );

        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11868_, this.m_5720_(), 1.4F, 1.4F);
    }

    private void swap(ServerLevel server) {
        // Picks one eligible player at random from the box inflated by 32 and exchanges positions
        // with them.
        List<ServerPlayer> ps = server.m_6443_(
                ServerPlayer.class,
                this.m_20191_().m_82400_(32.0),
                candidate -> !candidate.m_5833_() && !candidate.m_7500_()
        );

        if (ps.isEmpty()) {
            return;
        }

        ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size()));

        // Both positions are read before either move; otherwise the second move would use an
        // already-changed position.
        double bx = this.m_20185_();
        double by = this.m_20186_();
        double bz = this.m_20189_();
        double px = p.m_20185_();
        double py = p.m_20186_();
        double pz = p.m_20189_();

        server.m_8767_(ParticleTypes.f_123760_, bx, by + 1.0, bz, 40, 0.5, 1.0, 0.5, 0.4);
        server.m_8767_(ParticleTypes.f_123760_, px, py + 1.0, pz, 40, 0.5, 1.0, 0.5, 0.4);
        // The player keeps their own m_146908_ and m_146909_ values while moving to the boss's old
        // spot.
        p.m_8999_(server, bx, by, bz, p.m_146908_(), p.m_146909_());
        this.m_6021_(px, py, pz);
        // Damage and the sound come after the swap, so the sound plays at the boss's new position.
        p.m_6469_(this.m_269291_().m_269333_(this), 6.0F);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, this.m_5720_(), 1.2F, 1.0F);
    }

    private void fracture(ServerLevel server) {
        // Gives every eligible player in the box inflated by 24 a 50-long effect. The particle
        // cloud and sound play whether or not anyone was affected.
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(24.0))) {
            if (!p.m_5833_() && !p.m_7500_()) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0));
            }
        }

        server.m_8767_(
                ParticleTypes.f_123810_,
                this.m_20185_(),
                this.m_20186_() + 1.5,
                this.m_20189_(),
                100,
                5.0,
                1.5,
                5.0,
                0.04
        );

        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11983_, this.m_5720_(), 1.6F, 0.4F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // super runs first, and the cleanup happens only when the level is a ServerLevel.
        super.m_6667_(source);

        if (this.m_9236_() instanceof ServerLevel server) {
            // Every tagged FrontMonster within 48 is removed with m_146870_, including images from
            // another Reflection nearby. Images beyond that range stay in place.
            for (FrontMonster h : server.m_6443_(
                    FrontMonster.class,
                    this.m_20191_().m_82400_(48.0),
                    x -> x.m_19880_().contains(SUMMON_TAG)
            )) {
                h.m_146870_();
            }
        }
    }
}
