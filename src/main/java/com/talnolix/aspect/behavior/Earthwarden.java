/*
 * Runs the moth aspect as a set of timed buffs plus per-player state. `use` routes five ability
 * slots to casts that either act at once or start a buff. `tick` notices each buff that was active
 * on the previous tick and is now over, runs its finishing step, then runs the per-tick effect of
 * every buff still active. Short-lived per-player state sits in static maps keyed by player UUID,
 * while lasting state (imago flag, stamina, cooldown timestamps) sits in the player's persisted
 * tag. Damage hooks handle the rebirth wrap, the cocoon and the fire weakness; `tickSecond` grants
 * memories, pays essence and records history; `onLogout` clears every per-player entry.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Transformations;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.gate.GateMob;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.party.Parties;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Earthwarden: a moth aspect. A larva first, an imago after the cocoon.
 *  Silk, light, and a singing bell. Fire is her harm. */
public class Earthwarden implements AspectBehavior {

    /**
     * Memory ids. The bell must be owned before the hymn can be cast, and it pays essence while it
     * is out. The mantle counts only when worn in the chest slot, where it softens fire damage and
     * raises how much damage the rebirth wrap can hold.
     */
    public static final ResourceLocation BELL = TalnoLix.id("singers_bell");
    public static final ResourceLocation MANTLE = TalnoLix.id("eggshell_mantle");

    /**
     * Bit field of one-time events: 1 means the bell was granted, 2 the mantle was granted, 4 the
     * awaken line was spoken, and 8 the ready-to-spin whisper was sent.
     */
    private static final String GRANTED = "shadowslave_earthwarden";
    /**
     * Persisted imago flag. `imago()` honours it only at rank ASCENDED or above, and `tickSecond`
     * clears it below that rank.
     */
    private static final String IMAGO = "shadowslave_earthwarden_imago";
    /**
     * Game time before which a new spin is refused. It is set when a heavy hit breaks the cocoon.
     */
    private static final String RETRY = "shadowslave_earthwarden_retry";
    /**
     * Game time of the last rebirth. The rebirth cooldown is measured from it, and a missing key
     * means no rebirth has happened yet.
     */
    private static final String REBORN_AT = "shadowslave_earthwarden_reborn_at";
    /**
     * Wing stamina in the range 0 to 100. An absent key reads as a full bar.
     */
    private static final String STAMINA = "shadowslave_earthwarden_stamina";
    /**
     * Game time at which tidewing may be cast again.
     */
    private static final String SWARM_READY = "shadowslave_earthwarden_swarm_ready";
    /**
     * Key under which this aspect grants and removes flight through MothKit. While it is set,
     * takeoff needs no stamina threshold.
     */
    static final String FLIGHT = "shadowslave_earthwarden_flight";
    /** Persistent-data key: game time until which scale dust lies on an entity. */
    public static final String DUST = "shadowslave_scale_dust";
    /** Persistent-data key: game time until which a player is silenced by the hymn. */
    public static final String SILENCED = "shadowslave_silenced_until";

    /**
     * Buff names passed to Buffs. Their active and remaining state drives every phase below, and
     * `tick` edge-detects all of them except SPIN and BEAM.
     */
    static final String SPIN = "earthwarden_spin";
    static final String COCOON = "earthwarden_cocoon";
    static final String REBORN = "earthwarden_reborn";
    static final String STORM = "earthwarden_storm";
    private static final String BEAM = "earthwarden_beam";
    static final String HYMN = "earthwarden_hymn";
    static final String SWARM = "earthwarden_swarm";
    static final String SHELL = "earthwarden_shell";

    /**
     * Default rebirth cooldown in ticks: 168000 / 24000 ticks per game day = 7 days.
     */
    public static final long WEEK = 168000L;

    /**
     * Fixed modifier ids. `modifier()` removes by id before adding, so reapplying a modifier
     * replaces it instead of stacking it.
     */
    private static final UUID LARVA_ID = UUID.fromString("5b0c7e1a-31d4-4b2e-9a6f-0e3f1d2c4a01");
    private static final UUID SHELL_ARMOR_ID = UUID.fromString("5b0c7e1a-31d4-4b2e-9a6f-0e3f1d2c4a02");
    private static final UUID SHELL_KB_ID = UUID.fromString("5b0c7e1a-31d4-4b2e-9a6f-0e3f1d2c4a03");

    /**
     * A live scale storm. Its centre is fixed one block above the caster's feet at cast time and
     * does not follow her afterwards.
     */
    public record Storm(UUID caster, ResourceKey<Level> dim, Vec3 center, double radius) {}

    /**
     * One sample of dimension, position and health. A Divine player records one per `tickSecond`
     * call, and the shell's rewind uses it.
     */
    private record Snapshot(ResourceKey<Level> dim, Vec3 pos, float health) {}

    /**
     * Active storms keyed by caster, at most one per caster. A recast overwrites the entry, and
     * the entry is removed once the STORM buff is gone.
     */
    public static final Map<UUID, Storm> STORMS = new HashMap<>();
    /**
     * Point the spin, cocoon or rebirth wrap is pinned to. When a cocoon ends, whether this entry
     * still exists decides if it becomes an imago.
     */
    private static final Map<UUID, Vec3> ANCHOR = new HashMap<>();
    /**
     * Damage absorbed so far by the current rebirth wrap. It is compared against the wrap's hold
     * limit.
     */
    private static final Map<UUID, Float> REBORN_TAKEN = new HashMap<>();
    /**
     * Casters whose rebirth wrap has split. A split wrap stops absorbing and gives no reward when
     * it ends.
     */
    private static final Set<UUID> REBORN_SPLIT = new HashSet<>();
    private static final Set<UUID> RUNNING = new HashSet<>();
    /**
     * Buffs seen active at the end of the previous tick. `tick` compares against this set to run
     * each buff's finishing step exactly once.
     */
    private static final Map<UUID, Set<String>> WAS = new HashMap<>();
    /** Casters whose current hymn was broken; such a hymn ends without reward. */
    static final Set<UUID> HYMN_FAILED = new HashSet<>();
    /**
     * Rolling snapshot history used by the shell rewind. The oldest sample is at the front.
     */
    private static final Map<UUID, ArrayDeque<Snapshot>> HISTORY = new HashMap<>();
    /**
     * Position of the flame currently drawing the imago. `findFlame` clears and recomputes it.
     */
    private static final Map<UUID, Vec3> FLAME = new HashMap<>();
    /**
     * UUIDs of enemies already struck by the current swarm, so each one is damaged only once per
     * swarm.
     */
    private static final Map<UUID, Set<UUID>> SWARM_HIT = new HashMap<>();
    /**
     * Players already seen burning. Lets the burn extension apply once per ignition instead of
     * once per tick.
     */
    private static final Set<UUID> BURNING = new HashSet<>();
    /**
     * Casters whose storm was cast under the shell. The next tick halves their slot-2 cooldown.
     */
    private static final Set<UUID> HALVE_STORM = new HashSet<>();

    /**
     * Holds only for the Earthwarden aspect at rank SLEEPER or higher. A player with no soul data
     * counts as false.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp)
            .map(d -> Aspects.EARTHWARDEN.equals(d.getAspect()) && d.getRank().atLeast(Rank.SLEEPER))
            .orElse(false);
    }

    static AspectTuning tuning() {
        return AspectTuningLoader.get(Aspects.EARTHWARDEN);
    }

    static AspectTuning.Params flaw() {
        return tuning().flaw();
    }

    /**
     * Needs both the persisted flag and rank ASCENDED, so a stale flag grants nothing.
     */
    public static boolean imago(ServerPlayer sp) {
        if (!MothKit.persisted(sp).m_128471_(IMAGO)) return false;
        return SoulDataHelper.get(sp).map(d -> d.getRank().atLeast(Rank.ASCENDED)).orElse(false);
    }

    /**
     * Returns the stored stamina, or 100 when nothing has been stored yet.
     */
    public static float stamina(ServerPlayer sp) {
        CompoundTag t = MothKit.persisted(sp);
        return t.m_128441_(STAMINA) ? t.m_128457_(STAMINA) : 100f;
    }

    private static void setStamina(ServerPlayer sp, float v) {
        // Clamps before storing: 105 is stored as 100, and -0.25 is stored as 0.
        MothKit.persisted(sp).m_128350_(STAMINA, Math.max(0, Math.min(100, v)));
    }

    public static boolean cocooned(ServerPlayer sp) {
        // True for both the voluntary cocoon and the rebirth wrap. Callers use it to freeze the
        // player and block casting in either case.
        return Buffs.active(sp, COCOON) || Buffs.active(sp, REBORN);
    }

