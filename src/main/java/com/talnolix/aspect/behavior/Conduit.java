package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Conduit. Every ability takes its shape from the current power:
 *
 *   ELECTRIC arcs and strikes; plain melee hits carry an extra shock.
 *
 *   SMOKE blinds and burns.
 *
 *   NEON pierces and slows.
 *
 * Water shorts the Conduit out.
 */
public class Conduit implements AspectBehavior {

    /**
     * These values double as the sourceOf results, and -1 means no source.
     */
    public static final int ELECTRIC = 0, SMOKE = 1, NEON = 2;

    private static final DustParticleOptions NEON_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.2F, 0.75F), 1.2F);
    private static final DustParticleOptions SMOKE_DUST =
            new DustParticleOptions(new Vector3f(0.25F, 0.22F, 0.22F), 1.6F);

    /** Players mid-Surge: their landing shocks nearby foes, and fall damage is ignored. */
    private static final Set<UUID> DROPPING = new HashSet<>();

    /** The base Conduit always conducts ELECTRIC; variants override this. */
    protected int power(ServerPlayer sp) {
        // Zero is ELECTRIC.
        return 0;
    }

    private static final String TEMPEST = "conduit_tempest";

    static CompoundTag persisted(Player p) {
        // This reads the "PlayerPersisted" compound. Changes are kept by passing it to
        // savePersisted.
        return p.getPersistentData().m_128469_("PlayerPersisted");
    }

    static void savePersisted(ServerPlayer sp, CompoundTag t) {
        sp.getPersistentData().m_128365_("PlayerPersisted", t);
    }

    static String powerKey(int power) {
        return "aspect.shadowslave.conduit.power." + power;
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability ability, AspectTuning tuning) {
        // The power is read once here and passed down, so every skill in this call uses the same
        // power.
        int p = power(sp);
        return switch (slot) {
            case 0 -> bolt(sp, p, ability);
            case 1 -> surge(sp, p, ability);
            case 2 -> overload(sp, p, ability);
            case 3 -> rider(sp, p, ability);
            case 4 -> tempest(sp, p, ability);
            default -> false;
        };
    }

    // -------------------------------------------------------------- EVOLVED TIER

    /** IV - ride the power: a straight dash along your look that hits everything
     *  on the way, each power with its own trail and lingering effect. */
    protected boolean rider(ServerPlayer sp, int power, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 dir = sp.m_20154_();
        Vec3 from = sp.m_20182_();
        Vec3 to = from;
        double range = ability.getFloat("range", 16.0F);
        // Step forward until something solid is in the way.
        for (double d = 0.5; d <= range; d += 0.5) {
            Vec3 next = from.m_82549_(dir.m_82490_(d));
            if (!level.m_45756_(sp, sp.m_20191_().m_82383_(next.m_82546_(sp.m_20182_())))) break;
            to = next;
        }
        // A ride of under two blocks costs nothing, because returning false here comes before any
        // particles, hits or teleport.
        if (to.m_82557_(from) < 4.0) return false;   // too short to ride
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 path = to.m_82546_(from);
        // There are two samples per block of path and at least 2, so a 10-block ride gives 20
        // steps and 21 sample points. Each one collects foes within 1.5 blocks, and the set keeps
        // each foe once.
        int steps = (int) Math.max(2, path.m_82553_() * 2);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(path.m_82490_((double) i / steps)).m_82520_(0, 1, 0);
            switch (power) {
                case SMOKE -> level.m_8767_(ParticleTypes.f_123777_, p.f_82479_, p.f_82480_, p.f_82481_,
                        2, 0.2, 0.3, 0.2, 0.01);
                case NEON -> level.m_8767_(NEON_DUST, p.f_82479_, p.f_82480_, p.f_82481_,
                        3, 0.15, 0.3, 0.15, 0);
                default -> level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_,
                        4, 0.2, 0.3, 0.2, 0.1);
            }
            hit.addAll(level.m_6443_(LivingEntity.class, new AABB(p, p).m_82400_(1.5),
                    other -> other != sp && Allies.isValidTarget(sp, other)));
        }
        // The teleport happens only after all foes along the path are gathered, so the player's
        // own box at the start does not shape the sweep.
        sp.f_8906_.m_9774_(to.f_82479_, to.f_82480_, to.f_82481_, sp.m_146908_(), sp.m_146909_());
        sp.m_183634_();
        // Every foe on the path takes one hit of "damage", whatever number of samples touched it.
        for (LivingEntity e : hit) {
            e.f_19802_ = 0;
            e.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("damage", 10.0F));
            switch (power) {
                case SMOKE -> {
                    e.m_20254_(4);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 40, 0), sp);
                }
                case NEON -> e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 3), sp);
                default -> e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), sp);
            }
        }
        level.m_5594_(null, sp.m_20183_(), power == ELECTRIC ? SoundEvents.f_12089_ : SoundEvents.f_11874_,
                SoundSource.PLAYERS, 1.0F, 1.4F);
        return true;
    }

    /** A sustained gift: while the buff lasts, a strike of the current power hits
     *  a foe near you every second. */
    protected boolean tempest(ServerPlayer sp, int power, AspectTuning.Ability ability) {
        Buffs.start(sp, TEMPEST, ability.getInt("duration", 300));
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12090_, SoundSource.PLAYERS, 1.2F, 0.8F);
        return true;
    }

    /** The gift's own heartbeat: while the buff is on, a strike of its power hits a
     *  random enemy near you every second. */
    private void tempestTick(ServerPlayer sp, AspectTuning tuning) {
        // This runs every tick but acts only on ticks divisible by 20, so a live buff fires once a
        // second. No enemy in range means that second passes with no strike.
        if (!Buffs.active(sp, TEMPEST) || sp.f_19797_ % 20 != 0) return;
        AspectTuning.Ability a = tuning.fifth();
        List<LivingEntity> near = enemies(sp, a.getFloat("radius", 16.0F));
        if (near.isEmpty()) return;
        LivingEntity target = near.get(sp.m_217043_().m_188503_(near.size()));
        ServerLevel level = sp.m_284548_();
        int p = power(sp);

        // Each branch LOOKS like its own storm being harnessed.
        target.f_19802_ = 0;
        // The hit lands before the power-specific effects, so every power deals the same "damage".
        target.m_6469_(sp.m_269291_().m_269104_(sp, sp), a.getFloat("damage", 12.0F));
        switch (p) {
            case SMOKE -> {                  // a squall, spat at the ground
                target.m_20254_(5);
                for (int y = 0; y < 8; y++)
                    level.m_8767_(ParticleTypes.f_123744_,
                            target.m_20185_(), target.m_20186_() + y * 0.6, target.m_20189_(),
                            4, 0.3, 0.2, 0.3, 0.02);
                level.m_8767_(ParticleTypes.f_123755_, target.m_20185_(),
                        target.m_20186_() + 1, target.m_20189_(), 20, 0.5, 1.0, 0.5, 0.02);
                level.m_5594_(null, target.m_20183_(),
                        SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 0.6F);
            }
            case NEON -> {                   // a column of light
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 2), sp);
                for (int y = 0; y < 12; y++)
                    level.m_8767_(NEON_DUST, target.m_20185_(),
                            target.m_20186_() + y * 0.5, target.m_20189_(),
                            3, 0.15, 0.1, 0.15, 0.0);
                level.m_5594_(null, target.m_20183_(),
                        SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 1.8F);
            }
            default -> {                     // a bolt from the sky
                LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    bolt.m_6027_(target.m_20185_(), target.m_20186_(), target.m_20189_());
                    // The bolt is spawned for show. The real damage is the hit on target, credited
                    // to the player.
                    bolt.m_20874_(true);       // the hit is yours; the bolt is only for show
                    level.m_7967_(bolt);
                }
            }
        }
    }

    // ----------------------------------------------------------------- SKILLS

    /** I - a strike shaped by the power: SMOKE a blinding cone, NEON a piercing
     *  line, ELECTRIC a bolt at the looked-at target that chains on. */
    protected boolean bolt(ServerPlayer sp, int power, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();

        if (power == SMOKE) {
            // A loose cone of cloud that BLINDS and BURNS.
            Vec3 look = sp.m_20154_();
            for (LivingEntity e : enemies(sp, 7)) {
                Vec3 to = e.m_20182_().m_82546_(sp.m_20182_()).m_82541_();
                // Only enemies whose direction scores 0.6 or more against the look vector are in
                // the cone. Anyone beside or behind the player is skipped.
                if (to.m_82526_(look) < 0.6) continue;
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("smoke_damage", 4.0F));
                e.m_20254_(3);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 40, 0), sp);
            }
            for (int i = 1; i <= 7; i++) {
                Vec3 p = sp.m_146892_().m_82549_(look.m_82490_(i));
                level.m_8767_(ParticleTypes.f_123777_, p.f_82479_, p.f_82480_, p.f_82481_, 3,
                        0.2 * i, 0.2 * i, 0.2 * i, 0.01);
                level.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_, 2,
                        0.15 * i, 0.15 * i, 0.15 * i, 0.02);
            }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11874_,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
            return true;
        }

        if (power == NEON) {
            // A light-dart: one straight shot to WHERE YOU LOOK, piercing the first
            // three along the line - beam, not bolt, not arc.
            Vec3 eye = sp.m_146892_();
            Vec3 look = sp.m_20154_();
            float range = ability.getFloat("neon_range", 30.0F);
            List<LivingEntity> hit = new ArrayList<>();
            for (LivingEntity e : enemies(sp, range)) {
                Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye);
                double along = to.m_82526_(look);
                if (along < 0 || along > range) continue;
                // The enemy's mid-body must lie within 1 block of the look ray, with its
                // projection between 0 and range. For example, a foe 10 along and 0.8 to the side
                // is hit.
                if (to.m_82546_(look.m_82490_(along)).m_82553_() < 1.0) hit.add(e);   // on the line
            }
            hit.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));
            int pierce = 0;
            for (LivingEntity e : hit) {
                // Candidates are sorted nearest-first by distance to the player, and then only the
                // first three take damage. Any others on the line are untouched.
                if (pierce++ >= 3) break;
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("neon_damage", 9.0F));
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 5), sp);
            }
            for (double d = 1; d < range; d += 0.5) {
                Vec3 p = eye.m_82549_(look.m_82490_(d));
                level.m_8767_(NEON_DUST, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 1.0F, 2.0F);
            return true;
        }

        // ELECTRIC - point at a mob and it takes a bolt; it chains on to up to two
        // neighbours.
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 24.0F));
        if (target == null) {
            Spell.whisper(sp, "ability.shadowslave.no_target");
            return false;
        }
        // The arc starts at the eye and ends mid-body.
        arc(level, sp.m_146892_(), target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0));
        target.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("damage", 6.0F));
        LivingEntity hop = target;
        int jumps = 2;
        // The chain searches 5 blocks around the first target's box, and the first target itself
        // is excluded.
        for (LivingEntity next : level.m_6443_(LivingEntity.class,
                target.m_20191_().m_82400_(5), other -> other != target && Allies.isValidTarget(sp, other))) {
            // The post-decrement lets exactly two neighbours through, and after that the loop
            // breaks. Neighbours come in the order the box query returns them, not by distance,
            // and every hop is searched around the first target's box.
            if (jumps-- <= 0) break;
            arc(level, hop.m_20182_().m_82520_(0, hop.m_20206_() / 2, 0),
                    next.m_20182_().m_82520_(0, next.m_20206_() / 2, 0));
            next.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("chain_damage", 3.0F));
            hop = next;
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.5F, 1.8F);
        return true;
    }

    /** II - the rush: ELECTRIC leaps up or slams down, SMOKE dashes through a
     *  cloud, NEON sprints. */
    protected boolean surge(ServerPlayer sp, int power, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        if (power == SMOKE) {
            // Dash into a cloud: a short instant displacement along the ground,
            // stopped by whatever is solid in the way.
            Vec3 look = new Vec3(sp.m_20154_().f_82479_, 0, sp.m_20154_().f_82481_).m_82541_();
            Vec3 start = sp.m_20182_();
            double dist = ability.getFloat("dash", 10.0F);
            Vec3 end = start;
            // The same half-block probing as rider, but flattened to the horizontal, so a SMOKE
            // dash never changes height.
            for (double d = 0.5; d <= dist; d += 0.5) {
                Vec3 p = start.m_82549_(look.m_82490_(d));
                if (!level.m_45756_(sp, sp.m_20191_().m_82383_(p.m_82546_(sp.m_20182_())))) break;
                end = p;
            }
            // The search radius is dist + 2 so that the strip up to end + 1 is fully covered by
            // the sphere query.
            for (LivingEntity e : enemies(sp, dist + 2)) {   // burned as you pass
                Vec3 rel = e.m_20182_().m_82546_(start);
                double along = rel.m_82526_(look);
                // The hit zone runs from the start to one block past where the dash actually
                // stopped, not the requested distance. A dash blocked after 3 blocks burns only
                // foes within 4 blocks along.
                if (along < 0 || along > end.m_82554_(start) + 1) continue;
                // Foes count as passed if they are less than 1.6 blocks off the dash line.
                if (rel.m_82546_(look.m_82490_(along)).m_82553_() < 1.6) {
                    e.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("dash_damage", 4.0F));
                    e.m_20254_(2);
                }
            }
            for (double d = 0; d <= end.m_82554_(start); d += 0.5) {
                Vec3 p = start.m_82549_(look.m_82490_(d));
                level.m_8767_(SMOKE_DUST, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 3, 0.3, 0.5, 0.3, 0);
            }
            sp.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 30, 0, false, false));
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11937_,
                    SoundSource.PLAYERS, 1.0F, 0.6F);
            return true;
        }
        if (power == NEON) {
            // Become the light itself: a fast sprint with higher, softer jumps.
            int ticks = ability.getInt("sprint_ticks", 120);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 3, false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 1, false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, ticks, 0, false, false, true));
            level.m_8767_(NEON_DUST, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.6, 0.4, 0);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 1.2F, 2.0F);
            return true;
        }
        // ELECTRIC - leap straight up; the landing shocks the foes around you
        // (see tick).
        if (sp.m_20096_()) {
            sp.m_20334_(sp.m_20184_().f_82479_, 1.15, sp.m_20184_().f_82481_);
        } else {
            // In the air, drive straight DOWN instead.
            sp.m_20334_(0, -2.5, 0);
        }
        sp.f_19864_ = true;
        // The leap and the dive both register the player. tick then delivers the landing shock,
        // and ignoresDamage skips fall damage until that landing.
        DROPPING.add(sp.m_20148_());
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_,
                SoundSource.PLAYERS, 0.4F, 1.6F);
        return true;
    }

    /** III - the release around you: ELECTRIC calls a storm, SMOKE blinds, burns
     *  and shoves, NEON bursts in a ring that slows and weakens. */
    protected boolean overload(ServerPlayer sp, int power, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 12.0F);
        List<LivingEntity> targets = enemies(sp, r);

        if (power == SMOKE) {
            // A wall of cloud bursts out - heavy damage, blindness, fire and a shove.
            for (LivingEntity e : enemies(sp, 7)) {
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("smoke_damage", 12.0F));
                e.m_20254_(5);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 80, 0), sp);
                Vec3 push = e.m_20182_().m_82546_(sp.m_20182_()).m_82541_().m_82490_(1.4);
                e.m_5997_(push.f_82479_, 0.6, push.f_82481_);
            }
            level.m_8767_(ParticleTypes.f_123812_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                    1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123778_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                    80, 3.0, 2.0, 3.0, 0.05);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.5F, 0.7F);
            return true;
        }
        if (power == NEON) {
            // A RING of light tears at everything within the radius - damage,
            // slowness, glowing and weakness.
            for (LivingEntity e : targets) {
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("neon_damage", 8.0F));
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 100, 6), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 160, 0), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 100, 1), sp);
            }
            for (int i = 0; i < 64; i++) {
                double ang = Math.PI * 2 * i / 64;
                level.m_8767_(NEON_DUST, sp.m_20185_() + Math.cos(ang) * r, sp.m_20186_() + 0.5,
                        sp.m_20189_() + Math.sin(ang) * r, 2, 0, 0.3, 0, 0);
            }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 1.5F, 1.8F);
            return true;
        }
        // ELECTRIC - a STORM: a bolt and a hit on each of the first few foes
        // around you.
        if (targets.isEmpty()) {
            Spell.whisper(sp, "ability.shadowslave.no_target");
            return false;
        }
        int strikes = 0;
        for (LivingEntity t : targets) {
            // The post-increment allows exactly "strikes" foes (6 by default), in query order, to
            // be struck.
            if (strikes++ >= ability.getInt("strikes", 6)) break;
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            if (bolt != null) {
                bolt.m_6027_(t.m_20185_(), t.m_20186_(), t.m_20189_());
                bolt.m_20874_(true);    // the damage is the storm summoner's, not the lightning's
                level.m_7967_(bolt);
            }
            t.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("storm_damage", 10.0F));
        }
        return true;
    }

    // ----------------------------------------------------------------- GIFT

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        tempestTick(sp, tuning);
        // The landing is read only once vertical speed has dropped to 0.01 or less while on the
        // ground. The first tick after a jump at 1.15 upward never counts, even though the player
        // has not left the ground yet.
        if (DROPPING.contains(sp.m_20148_()) && sp.m_20096_() && sp.m_20184_().f_82480_ <= 0.01) {
            // The entry is removed before the shockwave, so one Surge lands exactly once.
            // ignoresDamage stops ignoring fall damage from this tick onward.
            DROPPING.remove(sp.m_20148_());
            ServerLevel level = sp.m_284548_();
            float dmg = tuning.secondary().getFloat("drop_damage", 8.0F);
            for (LivingEntity e : enemies(sp, 5)) {
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), dmg);
                Vec3 push = e.m_20182_().m_82546_(sp.m_20182_()).m_82541_().m_82490_(1.2);
                e.m_5997_(push.f_82479_, 0.5, push.f_82481_);
                e.f_19864_ = true;
            }
            for (int i = 0; i < 40; i++) {
                double ang = Math.PI * 2 * i / 40;
                level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_() + Math.cos(ang) * 3,
                        sp.m_20186_() + 0.2, sp.m_20189_() + Math.sin(ang) * 3, 2, 0.2, 0.1, 0.2, 0.1);
            }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12089_,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            sp.m_183634_();
        }
    }

    // ------------------------------------------------------------- FLAW

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // Being in water ends the second early. It skips the NEON speed boost and any essence
        // drain from sources.
        if (shortsOutInWater() && sp.m_20069_()) {
            // The Conduit shorts out in water - it hurts and drains essence.
            sp.m_6469_(sp.m_269291_().m_269425_(),
                    tuning.flaw().getFloat("water_damage", 1.5F));
            // Essence is clamped so the drain never takes it below zero.
            data.setEssence(Math.max(0, data.getEssence() - tuning.flaw().getFloat("water_drain", 10.0F)));
            level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1,
                    sp.m_20189_(), 15, 0.4, 0.5, 0.4, 0.2);
            // tickSecond runs once a second, so this warns only when the tick counter mod 100
            // falls in its first 20, roughly one call in five.
            if (sp.f_19797_ % 100 < 20) Spell.whisper(sp, "flaw.shadowslave.conduit");
            return;
        }
        // NEON keeps a light speed boost up.
        if (power(sp) == NEON)
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 0, false, false));
        // Crouching near a source this Conduit drains restores essence.
        if (!sp.m_6144_()) return;    // the upkeep is consciously done
        BlockPos center = sp.m_20183_();
        // The scan covers x and z from -2 to 2 and y from -1 to 2 around the player's block, which
        // is 5 × 4 × 5 = 100 positions, in iteration order.
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-2, -1, -2), center.m_7918_(2, 2, 2))) {
            int source = sourceOf(level.m_8055_(p));
            // Blocks with no power (-1), and powers this Conduit cannot drain, are skipped.
            // Variants widen the set through drains.
            if (source < 0 || !drains(source)) continue;

            Abilities.giveEssence(sp, data, tuning.flaw().getFloat("drain_essence", 8.0F));
            Vec3 from = Vec3.m_82512_(p), to = sp.m_20182_().m_82520_(0, 1, 0);
            ParticleOptions particle = source == ELECTRIC ? ParticleTypes.f_175830_
                    : source == SMOKE ? ParticleTypes.f_123762_ : NEON_DUST;
            for (int i = 0; i <= 8; i++) {
                Vec3 q = from.m_165921_(to, i / 8.0);
                level.m_8767_(particle, q.f_82479_, q.f_82480_, q.f_82481_, 1, 0.05, 0.05, 0.05, 0);
            }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_,
                    SoundSource.PLAYERS, 0.6F, 1.6F);
            onDrained(sp, source);
            // Only the first drainable block found gives essence and triggers onDrained each
            // second.
            return;   // one source per second
        }
    }

    /** Whether water shorts this Conduit out. */
    protected boolean shortsOutInWater() {
        return true;
    }

    /** Which sources this Conduit can drain; only ELECTRIC here. */
    protected boolean drains(int source) { return source == ELECTRIC; }
    protected void onDrained(ServerPlayer sp, int source) {}

    /** The power a block supplies: ELECTRIC, SMOKE or NEON, or -1 for none. */
    static int sourceOf(BlockState s) {
        // ELECTRIC is tested first, then SMOKE, then NEON, so a block matching more than one group
        // reports the earlier power.
        if (s.m_60713_(Blocks.f_50330_)
                || s.m_60713_(Blocks.f_152587_)
                || s.m_60713_(Blocks.f_152504_)
                || s.m_60713_(Blocks.f_152503_)
                || (s.m_60734_() instanceof RedstoneLampBlock && s.m_61143_(RedstoneLampBlock.f_55654_)))
            return ELECTRIC;
        if (s.m_204336_(BlockTags.f_13076_)
                || s.m_60713_(Blocks.f_49991_)
                || s.m_60713_(Blocks.f_50450_)
                || (s.m_60734_() instanceof CampfireBlock && s.m_61143_(CampfireBlock.f_51227_)))
            return SMOKE;
        if (s.m_60713_(Blocks.f_50141_)
                || s.m_60713_(Blocks.f_50386_)
                || s.m_60713_(Blocks.f_50701_)
                || s.m_60713_(Blocks.f_50489_)
                || s.m_60713_(Blocks.f_220859_)
                || s.m_60713_(Blocks.f_220860_)
                || s.m_60713_(Blocks.f_220861_))
            return NEON;
        return -1;
    }

    // --------------------------------------------------------- GRIP POWER

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // Only ELECTRIC adds "shock" to a melee hit. Other powers return the amount unchanged.
        if (power(sp) != ELECTRIC) return amount;   // smoke and light don't conduct
        sp.m_284548_().m_8767_(ParticleTypes.f_175830_, target.m_20185_(),
                target.m_20186_() + 1, target.m_20189_(), 6, 0.2, 0.3, 0.2, 0.2);
        return amount + tuning.primary().getFloat("shock", 2.0F);
    }

    // --------------------------------------------------------------- UTIL

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // Fall damage is ignored only while the player is still in DROPPING, that is, between a
        // Surge and the landing tick that clears it.
        if (source.m_269533_(DamageTypeTags.f_268549_) && DROPPING.contains(sp.m_20148_())) return true;
        // SMOKE ignores fire damage.
        return power(sp) == SMOKE && source.m_269533_(DamageTypeTags.f_268745_);
    }

    @Override
    public void onLogout(ServerPlayer sp) { cleanUp(sp); }

    /** Clears the pending drop and the tempest buff. */
    protected void cleanUp(ServerPlayer sp) {
        DROPPING.remove(sp.m_20148_());
        // This ends the tempest buff, so tempestTick stops striking for this player.
        Buffs.end(sp, TEMPEST);
    }

    /**
     * The box query is widened by r and then filtered to a true distance of r or less, so corner
     * entities outside the sphere are dropped.
     */
    static List<LivingEntity> enemies(ServerPlayer sp, double r) {
        return sp.m_9236_().m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(r),
                e -> Allies.isValidTarget(sp, e) && e.m_20270_(sp) <= r);
    }

    private static void arc(ServerLevel level, Vec3 start, Vec3 end) {
        // The arc uses three points per block and never fewer than 4, so a 5-block arc has 15
        // points. Each point is jittered by up to 0.2 per axis.
        int steps = (int) Math.max(4, start.m_82554_(end) * 3);
        Vec3 prev = start;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = start.m_165921_(end, i / (double) steps)
                    .m_82520_((Math.random() - 0.5) * 0.4, (Math.random() - 0.5) * 0.4,
                            (Math.random() - 0.5) * 0.4);
            level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.02, 0.02, 0.02, 0);
            prev = p;
        }
    }
}
