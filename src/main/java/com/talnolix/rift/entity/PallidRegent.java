/*
 * Defines a front-monster boss whose phase comes from its health ratio, with five abilities each
 * run from their own countdown field in m_8107_. When f_46443_ is set it only emits particles. On
 * a ServerLevel it acts only while m_5448_ returns non-null. Dirge and strikes run in every phase,
 * call and siphon from phase 2, and wrath plus two self effects in phase 3. Summoned helpers get a
 * shared tag, which call counts to cap their number and m_6667_ uses to remove them when the
 * regent dies.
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

public class PallidRegent extends FrontMonster {
    private static final String SUMMON_TAG = "ssriftbound_regent_summon";
    /**
     * These starting values are first-use delays; after an ability fires, m_8107_ resets its field
     * to a separate repeat interval.
     */
    private int dirgeCooldown = 90;
    private int strikeCooldown = 130;
    private int callCooldown = 200;
    private int siphonCooldown = 160;
    private int wrathCooldown = 140;

    public PallidRegent(EntityType<? extends PallidRegent> type, Level level) {
        super(type, level);
        this.f_21364_ = 260;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 900.0)
                .m_22268_(Attributes.f_22281_, 17.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 11.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    // Phase from remaining health: 1 above two thirds, 3 at or below one third.
    private int phase() {
        // Example with 900 maximum: 600 gives about 0.667, so phase 1; 450 gives 0.5, so phase 2;
        // 290 gives about 0.322, so phase 3.
        float r = this.m_21223_() / this.m_21233_();
        return r <= 0.33F ? 3 : (r <= 0.66F ? 2 : 1);
    }

    public void m_8107_() {
        super.m_8107_();
        // On this side it spawns one particle on about half the calls, when m_188503_(2) returns
        // 0.
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(2) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123745_,
                        this.m_20208_(1.0),
                        this.m_20187_(),
                        this.m_20262_(1.0),
                        0.0,
                        0.04,
                        0.0);
            }
        } else if (this.m_9236_() instanceof ServerLevel server && this.m_5448_() != null) {
            int phase = this.phase();
            // In phase 3 both 60 tick effects are reapplied every 20 ticks, so they overlap and
            // stay on while phase 3 and a target last.
            if (phase == 3 && this.f_19797_ % 20 == 0) {
                this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
                this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
            }
            if (this.dirgeCooldown > 0) {
                --this.dirgeCooldown;
            } else if (this.dirge(server)) {
                this.dirgeCooldown = 130;
            }
            if (this.strikeCooldown > 0) {
                --this.strikeCooldown;
            } else {
                this.strikes(server);
                // Strikes always reset to 170, 130 or 80 by phase, even when no player was in
                // range.
                this.strikeCooldown = phase == 1 ? 170 : (phase == 2 ? 130 : 80);
            }
            // Call and siphon counters do not count down in phase 1, so they still hold their
            // starting values when phase 2 begins.
            if (phase >= 2) {
                if (this.callCooldown > 0) {
                    --this.callCooldown;
                } else {
                    this.call(server, phase);
                    this.callCooldown = 320;
                }
                if (this.siphonCooldown > 0) {
                    --this.siphonCooldown;
                } else {
                    this.siphon(server);
                    this.siphonCooldown = 220;
                }
            }
            // Wrath's counter likewise only counts down in phase 3.
            if (phase == 3) {
                if (this.wrathCooldown > 0) {
                    --this.wrathCooldown;
                } else {
                    this.wrath(server);
                    this.wrathCooldown = 200;
                }
            }
        }
    }

    /**
     * Hits each living entity in the box grown by 8 that is not this regent, not a FrontMonster,
     * and scores 64 or less on m_20280_, so other front monsters are spared. It returns false with
     * no effects when none qualify, which keeps the cooldown at zero.
     */
    private boolean dirge(ServerLevel server) {
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(8.0),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= 64.0);
        if (near.isEmpty())
            return false;
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 8.0F);
            e.m_147240_(1.3, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 0));
        }
        // The 40 points at angle i*pi/20 cover one full circle of radius 7; for example, i=10
        // gives pi/2, straight along +z.
        for (int i = 0; i < 40; ++i) {
            double angle = (double) i * 3.141592653589793 / 20.0;
            server.m_8767_(ParticleTypes.f_123746_,
                    this.m_20185_() + Math.cos(angle) * 7.0,
                    this.m_20186_() + 0.6,
                    this.m_20189_() + Math.sin(angle) * 7.0,
                    2,
                    0.1,
                    0.3,
                    0.1,
                    0.02);
        }
        this.m_9236_().m_5594_(null,
                this.m_20183_(),
                SoundEvents.f_12554_,
                this.m_5720_(),
                2.0F,
                0.5F);
        return true;
    }

    /**
     * Calls FrontEvents.strike at each player in the box grown by 28, skipping those for whom
     * m_5833_ or m_7500_ is true. The sound plays even if no strike was made.
     */
    private void strikes(ServerLevel server) {
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class,
                this.m_20191_().m_82400_(28.0))) {
            if (!p.m_5833_() && !p.m_7500_())
                FrontEvents.strike(server, p.m_20185_(), p.m_20189_(), 40, 2.6F, 9.0F, false);
        }
        this.m_9236_().m_5594_(null,
                this.m_20183_(),
                SoundEvents.f_215750_,
                this.m_5720_(),
                1.2F,
                0.7F);
    }

    private void call(ServerLevel server, int phase) {
        // Existing counts the tagged FrontMonsters within 32. The loop adds at most 4 per call and
        // stops at the cap. For example, 6 existing in phase 2 adds 2 (i = 6 and 7), and 8 or more
        // adds none.
        int existing = server.m_6443_(FrontMonster.class,
                this.m_20191_().m_82400_(32.0),
                h -> h.m_19880_().contains("ssriftbound_regent_summon")).size();
        int cap = phase == 3 ? 10 : 8;
        for (int i = existing; i < cap && i < existing + 4; ++i) {
            // The kind follows i mod 3: 0 gives CRYPT_SENTINEL, 1 GRAVE_GHOUL and 2 GLOOM_ACOLYTE.
            // In phase 3, an i that also has i mod 4 equal to 2 gives BONE_COLOSSUS instead; below
            // the cap of 10 only i = 2 qualifies.
            FrontMonster m = (i % 3 == 0) ? (FrontMonster) RiftRegistry.CRYPT_SENTINEL.get()
                    .m_20615_(server)
                    : ((i % 3 == 1) ? (FrontMonster) RiftRegistry.GRAVE_GHOUL.get()
                            .m_20615_(server)
                            : ((phase == 3 && i % 4 == 2) ? (FrontMonster) RiftRegistry.BONE_COLOSSUS.get()
                                    .m_20615_(server)
                                    : (FrontMonster) RiftRegistry.GLOOM_ACOLYTE.get()
                                            .m_20615_(server)));
            // A null from m_20615_ ends the whole call, so the particles and sound below are
            // skipped as well.
            if (m == null)
                return;
            // Angle a is drawn from 0 to 2 pi, which places each summon on a radius 6 circle at
            // the regent's own height.
            double a = this.f_19796_.m_188500_() * 3.141592653589793 * 2.0;
            m.m_7678_(this.m_20185_() + Math.cos(a) * 6.0,
                    this.m_20186_(),
                    this.m_20189_() + Math.sin(a) * 6.0,
                    this.f_19796_.m_188501_() * 360.0F,
                    0.0F);
            // Both the cap count in call and the cleanup in m_6667_ find summons by this tag, so
            // an untagged helper escapes both.
            m.m_20049_("ssriftbound_regent_summon");
            m.m_6710_(this.m_5448_());
            server.m_7967_(m);
        }
        server.m_8767_(ParticleTypes.f_123746_,
                this.m_20185_(),
                this.m_20186_() + 1.0,
                this.m_20189_(),
                60,
                3.0,
                1.0,
                3.0,
                0.05);
        this.m_9236_().m_5594_(null,
                this.m_20183_(),
                SoundEvents.f_11868_,
                this.m_5720_(),
                1.4F,
                0.7F);
    }

    /**
     * Picks one random player within 32 for whom m_5833_ and m_7500_ are false. That player takes
     * 7 damage and gets f_19613_ for 120 ticks, and the regent heals 14. With no such player
     * nothing happens, not even the sound, though m_8107_ still resets the cooldown.
     */
    private void siphon(ServerLevel server) {
        List<ServerPlayer> ps = server.m_6443_(ServerPlayer.class,
                this.m_20191_().m_82400_(32.0),
                player -> !player.m_5833_() && !player.m_7500_());
        if (ps.isEmpty())
            return;
        ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size()));
        p.m_6469_(this.m_269291_().m_269333_(this), 7.0F);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0));
        this.m_5634_(14.0F);
        server.m_8767_(ParticleTypes.f_123746_,
                p.m_20185_(),
                p.m_20186_() + 1.0,
                p.m_20189_(),
                20,
                0.4,
                0.5,
                0.4,
                0.1);
        this.m_9236_().m_5594_(null,
                this.m_20183_(),
                SoundEvents.f_215772_,
                this.m_5720_(),
                1.0F,
                1.0F);
    }

    private void wrath(ServerLevel server) {
        // Gives f_216964_ for 80 ticks to each player in the box grown by 24 who is not excluded
        // by m_5833_ or m_7500_. The particles and sound run regardless.
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class,
                this.m_20191_().m_82400_(24.0))) {
            if (!p.m_5833_() && !p.m_7500_())
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0));
        }
        server.m_8767_(ParticleTypes.f_123765_,
                this.m_20185_(),
                this.m_20186_() + 1.5,
                this.m_20189_(),
                80,
                5.0,
                1.5,
                5.0,
                0.02);
        this.m_9236_().m_5594_(null,
                this.m_20183_(),
                SoundEvents.f_12563_,
                this.m_5720_(),
                1.0F,
                0.6F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // On death, every tagged FrontMonster within 48 is discarded; summons that moved farther
        // away are left in place.
        if (this.m_9236_() instanceof ServerLevel server) {
            for (FrontMonster h : server.m_6443_(FrontMonster.class,
                    this.m_20191_().m_82400_(48.0),
                    x -> x.m_19880_().contains("ssriftbound_regent_summon")))
                h.m_146870_();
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