    /** Seconds left in the cocoon or rebirth wrap, rounded up; zero when neither is active. */
    public static int cocoonSeconds(ServerPlayer sp) {
        // Uses whichever wrap has more ticks left. For example, 41 ticks gives 41 / 20 + 1 = 3,
        // and 1 tick gives 1.
        int t = Math.max(Buffs.remaining(sp, COCOON), Buffs.remaining(sp, REBORN));
        return t <= 0 ? 0 : t / 20 + 1;
    }

    public static boolean silenced(ServerPlayer sp) {
        // Silenced while the current game time is before the expiry time that `tickHymn` stores on
        // the player.
        return sp.m_284548_().m_46467_() < sp.getPersistentData().m_128454_(SILENCED);
    }

    static boolean mantle(ServerPlayer sp) {
        // True only when the chest-slot item resolves to the mantle memory id.
        return MANTLE.equals(MemoryDef.memoryId(sp.m_6844_(EquipmentSlot.CHEST)));
    }

    /** The bell is out: present as an owned memory, held, or worn on a curio. */
    private static boolean bellOut(ServerPlayer sp, SoulData d) {
        MemoryEntry m = d.ownedMemory(BELL);
        // Since && binds tighter than ||, this reads: owned and present, or held, or worn as a
        // curio. Any one of the three is enough.
        return m != null && Memories.isPresent(sp, m) || Memories.isHeld(sp, BELL) || Memories.isWornCurio(sp, BELL);
    }

    private static boolean prismwing(ServerPlayer sp) {
        return Transformations.active(sp);
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning t) {
        // The wrap takes the hands as well as the wings: no casting while spinning or wrapped.
        if (cocooned(sp) || Buffs.active(sp, SPIN)) {
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.wrapped");
            return false;
        }
        // No casting while the swarm form is active.
        if (Buffs.active(sp, SWARM)) return false;
        // Computed once here and passed down, so silk and sparks take their imago variants for
        // this whole cast.
        boolean imago = imago(sp);
        return switch (slot) {
            case 0 -> silk(sp, a, imago);
            case 1 -> sparks(sp, a, imago);
            case 2 -> {
                // A sneaking larva of rank ASCENDED or above starts the spin on slot 2 instead of
                // casting the storm. `costMultiplier` charges nothing for this same case.
                if (sp.m_6144_() && !imago && data.getRank().atLeast(Rank.ASCENDED)) {
                    startSpin(sp);
                    yield false;
                }
                yield scaleStorm(sp, a);
            }
            case 3 -> prismBeam(sp, a);
            case 4 -> {
                // A sneaking caster of rank SACRED or above casts tidewing on slot 4, and tidewing
                // checks and charges its own cooldown and essence. `costMultiplier` zeroes the
                // regular slot cost for this case.
                if (sp.m_6144_() && data.getRank().atLeast(Rank.SACRED)) { tidewing(sp, data, t.flaw()); yield false; }
                yield hymn(sp, data, a);
            }
            default -> false;
        };
    }

    @Override
    public float costMultiplier(ServerPlayer sp, SoulData data, int slot) {
        // The sneak variants of slots 2 and 4 bypass the normal cost.
        if (slot == 2 && sp.m_6144_() && !imago(sp) && data.getRank().atLeast(Rank.ASCENDED)) return 0f;
        if (slot == 4 && sp.m_6144_() && data.getRank().atLeast(Rank.SACRED)) return 0f;
        // Near a flame, casting while looking away from it costs more.
        Vec3 light = FLAME.get(sp.m_20148_());
        // Applies only to an imago that `findFlame` has given a flame.
        if (light != null && imago(sp)) {
            Vec3 to = light.m_82546_(sp.m_146892_());
            // Within 0.1 blocks of the eye there is no usable direction to the flame, so the cost
            // stays normal.
            if (to.m_82556_() < 0.01) return 1f;
            // A dot product below 0.5 means the look is more than 60 degrees off the flame, so
            // look_away_cost applies (1.5 by default).
            return to.m_82541_().m_82526_(sp.m_20154_()) < 0.5 ? flaw().getFloat("look_away_cost", 1.5f) : 1f;
        }
        return 1f;
    }

