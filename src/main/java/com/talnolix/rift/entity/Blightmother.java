package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.blight.BlightHelpers;
import com.talnolix.rift.dream.blight.BlightWorld;
import com.talnolix.rift.dream.front.FrontEvents;
import com.talnolix.util.PartyScaling;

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
 * Blightmother — the Blight's boss, a slow, armored {@link FrontMonster}
 * that fights in three phases by remaining health:
 *
 * <ol>
 *   <li><b>Shockwave and strikes</b> — a poisoning shockwave against
 *       everything within eight blocks, and strikes called down on every
 *       player within 28 blocks.</li>
 *   <li><b>Brood and siphon</b> (from 2/3 health) — she raises a brood of
 *       thralls tagged {@code ssriftbound_blightmother_summon} around herself
 *       up to a cap, and drains a random nearby player to heal herself.
 *       Strikes come faster.</li>
 *   <li><b>Frenzy</b> (from 1/3 health) — she keeps speed and strength on
 *       herself, blinds the players around her, and strikes fastest of all.</li>
 * </ol>
 *
 * Her death credits everyone who fought her, clears her surviving brood and
 * cures the Blight. She never despawns.
 */
public class Blightmother extends FrontMonster {

    /** Tag marking the thralls she summons. */
    private static final String SUMMON_TAG = "ssriftbound_blightmother_summon";

    private int burstCooldown = 90;
    private int strikeCooldown = 130;
    private int broodCooldown = 200;
    private int siphonCooldown = 160;
    private int frenzyCooldown = 140;