    /**
     * Throws silk down the look direction. Enemies in the cone are slowed, and the imago snare
     * variant also drags flying victims down and webs them wherever they are.
     */
    private boolean silk(ServerPlayer sp, AspectTuning.Ability a, boolean snare) {
        ServerLevel level = sp.m_284548_();
        Vec3 eye = sp.m_146892_(), look = sp.m_20154_();
        float range = a.getFloat("range", 8);
        float cone = a.getFloat("cone", 0.6f);
        int webTicks = a.getInt("web_ticks", 120);

        // One particle burst per block of range, with spread growing 0.35 per block, which draws a
        // widening cone.
        for (int i = 1; i <= range; i++) {
            Vec3 p = eye.m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_123790_, p.f_82479_, p.f_82480_, p.f_82481_, 8, i * 0.35, i * 0.35 * 0.6, i * 0.35, 0.01);
            level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_, p.f_82481_, 1, i * 0.35 * 0.5, i * 0.35 * 0.3, i * 0.35 * 0.5, 0.0);
        }

        for (LivingEntity e : Ascended.enemies(sp, eye, range)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(eye);
            // A dot product below `cone` puts the target outside the cone: 0.6 is about 53 degrees
            // off the look. Targets right at the eye are skipped as well.
            if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < cone) continue;
            if (!sp.m_142582_(e)) continue;
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, a.getInt("slow_ticks", 80), a.getInt("slow_level", 2)), sp);
            // A flying victim is pulled down to the ground.
            if (snare && MothKit.airborne(e)) {
                MothKit.ground(e, a.getFloat("snare_pull", 1.6f));
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, a.getInt("snare_ticks", 40), 6), sp); // near freeze: the ground has her
                e.m_147207_(new MobEffectInstance(MobEffects.f_19591_, 2, 0), sp);
                level.m_8767_(ParticleTypes.f_123754_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 20, 0.4, 0.6, 0.4, 0.05);
            }
            BlockPos feet = e.m_20183_();
            // A larva webs only victims standing on the ground; the snare webs every victim it
            // slows.
            if (e.m_20096_() || snare) MothKit.web(level, feet, webTicks);
        }

        // The wall of sticky web at the point the line meets the world.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // Steps 0.2 back along the look from the hit point, so the chosen block is the air in
        // front of the surface, not the surface itself.
        BlockPos land = BlockPos.m_274446_(hit.m_82450_().m_82546_(look.m_82490_(0.2)));
        // Rolls each cell of a 3x3 patch against web_chance (45% by default). A web is placed only
        // where the block beneath has a sturdy upward face.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (sp.m_217043_().m_188501_() > a.getFloat("web_chance", 0.45f)) continue;
            BlockPos p = land.m_7918_(dx, 0, dz);
            if (level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) MothKit.web(level, p, webTicks);
        }

        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12432_, SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    /**
     * Fires one arc from each temple. Each arc chains from its first target to the nearest enemy
     * not yet struck by that same arc.
     */
    private boolean sparks(ServerPlayer sp, AspectTuning.Ability a, boolean bolts) {
        ServerLevel level = sp.m_284548_();
        float range = a.getFloat("range", 20);
        float damage = bolts ? a.getFloat("imago_damage", 8) : a.getFloat("damage", 6);
        int chains = bolts ? a.getInt("imago_chains", 2) : a.getInt("chains", 1);
        float chainRange = a.getFloat("chain_range", 6);

        Vec3 eye = sp.m_146892_(), look = sp.m_20154_();
        List<LivingEntity> seen = new ArrayList<>();
        for (LivingEntity e : Ascended.enemies(sp, eye, range)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(eye);
            // A cone of 0.7 keeps targets within about 46 degrees of the look. Targets must also
            // be in line of sight.
            if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < a.getFloat("cone", 0.7f)) continue;
            if (sp.m_142582_(e)) seen.add(e);
        }
        // Sorts nearest first, so the first arc takes the closest target and the second arc the
        // next closest.
        seen.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));
        Vec3[] antennae = antennae(sp);
        for (int i = 0; i < 2; i++) {
            // With a single target, min(1, 0) = 0, so both arcs open on that same enemy.
            LivingEntity first = seen.isEmpty() ? null : seen.get(Math.min(i, seen.size() - 1));
            if (first == null) {
                // A miss still fires: the arc reaches for the wall.
                Vec3 end = level.m_45547_(new ClipContext(antennae[i], antennae[i].m_82549_(look.m_82490_(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp)).m_82450_();
                bolt(level, antennae[i], end);
            } else {
                // Each arc keeps its own hit set, so the two arcs may strike the same enemies
                // independently.
                Set<LivingEntity> hit = new HashSet<>();
                Vec3 from = antennae[i];
                LivingEntity cur = first;
                int c = 0;
                // The check c <= chains allows chains + 1 strikes: a larva (chains 1) hits up to 2
                // enemies per arc, and an imago (chains 2) hits up to 3.
                while (cur != null && c <= chains) {
                    Vec3 at = cur.m_20182_().m_82520_(0, cur.m_20206_() / 2f, 0);
                    bolt(level, from, at);
                    Ascended.hit(sp, cur, damage);
                    hit.add(cur);
                    from = at;
                    LivingEntity next = null;
                    // The next link is the nearest enemy within chain_range of the current target
                    // that this arc has not hit. When none exists, the chain stops.
                    for (LivingEntity n : Ascended.enemies(sp, at, chainRange)) {
                        if (hit.contains(n)) continue;
                        if (next == null || n.m_20280_(cur) < next.m_20280_(cur)) next = n;
                    }
                    cur = next; c++;
                }
            }
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 0.5f, 2.0f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5f, 1.4f);
        return true;
    }

    private static void bolt(ServerLevel level, Vec3 from, Vec3 to) {
        Ascended.line(level, from, to, MothKit.TEAL);
        Vec3 seg = to.m_82546_(from);
        // One spark point roughly every 1.5 blocks, with at least 2 segments. A 6-block arc gives
        // n = 4, which places 5 points.
        int n = Math.max(2, (int) (seg.m_82553_() / 1.5));
        for (int k = 0; k <= n; k++) {
            Vec3 p = from.m_82549_(seg.m_82490_(k / (double) n));
            level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.08, 0.08, 0.08, 0.02);
        }
        level.m_8767_(ParticleTypes.f_175830_, to.f_82479_, to.f_82480_, to.f_82481_, 8, 0.2, 0.2, 0.2, 0.15);
    }

    /** The two call-points, one at each temple. */
    private static Vec3[] antennae(ServerPlayer sp) {
        Vec3 eye = sp.m_146892_();
        double yaw = Math.toRadians(sp.m_146908_());
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 fwd = sp.m_20154_().m_82490_(0.2);
        return new Vec3[] {
            eye.m_82549_(right.m_82490_(-0.35)).m_82520_(0, 0.4, 0).m_82549_(fwd),
            eye.m_82549_(right.m_82490_(0.35)).m_82520_(0, 0.4, 0).m_82549_(fwd) };
    }

    /**
     * Starts the storm buff and fixes the storm's centre at the caster. A caster under the shell
     * is queued in HALVE_STORM so the next tick halves this slot's cooldown.
     */
    private boolean scaleStorm(ServerPlayer sp, AspectTuning.Ability a) {
        int ticks = a.getInt("duration", 160);
        Buffs.start(sp, STORM, ticks);
        STORMS.put(sp.m_20148_(), new Storm(sp.m_20148_(), sp.m_9236_().m_46472_(),
            sp.m_20182_().m_82520_(0, 1, 0), a.getFloat("radius", 5)));
        if (Buffs.active(sp, SHELL)) HALVE_STORM.add(sp.m_20148_());
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0f, 1.3f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, 0.6f, 1.8f);
        return true;
    }

    /**
     * Looks up the storm's own stored dimension rather than the caster's current level, and stops
     * if that dimension is not loaded.
     */
    private static void tickStorm(ServerPlayer sp, AspectTuning.Ability a) {
        Storm s = STORMS.get(sp.m_20148_());
        if (s == null) return;
        ServerLevel level = sp.f_8924_.m_129880_(s.dim());
        if (level == null) return;
        Vec3 c = s.center();
        double r = s.radius();
        // Draws particles every other tick, sized to the storm's radius.
        if (sp.f_19797_ % 2 == 0) {
            level.m_8767_(MothKit.PALE_GOLD, c.f_82479_, c.f_82480_, c.f_82481_, 14, r * 0.55, r * 0.35, r * 0.55, 0);
            level.m_8767_(MothKit.rainbow(level.m_46467_(), 0), c.f_82479_, c.f_82480_, c.f_82481_, 6, r * 0.55, r * 0.35, r * 0.55, 0);
            level.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_, c.f_82481_, 2, r * 0.5, r * 0.3, r * 0.5, 0.005);
        }
        // Enemies inside are struck once a second.
        if (Buffs.remaining(sp, STORM) % 20 == 0) {
            for (LivingEntity e : Ascended.enemies(sp, c, r))
                Ascended.hit(sp, e, a.getFloat("damage", 2));
        }
        // Hostile projectiles inside are turned back and claimed by the caster.
        for (Projectile p : level.m_45976_(Projectile.class, new AABB(c, c).m_82400_(r + 1))) {
            // This tag marks a projectile as already reflected, so no projectile is reversed twice
            // and sent back into the storm.
            if (p.m_19880_().contains("shadowslave.scale_reflected")) continue;
            Entity owner = p.m_19749_();
            // Projectiles with an allied owner pass through. Ownerless projectiles are reflected.
            if (owner != null && MothKit.ally(sp, owner)) continue;
            if (p.m_20182_().m_82554_(c) > r + 0.5) continue;
            Vec3 v = p.m_20184_();
            // The velocity is negated and scaled. At the default reflect_speed of 1 this is a pure
            // reversal.
            p.m_20256_(v.m_82490_(-a.getFloat("reflect_speed", 1)));
            if (p instanceof AbstractHurtingProjectile hp) {
                // Three further per-axis values on this projectile type are negated as well, so it
                // keeps moving back out instead of turning around again.
                hp.f_36813_ = -hp.f_36813_; hp.f_36814_ = -hp.f_36814_; hp.f_36815_ = -hp.f_36815_;
            }
            // The caster becomes the owner, so later hits from the projectile count as hers.
            p.m_5602_(sp);
            p.m_20049_("shadowslave.scale_reflected");
            p.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 6, 0.1, 0.1, 0.1, 0.05);
            level.m_5594_(null, p.m_20183_(), SoundEvents.f_144245_, SoundSource.PLAYERS, 1.0f, 1.6f);
        }
    }

    /**
     * Returns the first storm that shelters this victim. It must be in the same dimension, contain
     * the victim's centre within radius + 0.5, and have an online caster who is allied to the
     * victim. Otherwise it returns null.
     */
    public static Storm stormGuarding(LivingEntity victim) {
        if (STORMS.isEmpty() || !(victim.m_9236_() instanceof ServerLevel level)) return null;
        for (Storm s : STORMS.values()) {
            if (s.dim() != level.m_46472_()) continue;
            if (victim.m_20182_().m_82520_(0, victim.m_20206_() / 2f, 0).m_82554_(s.center()) > s.radius() + 0.5) continue;
            if (!(MothKit.online(level.m_7654_(), s.caster()) instanceof ServerPlayer caster)) continue;
            if (MothKit.ally(caster, victim)) return s;
        }
        return null;
    }

    /** Scatters every storm within reach of the given point, ending its caster's storm. */
    public static void scatterNear(Level level, Vec3 at, double reach) {
        // The work happens inside the removeIf test. `scattered` always returns true, so any storm
        // in this dimension that is close enough is both shown scattering and removed.
        STORMS.values().removeIf(s -> s.dim() == level.m_46472_()
            && s.center().m_82554_(at) <= s.radius() + reach && scattered(level, s));
    }

    /**
     * On a server level it plays the burst and ends the caster's STORM buff if she is online. On
     * other levels the storm is still removed, just without effects.
     */
    private static boolean scattered(Level level, Storm s) {
        if (level instanceof ServerLevel sl) {
            sl.m_8767_(MothKit.PALE_GOLD, s.center().f_82479_, s.center().f_82480_, s.center().f_82481_,
                60, s.radius(), 1, s.radius(), 0.2);
            if (MothKit.online(sl.m_7654_(), s.caster()) instanceof ServerPlayer c) Buffs.end(c, STORM);
        }
        return true;
    }

    private boolean prismBeam(ServerPlayer sp, AspectTuning.Ability a) {
        // Refused while a beam is already winding up, so no second wind-up can overlap or restart
        // the current one.
        if (Buffs.active(sp, BEAM)) return false;
        // The wind-up runs one extra tick: the beam fires on the last one.
        Buffs.start(sp, BEAM, a.getInt("windup", 10) + 1);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.5f, 1.6f);
        return true;
    }

    /**
     * Runs the beam each tick it is active. While more than one tick remains it only shows the
     * wind-up, and it fires once on the final tick.
     */
    private static void tickBeam(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int left = Buffs.remaining(sp, BEAM);
        Vec3[] ant = antennae(sp);
        if (left > 1) {
            // Wind-up: the temples gather light.
            for (Vec3 p : ant)
                level.m_8767_(MothKit.rainbow(level.m_46467_(), left), p.f_82479_, p.f_82480_, p.f_82481_, 3, 0.05, 0.05, 0.05, 0);
            return;
        }
        float range = a.getFloat("range", 40);
        Vec3 eye = sp.m_146892_(), look = sp.m_20154_();
        // Both arms converge where the gaze lands, or on the first body in the lane.
        Vec3 cross = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp)).m_82450_();
        LivingEntity aimed = null;
        // `best` starts at the distance to the blocking surface, so enemies behind a wall can
        // never become the aimed target.
        double best = cross.m_82554_(eye);
        // The search sphere is centred mid-lane with radius range/2 + 2, which covers the whole
        // lane.
        for (LivingEntity e : Ascended.enemies(sp, eye.m_82549_(look.m_82490_(range / 2)), range / 2 + 2)) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0);
            // `t` is the enemy's distance along the look. Enemies behind the eye, or farther than
            // the best found so far, are skipped, so the nearest visible enemy inside the lane
            // wins.
            double t = c.m_82546_(eye).m_82526_(look);
            if (t <= 0 || t > best) continue;
            // Enemies whose centre lies more than half their width + 0.6 from the look line are
            // outside the lane.
            if (c.m_82554_(eye.m_82549_(look.m_82490_(t))) > e.m_20205_() / 2 + 0.6) continue;
            if (sp.m_142582_(e)) { best = t; aimed = e; }
        }
        if (aimed != null) cross = aimed.m_20182_().m_82520_(0, aimed.m_20206_() / 2f, 0);

        float width = a.getFloat("width", 0.8f);
        // The junction: everything near the crossing takes the heavy hit.
        Set<LivingEntity> struck = new HashSet<>();
        // Enemies within cross_radius of the junction take cross_damage (24 by default). The
        // struck set keeps them from also taking arm damage.
        for (LivingEntity e : Ascended.enemies(sp, cross, a.getFloat("cross_radius", 1.6f))) {
            Ascended.hit(sp, e, a.getFloat("cross_damage", 24));
            struck.add(e);
        }
        // Each arm: prismatic lines, a white-gold core, and a damaging lane along it.
        for (int i = 0; i < 2; i++) {
            Vec3 from = ant[i];
            for (int k = 0; k < 2; k++)
                Ascended.line(level, from, cross, MothKit.rainbow(level.m_46467_() + k * 20, i * 3 + k));
            Ascended.line(level, from, cross, MothKit.WHITE_GOLD);
            Vec3 seg = cross.m_82546_(from);
            double len = seg.m_82553_();
            if (len < 0.01) continue;
            Vec3 unit = seg.m_82490_(1 / len);
            // Each arm checks the distance to the closest point on its segment, with `t` clamped
            // to [0, len]. With width 0.8 and an enemy 0.6 wide, reach = 1.1, compared squared
            // against 1.21.
            for (LivingEntity e : Ascended.enemies(sp, from.m_82549_(seg.m_82490_(0.5)), len / 2 + 2)) {
                if (struck.contains(e)) continue;
                Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0);
                double t = Math.max(0, Math.min(len, c.m_82546_(from).m_82526_(unit)));
                double reach = width + e.m_20205_() / 2;
                if (c.m_82557_(from.m_82549_(unit.m_82490_(t))) <= reach * reach) {
                    Ascended.hit(sp, e, a.getFloat("arm_damage", 10));
                    struck.add(e);
                }
            }
        }
        // The impact where the arms meet.
        level.m_8767_(ParticleTypes.f_123747_, cross.f_82479_, cross.f_82480_, cross.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123810_, cross.f_82479_, cross.f_82480_, cross.f_82481_, 30, 0.4, 0.4, 0.4, 0.15);
        level.m_5594_(null, BlockPos.m_274446_(cross), SoundEvents.f_11738_, SoundSource.PLAYERS, 2.0f, 1.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1.5f, 1.5f);
        // Needs a positive ignite setting and the fire-related game rule to be on.
        if (a.getFloat("ignite", 1) > 0 && level.m_46469_().m_46207_(GameRules.f_46132_)) {
            BlockPos at = BlockPos.m_274446_(cross);
            // Light a fire at the first free spot at, above or below the crossing.
            for (BlockPos p : new BlockPos[] { at, at.m_7494_(), at.m_7495_() }) {
                if (level.m_8055_(p).m_60795_() && Blocks.f_50083_.m_49966_().m_60710_(level, p)) {
                    level.m_46597_(p, BaseFireBlock.m_49245_(level, p));
                    break;
                }
            }
        }
    }

    /**
     * Requires the bell only to be owned, not to be out. Casters of rank DIVINE or above also
     * raise the shell.
     */
    private boolean hymn(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        // The hymn needs the bell.
        if (data.ownedMemory(BELL) == null) {
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.no_bell");
            return false;
        }
        Buffs.start(sp, HYMN, a.getInt("duration", 240));
        HYMN_FAILED.remove(sp.m_20148_()); // a new song starts unbroken
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 3.0f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 2.0f, 1.2f);
        Spell.say(sp, "aspect.shadowslave.earthwarden.hymn");
        // Divine: the hymn also raises the gilded shell.
        if (data.getRank().atLeast(Rank.DIVINE)) gildedShell(sp, tuning().flaw());
        return true;
    }

    /**
     * Every 4 ticks it draws wing motes and a ring whose radius cycles from 0 up to the full
     * radius every 40 ticks. For example, with 30 ticks left and radius 24, the ring is 24 × 30/40
     * = 18.
     */
    private static void tickHymn(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int left = Buffs.remaining(sp, HYMN);
        float radius = a.getFloat("radius", 24);
        if (sp.f_19797_ % 4 == 0) {
            // Motes drawn from the wings.
            Vec3[] sh = shoulders(sp);
            for (Vec3 p : sh) level.m_8767_(ParticleTypes.f_123758_, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_,
                1, 0.2, 0.1, 0.2, sp.m_217043_().m_188500_());
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.3, 0), radius * ((left % 40) / 40.0), MothKit.PALE_GOLD, 40);
        }
        // Heals, cleanses and slows only when the remaining ticks are a multiple of 20.
        if (left % 20 != 0) return;
        long now = level.m_46467_();
        for (LivingEntity e : MothKit.allies(sp, sp.m_20182_(), radius)) {
            e.m_5634_(a.getFloat("heal", 2));
            // Iterates over a copy of the effect list because matching effects are removed inside
            // the loop.
            for (MobEffectInstance fx : new java.util.ArrayList<>(e.m_21220_()))
                if (fx.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) e.m_21195_(fx.m_19544_());
        }
        // Enemies in range are slowed; players among them are briefly silenced.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, a.getInt("slow_level", 1)), sp);
            // The 30-tick silence matches the slowness length, so each pulse covers the gap until
            // the next one.
            if (e instanceof ServerPlayer p) p.getPersistentData().m_128356_(SILENCED, now + 30);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS,
            1.2f, 0.9f + sp.m_217043_().m_188501_() * 0.4f);
    }

    private static void endHymn(ServerPlayer sp, AspectTuning.Ability a) {
        // A broken hymn gives no reward.
        if (HYMN_FAILED.remove(sp.m_20148_())) {
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.hymn_broken");
            return;
        }
        // A finished hymn leaves nearby allies a lasting effect.
        for (LivingEntity e : MothKit.allies(sp, sp.m_20182_(), a.getFloat("radius", 24)))
            e.m_7292_(new MobEffectInstance(MobEffects.f_19617_, a.getInt("reward_ticks", 1200), a.getInt("reward_level", 0)));
        Spell.whisper(sp, "aspect.shadowslave.earthwarden.hymn_done");
    }

    // ---- Divine: the gilded shell ----

    private static void gildedShell(ServerPlayer sp, AspectTuning.Params p) {
        // Starts the shell buff and adds armour and knockback resistance under fixed ids. `tick`
        // removes both modifiers when the buff ends.
        Buffs.start(sp, SHELL, p.getInt("shell_ticks", 600));
        modifier(sp.m_21051_(Attributes.f_22284_), SHELL_ARMOR_ID, p.getFloat("shell_armor", 8));
        modifier(sp.m_21051_(Attributes.f_22278_), SHELL_KB_ID, 1.0);
        // Rewind to the oldest recorded position and health, if it is in this dimension and close by.
        ArrayDeque<Snapshot> h = HISTORY.get(sp.m_20148_());
        // Takes the oldest sample, which is up to rewind_seconds old. It is used only when it is
        // in the current dimension and less than 200 blocks away.
        Snapshot back = h == null || h.isEmpty() ? null : h.peekFirst();
        ServerLevel level = sp.m_284548_();
        if (back != null && back.dim() == level.m_46472_() && back.pos().m_82554_(sp.m_20182_()) < 200) {
            level.m_8767_(MothKit.SUN, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.4, 0.8, 0.4, 0);
            sp.m_6021_(back.pos().f_82479_, back.pos().f_82480_, back.pos().f_82481_);
            // Restored health is clamped between 1 and current max health, so a rewind can neither
            // kill nor overheal. Fall distance is reset after the teleport.
            sp.m_21153_(Math.max(1, Math.min(sp.m_21233_(), back.health())));
            sp.f_19789_ = 0;
        }
        level.m_8767_(MothKit.SUN, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 60, 0.5, 0.9, 0.5, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11676_, SoundSource.PLAYERS, 2.0f, 0.8f);
        Spell.say(sp, "aspect.shadowslave.earthwarden.shell");
    }

    /**
     * Removes any modifier with the same id before adding, so a repeated call replaces the old
     * value and a missing attribute is ignored.
     */
    private static void modifier(AttributeInstance attr, UUID id, double amount) {
        if (attr == null) return;
        attr.m_22120_(id);
        attr.m_22118_(new AttributeModifier(id, "Earthwarden", amount, AttributeModifier.Operation.ADDITION));
    }

    private static void unmodify(ServerPlayer sp, Attribute attr, UUID id) {
        AttributeInstance a = sp.m_21051_(attr);
        if (a != null) a.m_22120_(id);
    }

    // ---- Sacred: tidewing ----

    private static void tidewing(ServerPlayer sp, SoulData data, AspectTuning.Params p) {
        long now = sp.m_284548_().m_46467_();
        long ready = MothKit.persisted(sp).m_128454_(SWARM_READY);
        if (now < ready) {
            // Rounds the remaining seconds up: 21 ticks left gives (21 + 19) / 20 = 2.
            Spell.whisper(sp, "ability.shadowslave.cooldown", (int) ((ready - now + 19) / 20));
            return;
        }
        // The essence cost is scaled by the transformation's cost factor. When essence is short,
        // the cast is refused without charging anything.
        float cost = p.getFloat("swarm_cost", 80) * Transformations.costScale(sp);
        if (data.getEssence() < cost) {
            Spell.whisper(sp, "ability.shadowslave.no_essence", (int) Math.ceil(cost), (int) data.getEssence());
            return;
        }
        data.setEssence(data.getEssence() - cost);
        // Stored as an absolute game time, so the cooldown survives relog and is read back by the
        // check above.
        MothKit.persisted(sp).m_128356_(SWARM_READY, now + p.getInt("swarm_cooldown", 1800));

        int ticks = p.getInt("swarm_ticks", 80);
        Buffs.start(sp, SWARM, ticks);
        // Starts a fresh hit set, so enemies struck by an earlier swarm can be struck again.
        SWARM_HIT.put(sp.m_20148_(), new HashSet<>());
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, ticks, 0, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 2, false, false, false));
        // The swarm flies from the start.
        MothKit.grantFlight(sp, FLIGHT);
        sp.m_150110_().f_35935_ = true;
        sp.m_6885_();

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123790_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 200, 0.8, 1, 0.8, 0.05);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11696_, SoundSource.PLAYERS, 2.0f, 1.6f);
        Spell.whisper(sp, "aspect.shadowslave.earthwarden.swarm");
        Abilities.sync(sp, true);
    }

    /**
     * Damages each enemy near the body once per swarm and applies an effect to it. SWARM_HIT is
     * created on demand here if it was missing.
     */
    private static void tickSwarm(ServerPlayer sp, AspectTuning.Params p) {
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123790_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.7, 0.8, 0.7, 0.04);
        level.m_8767_(MothKit.rainbow(level.m_46467_(), 2), sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 6, 0.7, 0.8, 0.7, 0);
        Set<UUID> hit = SWARM_HIT.computeIfAbsent(sp.m_20148_(), k -> new HashSet<>());
        Vec3 c = sp.m_20182_().m_82520_(0, 1, 0);
        for (LivingEntity e : Ascended.enemies(sp, c, p.getFloat("swarm_reach", 1.8f))) {
            if (!hit.add(e.m_20148_())) continue;
            Ascended.hit(sp, e, p.getFloat("swarm_damage", 4));
            e.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), sp);
        }
    }

    // ---- Flaw: the cocoon ----

    private static void startSpin(ServerPlayer sp) {
        AspectTuning.Params p = flaw();
        long now = sp.m_284548_().m_46467_();
        long retry = MothKit.persisted(sp).m_128454_(RETRY);
        if (now < retry) {
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.cocoon_wait", (int) ((retry - now + 19) / 20));
            return;
        }
        // Spinning needs open sky overhead.
        if (!sp.m_284548_().m_45527_(BlockPos.m_274446_(sp.m_146892_()))) {
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.cocoon_sky");
            return;
        }
        Buffs.start(sp, SPIN, p.getInt("spin_ticks", 100));
        ANCHOR.put(sp.m_20148_(), sp.m_20182_());
        Spell.whisper(sp, "aspect.shadowslave.earthwarden.spinning");
    }

    private static void tickSpin(ServerPlayer sp) {
        Vec3 at = ANCHOR.get(sp.m_20148_());
        ServerLevel level = sp.m_284548_();
        // The spin breaks if she stops crouching, drifts from the anchor or loses open sky.
        if (at == null || !sp.m_6144_() || sp.m_20182_().m_82554_(at) > 0.6
            || !level.m_45527_(BlockPos.m_274446_(sp.m_146892_()))) {
            Buffs.end(sp, SPIN);
            ANCHOR.remove(sp.m_20148_());
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.spin_broken");
            return;
        }
        // Silk spiralling around her.
        double t = sp.f_19797_ * 0.5;
        for (int i = 0; i < 3; i++) {
            double ang = t + i * 2.1;
            level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_() + Math.cos(ang) * 0.7,
                sp.m_20186_() + (sp.f_19797_ % 40) / 20.0, sp.m_20189_() + Math.sin(ang) * 0.7, 1, 0, 0, 0, 0);
        }
        // The cocoon begins only on the spin's last remaining tick, so the full spin_ticks must
        // pass unbroken.
        if (Buffs.remaining(sp, SPIN) == 1) startCocoon(sp);
    }

    /**
     * Replaces the spin with the cocoon and re-anchors at the current position. That anchor must
     * still exist when the cocoon runs out, or no imago follows.
     */
    private static void startCocoon(ServerPlayer sp) {
        AspectTuning.Params p = flaw();
        Buffs.end(sp, SPIN);
        Buffs.start(sp, COCOON, p.getInt("cocoon_ticks", 1200));
        ANCHOR.put(sp.m_20148_(), sp.m_20182_());
        // Flight ends as the cocoon closes.
        land(sp);
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 2.0f, 0.5f);
        Spell.say(sp, "aspect.shadowslave.earthwarden.cocoon");
        // Tell the party where she hangs.
        for (ServerPlayer p2 : com.talnolix.party.Parties.online(sp)) {
            if (p2 == sp) continue;
            p2.m_213846_(Component.m_237110_("aspect.shadowslave.earthwarden.guard_me",
                sp.m_5446_(), sp.m_20183_().m_123341_(), sp.m_20183_().m_123342_(), sp.m_20183_().m_123343_())
                .m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * Pins the player while the cocoon or rebirth wrap is active. If the anchor is missing it is
     * rebuilt from the current position.
     */
    private static void tickWrapped(ServerPlayer sp) {
        Vec3 at = ANCHOR.get(sp.m_20148_());
        if (at == null) { at = sp.m_20182_(); ANCHOR.put(sp.m_20148_(), at); }
        // Frozen: pinned to the anchor, unable to move.
        if (sp.m_20182_().m_82557_(at) > 0.01) sp.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        sp.m_20256_(Vec3.f_82478_);
        sp.f_19789_ = 0;
        ServerLevel level = sp.m_284548_();
        // The wrap turns: a ring of silk and motes traveling around her.
        if (sp.f_19797_ % 3 == 0) {
            // The rebirth wrap uses a different dust colour from the cocoon.
            boolean reborn = Buffs.active(sp, REBORN);
            for (int i = 0; i < 6; i++) {
                double ang = sp.f_19797_ * 0.2 + i * Math.PI / 3;
                double y = (i % 3) * 0.7;
                level.m_8767_(reborn ? MothKit.PALE_GOLD : MothKit.WHITE_GOLD,
                    at.f_82479_ + Math.cos(ang) * 0.55, at.f_82480_ + 0.2 + y, at.f_82481_ + Math.sin(ang) * 0.55,
                    1, 0, 0, 0, 0);
            }
            level.m_8767_(ParticleTypes.f_123790_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 4, 0.3, 0.7, 0.3, 0);
        }
    }

    /**
     * Turns the larva into an imago: sets the flag, drops the larva knockback modifier and refills
     * stamina to 100.
     */
    private static void finishCocoon(ServerPlayer sp) {
        ANCHOR.remove(sp.m_20148_());
        CompoundTag t = MothKit.persisted(sp);
        t.m_128379_(IMAGO, true);
        unmodify(sp, Attributes.f_22278_, LARVA_ID);
        setStamina(sp, 100);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(MothKit.PALE_GOLD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 120, 1.2, 1.2, 1.2, 0.1);
        level.m_8767_(MothKit.TEAL, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 60, 1.2, 1.2, 1.2, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 2.0f, 1.4f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 1.2f);
        Spell.say(sp, "aspect.shadowslave.earthwarden.imago");
    }

    /** The twice-born turn. Returns true when the killing blow is turned into the rebirth wrap. */
    public static boolean tryRebirth(ServerPlayer sp, DamageSource source) {
        // Damage of the exempt tag is never turned aside.
        if (!is(sp) || source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (Buffs.active(sp, REBORN)) return !REBORN_SPLIT.contains(sp.m_20148_());
        CompoundTag t = MothKit.persisted(sp);
        long now = sp.m_284548_().m_46467_();
        // With the default cooldown, a rebirth at game time 1000 blocks the next one until game
        // time 169000.
        if (t.m_128441_(REBORN_AT) && now - t.m_128454_(REBORN_AT) < flaw().getInt("reborn_cooldown", (int) WEEK)) return false;
        t.m_128356_(REBORN_AT, now);
        AspectTuning.Params p = flaw();
        Buffs.end(sp, COCOON);
        Buffs.end(sp, SPIN);
        Buffs.start(sp, REBORN, p.getInt("reborn_ticks", 200));
        // Resets the absorbed-damage counter and split mark for this new wrap.
        REBORN_TAKEN.put(sp.m_20148_(), 0f);
        REBORN_SPLIT.remove(sp.m_20148_());
        // Anchor the wrap where the blow landed.
        ANCHOR.put(sp.m_20148_(), sp.m_20182_());
        // Leaves the player at 1 health, which `onTakeDamage` then shields until the hold limit is
        // reached.
        sp.m_21153_(1f);
        sp.m_20095_();
        land(sp);
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 2.0f, 0.4f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.6f, 1.4f);
        level.m_8767_(MothKit.PALE_GOLD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 80, 0.5, 0.8, 0.5, 0.05);
        Spell.say(sp, "aspect.shadowslave.earthwarden.twice_born");
        return true;
    }

    /**
     * Returns 0 if the player has never been reborn. Otherwise returns the absolute game time when
     * rebirth becomes available again.
     */
    public static long nextRebirth(ServerPlayer sp) {
        CompoundTag t = MothKit.persisted(sp);
        if (!t.m_128441_(REBORN_AT)) return 0;
        return t.m_128454_(REBORN_AT) + flaw().getInt("reborn_cooldown", (int) WEEK);
    }

    /**
     * A wrap that ran out unsplit restores full health and grants an effect. A split wrap only
     * clears its state.
     */
    private static void finishRebirth(ServerPlayer sp) {
        ANCHOR.remove(sp.m_20148_());
        REBORN_TAKEN.remove(sp.m_20148_());
        if (REBORN_SPLIT.remove(sp.m_20148_())) return; // a split wrap gives nothing back
        sp.m_21153_(sp.m_21233_());
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, flaw().getInt("reborn_resist_ticks", 100), 1));
        ServerLevel level = sp.m_284548_();
        level.m_8767_(MothKit.SUN, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 100, 0.8, 1, 0.8, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 2.0f, 1.6f);
        Spell.say(sp, "aspect.shadowslave.earthwarden.reborn");
    }

    @Override public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning t) {
        // Extra damage against ruiners.
        if (MothKit.ruiner(target)) amount *= t.flaw().getFloat("guardian_damage", 1.2f);
        return amount;
    }

    @Override public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // The swarm form ignores all but the exempt damage.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        // While the swarm is active, all damage outside the exempt tag is ignored.
        return Buffs.active(sp, SWARM);
    }

    @Override public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning t) {
        // Exempt damage skips every layer below, cocoon included.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        AspectTuning.Params p = t.flaw();
        if (Buffs.active(sp, REBORN)) {
            // Damage during the wrap accumulates instead of landing. With a hold limit of 20, hits
            // of 8, 8 and 5 give totals of 8 and 16 (absorbed) and then 21, which splits the wrap.
            float taken = REBORN_TAKEN.getOrDefault(sp.m_20148_(), 0f) + amount;
            REBORN_TAKEN.put(sp.m_20148_(), taken);
            float holds = mantle(sp) ? p.getFloat("reborn_holds_mantle", 25) : p.getFloat("reborn_holds", 20);
            // Adding to REBORN_SPLIT succeeds only once, so the split runs a single time. It
            // returns 1000 against the 1 health the wrap left.
            if (taken >= holds && REBORN_SPLIT.add(sp.m_20148_())) {
                Buffs.end(sp, REBORN);
                sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12639_, SoundSource.PLAYERS, 2.0f, 0.5f);
                Spell.whisper(sp, "aspect.shadowslave.earthwarden.split");
                return 1000f;
            }
            return 0f;
        }
        if (Buffs.active(sp, COCOON)) {
            // One hit of at least cocoon_break ends the cocoon, drops the anchor so no imago
            // follows, and sets the retry time.
            if (amount >= p.getFloat("cocoon_break", 10)) {
                Buffs.end(sp, COCOON);
                ANCHOR.remove(sp.m_20148_());
                MothKit.persisted(sp).m_128356_(RETRY, sp.m_284548_().m_46467_() + p.getInt("cocoon_retry", 2400));
                sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12639_, SoundSource.PLAYERS, 2.0f, 0.6f);
                Spell.whisper(sp, "aspect.shadowslave.earthwarden.cocoon_broken", p.getInt("cocoon_retry", 2400) / 20);
            }
            // The reduction still applies to the breaking hit: 12 damage at the default 0.8
            // becomes 2.4.
            amount *= 1 - p.getFloat("cocoon_reduction", 0.8f);
        }
        boolean imago = imago(sp);
        if (!imago && source.m_276093_(DamageTypes.f_268671_)) amount *= p.getFloat("larva_fall", 0.7f);
        boolean shell = mantle(sp);
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            float mult = p.getFloat("fire_taken", 2);
            // The mantle shrinks only the excess above 1: a multiplier of 2 with mantle_fire 0.5
            // becomes 1 + 1 × 0.5 = 1.5.
            if (shell) mult = 1 + (mult - 1) * p.getFloat("mantle_fire", 0.5f);
            amount *= mult;
        }
        // When the attacker's main-hand item has the given enchantment, a flat amount is added: 2
        // by default, or 2 × 0.5 = 1 with the mantle.
        if (source.m_7640_() instanceof LivingEntity attacker
            && EnchantmentHelper.m_44843_(Enchantments.f_44981_, attacker.m_21205_()) > 0) {
            float extra = p.getFloat("fire_aspect_extra", 2);
            amount += shell ? extra * p.getFloat("mantle_fire", 0.5f) : extra;
        }
        return amount;
    }

    @Override public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning t) {
        // No essence regeneration during the rebirth wrap.
        return Buffs.active(sp, REBORN) ? 0f : 1f;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
        AspectTuning.Params p = t.flaw();
        UUID id = sp.m_20148_();
        Set<String> was = WAS.computeIfAbsent(id, k -> new HashSet<>());

        // A cocoon that ran its full time still has its anchor, so it finishes into the imago. A
        // cocoon broken by a heavy hit has already dropped its anchor, so it ends with no change, as
        // does one ended by the rebirth wrap, which now holds the anchor.
        if (was.remove(COCOON) && !Buffs.active(sp, COCOON) && !Buffs.active(sp, REBORN) && ANCHOR.containsKey(id)) finishCocoon(sp);
        if (was.remove(REBORN) && !Buffs.active(sp, REBORN)) finishRebirth(sp);
        // Each finishing step fires once, on the first tick its buff is found gone after being
        // recorded active.
        if (was.remove(HYMN) && !Buffs.active(sp, HYMN)) endHymn(sp, t.fifth());
        if (was.remove(SWARM) && !Buffs.active(sp, SWARM)) {
            SWARM_HIT.remove(id);
            sp.m_284548_().m_8767_(ParticleTypes.f_123790_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 120, 0.4, 0.6, 0.4, 0.02);
        }
        if (was.remove(SHELL) && !Buffs.active(sp, SHELL)) {
            unmodify(sp, Attributes.f_22284_, SHELL_ARMOR_ID);
            unmodify(sp, Attributes.f_22278_, SHELL_KB_ID);
        }
        if (was.remove(STORM) && !Buffs.active(sp, STORM)) STORMS.remove(id);
        // Records what is active now. The checks above compare against this set on the next tick.
        for (String k : new String[] { COCOON, REBORN, HYMN, SWARM, SHELL, STORM })
            if (Buffs.active(sp, k)) was.add(k);
        // Drops the storm entry whenever the buff is inactive, including a buff ended outside this
        // class.
        if (!Buffs.active(sp, STORM)) STORMS.remove(id);

        // Halves the storm's cooldown once, with a floor of 1. For example, 300 ticks becomes 150.
        if (HALVE_STORM.remove(id)) data.setCooldown(2, Math.max(1, data.getCooldown(2) / 2));

        if (Buffs.active(sp, SPIN)) tickSpin(sp);
        if (cocooned(sp)) tickWrapped(sp);
        // Each buff reads its own ability tuning block: the storm uses tertiary (slot 2), the beam
        // fourth (slot 3), and the hymn fifth (slot 4).
        if (Buffs.active(sp, STORM)) tickStorm(sp, t.tertiary());
        if (Buffs.active(sp, BEAM)) tickBeam(sp, t.fourth());
        if (Buffs.active(sp, HYMN)) tickHymn(sp, t.fifth());
        if (Buffs.active(sp, SWARM)) tickSwarm(sp, p);
        if (Buffs.active(sp, SHELL) && sp.f_19797_ % 5 == 0)
            sp.m_284548_().m_8767_(MothKit.SUN, sp.m_20185_(), sp.m_20186_() + 1.1, sp.m_20189_(), 3, 0.3, 0.5, 0.3, 0);

        boolean imago = imago(sp);
        // The larva climbs while crouching against a climbable block.
        if (!imago && sp.m_6144_() && climbable(sp)) {
            Vec3 v = sp.m_20184_();
            sp.m_20334_(v.f_82479_, p.getFloat("climb_speed", 0.2f), v.f_82481_);
            sp.f_19789_ = 0;
            sp.f_19864_ = true;
        }

        // Stamina runs only for an imago that is neither wrapped nor swarming. Any other
        // non-swarming player is landed every tick.
        if (imago && !cocooned(sp) && !Buffs.active(sp, SWARM)) {
            float st = stamina(sp);
            // Only survival-like flight drains stamina.
            boolean flying = sp.m_150110_().f_35935_ && MothKit.survivalLike(sp);
            if (flying) {
                // At the defaults, drain is 100/400 = 0.25 per tick, so a full bar lasts 400
                // ticks. The prism divides drain by 1.25, giving 0.2 per tick and 500 ticks.
                float drain = 100f / p.getFloat("flight_ticks", 400);
                if (prismwing(sp)) drain /= p.getFloat("prism_stamina", 1.25f); // the prism flies longer
                st -= drain;
                if (sp.f_19797_ % 2 == 0) {
                    DustParticleOptions dust = prismwing(sp)
                        ? MothKit.rainbow(sp.m_9236_().m_46467_(), 1) : MothKit.PALE_GOLD;
                    sp.m_284548_().m_8767_(dust, sp.m_20185_(), sp.m_20186_() + 1.1, sp.m_20189_(), 2, 0.6, 0.3, 0.6, 0);
                }
                // Scale dust falls while she flies.
                scaleDust(sp, p);
            } else if (sp.m_20096_() || sp.m_20069_()) {
                // Refills only on the ground or in water: 100/200 = 0.5 per tick, so 200 ticks
                // from empty to full.
                st += 100f / p.getFloat("refill_ticks", 200);
            }
            setStamina(sp, st);
            // Out of breath: the wings close.
            if (stamina(sp) <= 0) land(sp);
            else if (!MothKit.grounded(sp) && stamina(sp) >= (MothKit.persisted(sp).m_128471_(FLIGHT) ? 0 : p.getFloat("takeoff_stamina", 20)))
                MothKit.grantFlight(sp, FLIGHT);
        } else if (!Buffs.active(sp, SWARM)) {
            land(sp);
        }

        // Her flame draws her: wings toward the light in the dark.
        Vec3 light = FLAME.get(id);
        // Every 5 ticks, an imago more than 1.5 blocks (2.25 squared) from the flame is pushed
        // toward it at `pull`. The vertical part of the push is halved.
        if (light != null && imago && !cocooned(sp) && sp.f_19797_ % 5 == 0) {
            Vec3 to = light.m_82546_(sp.m_20182_());
            if (to.m_82556_() > 2.25) {
                Vec3 push = to.m_82541_().m_82490_(p.getFloat("pull", 0.08f));
                sp.m_20256_(sp.m_20184_().m_82520_(push.f_82479_, push.f_82480_ * 0.5, push.f_82481_));
                sp.f_19864_ = true;
            }
        }

        // Catching fire burns her longer.
        if (sp.m_6060_()) {
            // Adds burn_longer ticks only on the first burning tick, then waits until the fire
            // goes out before it can apply again.
            if (BURNING.add(id)) sp.m_7311_(sp.m_20094_() + p.getInt("burn_longer", 40));
        } else BURNING.remove(id);
    }

    /** Drops scale dust at a fixed tick interval while she flies. */
    private static void scaleDust(ServerPlayer sp, AspectTuning.Params p) {
        // Drops dust only on ticks whose count is a multiple of dust_every, and only while flying.
        if (sp.f_19797_ % p.getInt("dust_every", 200) != 0) return;
        dustBelow(sp, sp, p.getFloat("dust_radius", 4), p.getInt("dust_ticks", 100));
    }

    /** Marks living allies of the owner below the source with scale dust for the given ticks. */
    public static void dustBelow(ServerPlayer owner, Entity from, float radius, int ticks) {
        // The box is widened by radius and 16 vertically, then shifted 8 down, so it reaches 24
        // below the source and 8 above it. The filter then keeps only living allies at or below
        // the source, and stores an absolute expiry time on each.
        ServerLevel level = (ServerLevel) from.m_9236_();
        long until = level.m_46467_() + ticks;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, from.m_20191_()
                .m_82377_(radius, 16, radius).m_82386_(0, -8, 0),
                other -> other != from && other.m_6084_() && other.m_20186_() <= from.m_20186_()
                    && MothKit.ally(owner, other))) {
            e.getPersistentData().m_128356_(DUST, until);
        }
        level.m_8767_(MothKit.PALE_GOLD, from.m_20185_(), from.m_20186_(), from.m_20189_(), 40, radius * 0.5, 2, radius * 0.5, 0);
        level.m_8767_(ParticleTypes.f_175832_, from.m_20185_(), from.m_20186_(), from.m_20189_(), 20, radius * 0.5, 0.5, radius * 0.5, 0);
    }

    private static boolean climbable(ServerPlayer sp) {
        // Checks the block in the facing direction at foot height and at head height against three
        // block tags.
        ServerLevel level = sp.m_284548_();
        Direction d = sp.m_6350_();
        BlockPos feet = sp.m_20183_();
        for (BlockPos p : new BlockPos[] { feet.m_121945_(d), feet.m_7494_().m_121945_(d) }) {
            BlockState s = level.m_8055_(p);
            if (!s.m_204336_(BlockTags.f_13035_) && !s.m_204336_(BlockTags.f_13106_) && !s.m_204336_(BlockTags.f_13089_)) continue;
            // She must be pressed close to the face of the block she looks at.
            double gap = switch (d) {
                case NORTH -> sp.m_20189_() - feet.m_123343_();
                case SOUTH -> feet.m_123343_() + 1 - sp.m_20189_();
                case WEST -> sp.m_20185_() - feet.m_123341_();
                default -> feet.m_123341_() + 1 - sp.m_20185_();
            };
            if (gap < 0.45) return true;
        }
        return false;
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning t) {
        AspectTuning.Params p = t.flaw();
        CompoundTag tag = MothKit.persisted(sp);
        int got = tag.m_128451_(GRANTED);

        // Each bit is set once and stored, so the awakening line and each memory grant happen a
        // single time per player.
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.earthwarden.awaken");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5f, 0.8f);
            got |= 4;
        }
        // Sets the bit when the grant succeeds or the memory is already owned; otherwise the grant
        // is retried next second.
        if ((got & 1) == 0 && (Memories.grant(sp, BELL, true) || data.ownedMemory(BELL) != null)) got |= 1;
        if ((got & 2) == 0 && (Memories.grant(sp, MANTLE, true) || data.ownedMemory(MANTLE) != null)) got |= 2;
        tag.m_128405_(GRANTED, got);

        // Falling below Ascended loses the imago.
        if (tag.m_128471_(IMAGO) && !data.getRank().atLeast(Rank.ASCENDED)) tag.m_128473_(IMAGO);

        boolean imago = imago(sp);
        // Tell an Ascended larva, once, that she can spin.
        if (data.getRank().atLeast(Rank.ASCENDED) && !imago && (got & 8) == 0) {
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.ready_to_spin");
            tag.m_128405_(GRANTED, got | 8);
        }
        // The larva's knockback modifier is reapplied every second under its fixed id, so it never
        // stacks. It is removed once she is an imago.
        if (!imago) modifier(sp.m_21051_(Attributes.f_22278_), LARVA_ID, p.getFloat("larva_knockback", 0.2f));
        else unmodify(sp, Attributes.f_22278_, LARVA_ID);

        // Essence while in the Overworld.
        if (sp.m_9236_().m_46472_() == Level.f_46428_) Abilities.giveEssence(sp, data, p.getFloat("overworld_essence", 1));

        // While the bell is out it pays essence, sheds shoulder motes and may chime.
        if (bellOut(sp, data)) {
            Abilities.giveEssence(sp, data, p.getFloat("bell_essence", 1));
            Vec3[] sh = shoulders(sp);
            for (Vec3 vec : sh) sp.m_284548_().m_8767_(ParticleTypes.f_123810_, vec.f_82479_, vec.f_82480_, vec.f_82481_, 1, 0.02, 0.02, 0.02, 0);
            chime(sp, p);
        }

        // Divine: a short position history, kept for the shell's rewind.
        if (data.getRank().atLeast(Rank.DIVINE)) {
            // Appends one snapshot per call and trims the front down to rewind_seconds entries. At
            // 10, the rewind reaches about ten calls back.
            ArrayDeque<Snapshot> h = HISTORY.computeIfAbsent(sp.m_20148_(), k -> new ArrayDeque<>());
            h.addLast(new Snapshot(sp.m_9236_().m_46472_(), sp.m_20182_(), sp.m_21223_()));
            while (h.size() > p.getInt("rewind_seconds", 10)) h.removeFirst();
        }

        // Recomputes the flame only when the tick count lands in the first half of each 40-tick
        // cycle. Otherwise the previous FLAME entry stays.
        if (sp.f_19797_ % 40 < 20) findFlame(sp, p);
    }

    /** Rings the bell when a valid enemy player or a nightmare creature is near, no more often than the set interval. */
    private static void chime(ServerPlayer sp, AspectTuning.Params p) {
        CompoundTag tag = sp.getPersistentData();
        long now = sp.m_284548_().m_46467_();
        if (now < tag.m_128454_("shadowslave_bell_next")) return;
        float r = p.getFloat("bell_radius", 32);
        boolean near = false;
        for (LivingEntity e : sp.m_284548_().m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(r),
                x -> x != sp && x.m_6084_())) {
            if (e instanceof ServerPlayer p2) {
                if (Allies.isValidTarget(sp, p2)) near = true;
            } else if (e.m_19880_().contains("shadowslave.nightmare_mob")
                || e.m_19880_().contains("shadowslave.nightmare_boss")
                || e.m_19880_().contains("shadowslave.night_creature") || e instanceof WorldBossEntity
                || e instanceof GateMob) {
                near = true;
            }
            if (near) break;
        }
        if (!near) return;
        tag.m_128356_("shadowslave_bell_next", now + p.getInt("bell_every", 200));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 0.8f, 1.8f);
        Spell.whisper(sp, "aspect.shadowslave.earthwarden.bell_chime");
    }

    /** The nearest thing bright enough to be a flame, recomputed on a cadence. */
    private static void findFlame(ServerPlayer sp, AspectTuning.Params p) {
        FLAME.remove(sp.m_20148_());
        if (!imago(sp) || !MothKit.darkTime(sp)) return;
        ServerLevel level = sp.m_284548_();
        int r = p.getInt("flame_radius", 10);
        int min = p.getInt("flame_light", 13);
        BlockPos c = sp.m_20183_();
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The nearest loaded block, other than one excluded kind, that emits at least the threshold light.
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            m.m_122178_(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
            if (!level.m_46749_(m)) continue;
            BlockState s = level.m_8055_(m);
            if (s.m_60795_() || s.m_60713_(Blocks.f_152480_)) continue;
            int emitted = s.getLightEmission(level, m);
            if (emitted < min) continue;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) { bestD = d; best = Vec3.m_82512_(m); }
        }
        // A nearby Radiant Queen counts as a flame too.
        for (ServerPlayer p2 : level.m_6907_()) {
            // A Radiant Queen within r blocks is compared by squared distance, the same measure
            // used for blocks, and counts as a flame one block above her feet.
            if (p2 == sp || p2.m_20270_(sp) > r || !RadiantQueen.is(p2)) continue;
            double d = p2.m_20280_(sp);
            if (d < bestD) { bestD = d; best = p2.m_20182_().m_82520_(0, 1, 0); }
        }
        if (best != null) FLAME.put(sp.m_20148_(), best);
    }

    /** Points just off each shoulder, bobbing gently in opposite directions. */
    static Vec3[] shoulders(ServerPlayer sp) {
        double yaw = Math.toRadians(sp.m_146908_());
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 base = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.85, 0);
        double bob = Math.sin(sp.f_19797_ * 0.15) * 0.05;
        return new Vec3[] { base.m_82549_(right.m_82490_(0.55)).m_82520_(0, bob, 0),
            base.m_82549_(right.m_82490_(-0.55)).m_82520_(0, -bob, 0) };
    }

    static void land(ServerPlayer sp) {
        MothKit.land(sp, FLIGHT);
    }

    /** Whether a flame is currently drawing her. */
    public static boolean pulled(ServerPlayer sp) {
        return FLAME.containsKey(sp.m_20148_());
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        land(sp);
        if (Buffs.active(sp, COCOON)) MothKit.persisted(sp).m_128356_(RETRY, sp.m_284548_().m_46467_() + 0);
        for (String k : new String[] { SPIN, COCOON, REBORN, STORM, BEAM, HYMN, SWARM, SHELL }) Buffs.end(sp, k);
        STORMS.remove(id); ANCHOR.remove(id); REBORN_TAKEN.remove(id); REBORN_SPLIT.remove(id);
        WAS.remove(id); HYMN_FAILED.remove(id); HISTORY.remove(id); FLAME.remove(id); SWARM_HIT.remove(id);
        BURNING.remove(id); HALVE_STORM.remove(id);
        unmodify(sp, Attributes.f_22278_, LARVA_ID);
        unmodify(sp, Attributes.f_22284_, SHELL_ARMOR_ID);
        unmodify(sp, Attributes.f_22278_, SHELL_KB_ID);
    }

    public static void resetTimers(ServerPlayer sp) {
        // Removing the three time keys makes rebirth, spin retry and tidewing available at once.
        MothKit.persisted(sp).m_128473_(REBORN_AT);
        MothKit.persisted(sp).m_128473_(RETRY);
        MothKit.persisted(sp).m_128473_(SWARM_READY);
    }

    /**
     * Sets or clears only the flag. `imago()` still requires rank ASCENDED, and `tickSecond`
     * clears the flag below that rank.
     */
    public static void setImago(ServerPlayer sp, boolean on) {
        if (on) MothKit.persisted(sp).m_128379_(IMAGO, true);
        else MothKit.persisted(sp).m_128473_(IMAGO);
    }

    /**
     * True after the current wrap has split, until `finishRebirth` or logout clears it.
     */
    static boolean splitting(ServerPlayer sp) {
        return REBORN_SPLIT.contains(sp.m_20148_());
    }
}