    public Blightmother(EntityType<? extends Blightmother> type, Level level) {
        super(type, level);
        this.f_21364_ = 240;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 850.0D)
                .m_22268_(Attributes.f_22281_, 15.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 9.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /** 1 = opening, 2 = brooding, 3 = frenzy. */
    private int phase() {
        // Health fraction in [0, 1]; for example 500 of 850 health is about 0.59, which falls in
        // phase 2.
        float f = this.m_21223_() / this.m_21233_();
        // The boundaries are inclusive, so exactly 0.33 already counts as frenzy and exactly 0.66
        // as brooding.
        return f <= 0.33F ? 3 : (f <= 0.66F ? 2 : 1);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Particles are drawn only on the client side; the client returns here so none of the
        // attack logic below ever runs there.
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(2) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_175833_, this.m_20208_(1.2D),
                        this.m_20187_(), this.m_20262_(1.2D), 0, -0.03D, 0);
            }
            return;
        }
        // With no target, every cooldown is frozen, so a boss left idle resumes with the same
        // timers it had when it lost its target.
        if (!(this.m_9236_() instanceof ServerLevel server) || this.m_5448_() == null) {
            return;
        }
        int phase = this.phase();
        // Runs every 20 ticks with 60-tick effects, so each buff is reapplied well before it
        // lapses while she stays in phase 3.
        if (phase == 3 && this.f_19797_ % 20 == 0) {
            // Frenzy: keep short speed and strength buffs refreshed on herself.
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }

        // The burst cooldown is reset only when burst reports a hit. While nothing is in reach it
        // stays at zero and retries every tick.
        if (this.burstCooldown > 0) {
            this.burstCooldown--;
        } else if (this.burst(server)) {
            this.burstCooldown = 130;
        }

        if (this.strikeCooldown > 0) {
            this.strikeCooldown--;
        } else {
            this.strikes(server);
            // Strikes repeat every 170, 130 or 80 ticks in phases 1, 2 and 3, using the phase read
            // at the start of this tick.
            this.strikeCooldown = phase == 1 ? 170 : (phase == 2 ? 130 : 80);
        }

        // The brood and siphon timers tick down only from phase 2 on, so their first use comes 200
        // and 160 ticks after she enters phase 2.
        if (phase >= 2) {
            if (this.broodCooldown > 0) {
                this.broodCooldown--;
            } else {
                this.brood(server, phase);
                this.broodCooldown = 320;
            }
            if (this.siphonCooldown > 0) {
                this.siphonCooldown--;
            } else {
                this.siphon(server);
                this.siphonCooldown = 220;
            }
        }

        // The frenzy timer likewise starts counting only once phase 3 is reached.
        if (phase == 3) {
            if (this.frenzyCooldown > 0) {
                this.frenzyCooldown--;
            } else {
                this.frenzy(server);
                this.frenzyCooldown = 200;
            }
        }
    }

    /**
     * Poisoning shockwave against everything within eight blocks except her
     * own kind. Returns false when nothing is in reach, so it goes off as soon
     * as something is.
     */
    private boolean burst(ServerLevel server) {
        // The box is widened by 8, but the squared-distance test of 64 trims it to a true sphere
        // of radius 8. Other FrontMonsters are spared.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(8.0D),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= 64.0D);
        if (near.isEmpty()) {
            return false;
        }
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), 8.0F);
            // The knockback direction is from the target toward her, which pushes the target away
            // from her.
            e.m_147240_(1.3D, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 120, 0));
        }
        // 40 points spaced pi/20 apart make one full circle of radius 7 around her.
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20.0D;
            server.m_8767_(ParticleTypes.f_175833_, this.m_20185_() + Math.cos(a) * 7.0D,
                    this.m_20186_() + 0.6D, this.m_20189_() + Math.sin(a) * 7.0D,
                    2, 0.1D, 0.3D, 0.1D, 0.02D);
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12388_,
                this.m_5720_(), 2.0F, 0.5F);
        return true;
    }

    /** Calls a strike down on every player within 28 blocks who isn't a spectator or in creative. */
    private void strikes(ServerLevel server) {
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class,
                this.m_20191_().m_82400_(28.0D))) {
            // Spectators and creative players are skipped.
            if (!p.m_5833_() && !p.m_7500_()) {
                FrontEvents.strike(server, p.m_20185_(), p.m_20189_(), 40, 2.6F, 9.0F, true);
            }
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_144206_,
                this.m_5720_(), 1.4F, 0.6F);
    }

    private void brood(ServerLevel server, int phase) {
        // Only tagged thralls within 32 blocks count toward the cap, so thralls that wander
        // farther away free up room for new ones.
        int existing = server.m_6443_(FrontMonster.class,
                this.m_20191_().m_82400_(32.0D),
                h -> h.m_19880_().contains(SUMMON_TAG)).size();
        int cap = phase == 3 ? 10 : 8;
        // At most 4 are summoned per call, and never beyond a cap of 8, or 10 in phase 3. For
        // example, with 7 existing in phase 2, only one more is added.
        for (int i = existing; i < cap && i < existing + 4; i++) {
            // The loop index picks the kind: a Bloomcaster when i is a multiple of 3, a Blight
            // Stalker on odd i in phase 3, otherwise a Spore Husk.
            FrontMonster m = (i % 3 == 0)
                    ? (FrontMonster) RiftRegistry.BLOOMCASTER.get().m_20615_(server)
                    : ((phase == 3 && i % 2 == 1)
                            ? (FrontMonster) RiftRegistry.BLIGHT_STALKER.get().m_20615_(server)
                            : (FrontMonster) RiftRegistry.SPORE_HUSK.get().m_20615_(server));
            // If an entity cannot be created, the rest of the wave is abandoned, and the effects
            // and sound below are skipped as well.
            if (m == null) {
                return;
            }
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            // Each thrall is placed at a random angle on a 6-block ring, at her own height.
            m.m_7678_(this.m_20185_() + Math.cos(a) * 6.0D, this.m_20186_(),
                    this.m_20189_() + Math.sin(a) * 6.0D, this.f_19796_.m_188501_() * 360.0F, 0.0F);
            // This tag is what the cap count and the cleanup on her death look for.
            m.m_20049_(SUMMON_TAG);
            m.m_6710_(this.m_5448_());
            server.m_7967_(m);
        }
        server.m_8767_(ParticleTypes.f_175833_, this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
                60, 3.0D, 1.0D, 3.0D, 0.05D);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11868_,
                this.m_5720_(), 1.4F, 0.6F);
    }

    /**
     * Drains a random player within 32 blocks who isn't a spectator or in
     * creative, leaving them hungry, and heals her.
     */
    private void siphon(ServerLevel server) {
        List<ServerPlayer> ps = server.m_6443_(ServerPlayer.class,
                this.m_20191_().m_82400_(32.0D),
                player -> !player.m_5833_() && !player.m_7500_());
        if (ps.isEmpty()) {
            return;
        }
        // A random pick among the eligible players; the list is known to be non-empty here, so the
        // bound passed to the random call is at least 1.
        ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size()));
        p.m_6469_(this.m_269291_().m_269333_(this), 7.0F);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 160, 1));
        // She heals a flat 14 health on each siphon, whether or not the damage lands.
        this.m_5634_(14.0F);
        server.m_8767_(ParticleTypes.f_175833_, p.m_20185_(), p.m_20186_() + 1.0D, p.m_20189_(),
                20, 0.4D, 0.5D, 0.4D, 0.05D);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_215772_,
                this.m_5720_(), 1.0F, 1.2F);
    }

    /** Phase 3: blinds every player within 24 blocks. */
    private void frenzy(ServerLevel server) {
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class,
                this.m_20191_().m_82400_(24.0D))) {
            if (!p.m_5833_() && !p.m_7500_()) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
            }
        }
        server.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.5D, this.m_20189_(),
                80, 5.0D, 1.5D, 5.0D, 0.02D);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12363_,
                this.m_5720_(), 1.4F, 0.6F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().f_46443_) {
            // Everyone who fought her counts, not just whoever landed the last hit.
            BlightHelpers.noteContributors(PartyScaling.contributors(this));
        }
        // Contributors are recorded before the base death handling runs, while the entity is still
        // in its living state.
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel server) {
            // This searches 48 blocks, wider than the 32 used for the brood cap, so thralls that
            // drifted out of counting range are still removed.
            for (FrontMonster h : server.m_6443_(FrontMonster.class,
                    this.m_20191_().m_82400_(48.0D),
                    x -> x.m_19880_().contains(SUMMON_TAG))) {
                h.m_146870_();
            }
            // The cure is applied on every server-side death of this entity.
            BlightWorld.cure(server.m_7654_());
        }
    }

    @Override
    public boolean m_6785_(double distance) {
        // Never despawns, at any distance.
        return false;
    }

    @Override
    public boolean m_6072_() {
        // Returning false keeps her from ever being removed for peacefulness.
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }

    @Override
    protected boolean scalesWithRank() {
        return true;
    }
}
