/*
 * Runs an aspect with abilities on slots 0 to 4 (gravity beams, wing flight, a bite that holds and
 * throws, a lightning crown or, when sneaking, a called storm, and a mass call of hostile mobs)
 * plus a discord meter that punishes their use. use() dispatches a slot and, on success, adds
 * discord. tick() advances whichever timed buffs are active each game tick, and tickSecond()
 * handles once-only grants, regeneration, discord cooling, bickering and the superstorm. Reaching
 * MAX_DISCORD starts a timed fight that blocks abilities and wrenches the player; its end is
 * detected by FIGHTING still holding an entry after the FIGHT buff lapses. Transient per-player
 * state lives in static maps keyed by UUID and is cleared in onLogout, while discord, flight
 * ownership, regrowth time and grant bits live in the player's persisted NBT sub-tag.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Transformations;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Memories;
import com.talnolix.registry.ModSounds;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

public class MonsterZero implements AspectBehavior {

    /** The scale memory granted with this aspect. */
    public static final ResourceLocation SCALE = TalnoLix.id("frozen_scale");

    /**
     * Bit flags in one int: 1 once the scale memory is granted or owned, 4 once the awakening line
     * was said, 8 once the superstorm was announced.
     */
    private static final String GRANTED = "shadowslave_monster_zero";
    /**
     * Discord is stored as a float in the persisted tag and clamped to 0..MAX_DISCORD by
     * setDiscord; a missing key reads as 0.
     */
    private static final String DISCORD = "shadowslave_monster_zero_discord";
    /**
     * Game time of the last emergency regrowth; the regrowth cooldown is measured from it, and it
     * reads as 0 when absent.
     */
    private static final String REGROWN = "shadowslave_monster_zero_regrown";
    /**
     * Set only when the wings granted flight in survival or adventure; land() checks it and clears
     * it.
     */
    private static final String FLIGHT = "shadowslave_monster_zero_flight";

    /**
     * Buff names passed to Buffs; while each buff is active, tick() runs the matching tick method,
     * except CALL, which is only started and ended here.
     */
    static final String BEAMS = "monster_zero_beams";
    static final String WINGS = "monster_zero_wings";
    private static final String BITE = "monster_zero_bite";
    static final String CROWN = "monster_zero_crown";
    private static final String CALL = "monster_zero_call";
    static final String FIGHT = "monster_zero_fight";

    /** Discord ceiling; reaching it starts the fight. */
    public static final float MAX_DISCORD = 100f;

    /** Beam gold, the spark laid over it, and blood. */
    static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1f, 0.78f, 0.22f), 1.4f);
    private static final DustParticleOptions SPARK = new DustParticleOptions(new Vector3f(1f, 0.95f, 0.6f), 0.8f);
    private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.7f, 0.1f, 0.05f), 1.0f);

    /** The last ability slot used, so a repeat is detectable. */
    private static final Map<UUID, Integer> LAST = new HashMap<>();
    /** The three beams' locked targets, by entity UUID. {@code null} where there is none. */
    private static final Map<UUID, UUID[]> LOCKS = new HashMap<>();
    /** The entity currently held by the bite. */
    private static final Map<UUID, LivingEntity> HELD = new HashMap<>();
    /** Game time of the last damage taken; regeneration waits for quiet. */
    private static final Map<UUID, Long> HURT_AT = new HashMap<>();
    /** Players whose fight is running, so its end can be detected. */
    private static final Map<UUID, Boolean> FIGHTING = new HashMap<>();

    /**
     * True when the player's soul data exists and its aspect is MONSTER_ZERO; absent data gives
     * false.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp)
                .map(d -> Aspects.MONSTER_ZERO.equals(d.getAspect())).orElse(false);
    }

    /**
     * The scale counts whether held or worn as a curio; by default it halves the fight and speeds
     * calming by 1.5.
     */
    private static boolean scale(ServerPlayer sp) {
        return Memories.isHeld(sp, SCALE) || Memories.isWornCurio(sp, SCALE);
    }

    /**
     * The fight is the FIGHT buff itself; FIGHTING is only a marker that lets tick() notice when
     * this turns false.
     */
    static boolean fighting(ServerPlayer sp) {
        return Buffs.active(sp, FIGHT);
    }

    /**
     * Returns whether the ability fired, and adds discord only then. The repeat multiplier is
     * applied before the storm override, so a sneaking slot-3 use always costs storm_call_discord
     * however often it repeats. With defaults, two beam uses in a row cost 15 and then 30.
     */
    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // ─── No abilities during the fight ─────────────────────────────────
        if (fighting(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.fight_bound");
            return false;
        }
        // Slot 3 splits on sneaking, as the storm-call section describes; any slot outside 0..4
        // does nothing and adds no discord.
        boolean done = switch (slot) {
            case 0 -> beams(sp, a);
            case 1 -> wings(sp, a);
            case 2 -> bite(sp, a);
            case 3 -> sp.m_6144_() ? callStorm(sp, a) : crown(sp, a);
            case 4 -> call(sp, a);
            default -> false;
        };
        if (done) {
            // put returns the previous slot, so the check below compares against the ability used
            // before this one; failed uses never reach here and leave the record untouched.
            Integer last = LAST.put(sp.m_20148_(), slot);
            float amount = a.getFloat("discord", 15f);
            // Repeating the same ability costs more.
            if (last != null && last == slot) {
                amount *= flaw().getFloat("repeat", 2f);
            }
            // Calling a storm has its own cost.
            if (slot == 3 && sp.m_6144_()) {
                amount = a.getFloat("storm_call_discord", 50f);
            }
            // addDiscord may start the fight at once if this pushes discord to MAX_DISCORD, after
            // the ability has already taken effect.
            addDiscord(sp, amount);
        }
        return done;
    }

    // ─── 1 · Gravity beams ───────────────────────────────────────────────────

    private boolean beams(ServerPlayer sp, AspectTuning.Ability a) {
        // Cannot be recast while beams are charging or firing; one buff spans both phases, 12 + 40
        // = 52 ticks with defaults.
        if (Buffs.active(sp, BEAMS)) {
            return false;
        }
        int charge = a.getInt("charge_ticks", 12);
        Buffs.start(sp, BEAMS, charge + a.getInt("beam_ticks", 40));
        // Old locks are dropped so tickBeams cannot aim at stale targets before the first firing
        // tick picks new ones.
        LOCKS.remove(sp.m_20148_());
        // Slowed while charging and firing.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                charge + a.getInt("beam_ticks", 40), 1, false, false, false));
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), ModSounds.GRAVITY_CHARGE.get(),
                SoundSource.PLAYERS, 2f, 1f);
        level.m_8767_(GOLD, sp.m_20185_(), sp.m_20186_() + 1.8, sp.m_20189_(), 30, 0.6, 0.3, 0.6, 0);
        return true;
    }

    /**
     * Called every tick while BEAMS is active. Remaining time above beam_ticks is the charge: with
     * defaults, remaining 52 down to 41 only sparks at the mouths, and from 40 down the beams
     * fire.
     */
    private static void tickBeams(ServerPlayer sp, AspectTuning.Ability a) {
        int left = Buffs.remaining(sp, BEAMS);
        int beamTicks = a.getInt("beam_ticks", 40);
        ServerLevel level = sp.m_284548_();
        Vec3[] mouths = mouths(sp);

        // ─── The charge ────────────────────────────────────────────────────
        if (left > beamTicks) {
            for (Vec3 m : mouths) {
                level.m_8767_(ParticleTypes.f_175830_, m.f_82479_, m.f_82480_, m.f_82481_, 2, 0.15, 0.15, 0.15, 0.05);
            }
            return;
        }

        float range = a.getFloat("range", 32f);
        // First firing tick: play the sound and lock targets.
        if (left == beamTicks) {
            level.m_5594_(null, sp.m_20183_(), ModSounds.GRAVITY_FIRE.get(),
                    SoundSource.PLAYERS, 2f, 1f);
            // Targets are locked only on the tick where remaining equals beam_ticks; without that
            // tick, getOrDefault below yields an all-null array and the side beams fan out.
            LOCKS.put(sp.m_20148_(), pickTargets(sp, range, a.getFloat("lock_cone", 0.5f)));
        }

        UUID[] locks = LOCKS.getOrDefault(sp.m_20148_(), new UUID[3]);
        // Damage lands only on remaining values divisible by pulse, e.g. 40, 35, 30 with pulse 5;
        // on other ticks gravityBeam gets damage 0 and only draws.
        boolean pulse = (left % a.getInt("pulse", 5)) == 0;
        boolean draw = (sp.f_19797_ % 2) == 0;   // the beams, drawn half the ticks
        Vec3 look = sp.m_20154_();
        Vec3 right = rightOf(sp);

        // Beam 0 always follows the look; beams 1 and 2 use their lock while lockedTarget still
        // accepts it this tick, otherwise they fan 0.18 to either side.
        for (int i = 0; i < 3; i++) {
            Vec3 dir = look;
            LivingEntity t = i == 0 ? null : lockedTarget(sp, locks[i], range);
            if (t != null) {
                // Aimed at the middle of the body.
                dir = t.m_20182_().m_82520_(0, t.m_20206_() / 2f, 0).m_82546_(mouths[i]).m_82541_();
            } else if (i > 0) {
                // Without a lock, the side beams fan out slightly.
                dir = look.m_82549_(right.m_82490_(i == 1 ? -0.18 : 0.18)).m_82541_();
            }
            gravityBeam(sp, mouths[i], dir, range, a.getFloat("width", 0.9f),
                    pulse ? a.getFloat("damage", 3f) : 0f,
                    draw, a.getFloat("push", 0.35f), a.getFloat("lift", 0.15f));
        }
        if (left % 10 == 0) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_,
                    SoundSource.PLAYERS, 0.4f, 1.8f);
        }
    }

    /** Locks the two nearest visible enemies in the cone onto the side beams, by side. */
    private static UUID[] pickTargets(ServerPlayer sp, float range, float cone) {
        // Index 0 stays null because the centre beam never locks.
        UUID[] out = new UUID[3];
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        Vec3 right = rightOf(sp);

        List<LivingEntity> seen = new ArrayList<>();
        for (LivingEntity e : Ascended.enemies(sp, eye, range)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(eye);
            // Skips entities at the eye itself and those whose direction has a dot with the look
            // below cone; the default 0.5 admits up to 60° off the look.
            if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < cone) {
                continue;
            }
            if (!sp.m_142582_(e)) {
                continue;
            }
            seen.add(e);
        }
        // Nearest first, by squared distance to the player.
        seen.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));
        // With a single target, both side beams lock onto it.
        LivingEntity first = seen.size() > 0 ? seen.get(0) : null;
        LivingEntity second = seen.size() > 1 ? seen.get(1) : first;
        if (first == null) {
            return out;
        }
        // The nearest target takes the side beam on its own side and the second nearest takes the
        // other. Example: the nearest is to the right, so it goes to index 2, the mouth at +right,
        // and the runner-up to index 1.
        boolean firstIsRight = first.m_20182_().m_82546_(eye).m_82526_(right) > 0;
        out[1] = (firstIsRight ? second : first).m_20148_();   // the -side beam
        out[2] = (firstIsRight ? first : second).m_20148_();   // the +side beam
        return out;
    }

    /**
     * Re-checked each tick: the id must resolve in the player's level to a living, alive entity
     * within range (compared squared) and in line of sight; otherwise null makes the beam fan out.
     */
    private static LivingEntity lockedTarget(ServerPlayer sp, UUID id, float range) {
        if (id == null) {
            return null;
        }
        if (!(sp.m_284548_().m_8791_(id) instanceof LivingEntity e) || !e.m_6084_()) {
            return null;
        }
        if (e.m_20280_(sp) > range * range || !sp.m_142582_(e)) {
            return null;
        }
        return e;
    }

    /**
     * One beam: clipped at the first solid block, damaging and pushing enemies
     * close to the segment.
     */
    static void gravityBeam(ServerPlayer sp, Vec3 from, Vec3 dir, float range, float width,
                            float damage, boolean draw, float push, float lift) {
        ServerLevel level = sp.m_284548_();
        // The far point lies range blocks along dir; the clip stops at the first block collider,
        // ignoring fluids, and end is where it hit, or the far point when nothing was hit.
        Vec3 to = from.m_82549_(dir.m_82541_().m_82490_(range));
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        Vec3 end = hit.m_82450_();
        if (draw) {
            zigzag(level, sp, from, end);
        }
        if (damage <= 0) {
            return;
        }
        Vec3 seg = end.m_82546_(from);
        double len = seg.m_82553_();
        if (len < 0.01) {
            return;
        }
        Vec3 unit = seg.m_82490_(1.0 / len);

        // Enemies are gathered around the segment's midpoint with radius half its length plus 3,
        // then filtered exactly by their distance to the closest point on the segment.
        for (LivingEntity e : Ascended.enemies(sp, from.m_82549_(seg.m_82490_(0.5)), len / 2.0 + 3)) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0);
            // t projects the body centre onto the beam, clamped to 0..len so targets behind the
            // mouth or past the wall measure to the nearest end.
            double t = Math.max(0, Math.min(len, c.m_82546_(from).m_82526_(unit)));
            // Hit radius grows with the target's size.
            double reach = width + e.m_20205_() / 2f + e.m_20206_() / 4f;
            // Example: width 0.9 and a body 0.6 wide and 1.95 tall give reach 0.9 + 0.3 + 0.4875 =
            // 1.6875, so the centre must lie within that of the beam.
            if (c.m_82557_(from.m_82549_(unit.m_82490_(t))) > reach * reach) {
                continue;
            }
            Ascended.hit(sp, e, damage);
            // Pushed along the beam, with a little lift.
            fling(e, unit.m_82490_(push).m_82520_(0, lift, 0));
            level.m_8767_(ParticleTypes.f_175830_, c.f_82479_, c.f_82480_, c.f_82481_, 6, 0.3, 0.3, 0.3, 0.1);
        }
    }

    /** Draws the beam as a jagged line of gold dust with sparks. */
    private static void zigzag(ServerLevel level, ServerPlayer sp, Vec3 from, Vec3 end) {
        Vec3 seg = end.m_82546_(from);
        // One kink per 2.5 blocks, at least 2; a 32-block beam gets 12 segments.
        int kinks = Math.max(2, (int) (seg.m_82553_() / 2.5));
        Vec3 prev = from;
        for (int k = 1; k <= kinks; k++) {
            Vec3 p = from.m_82549_(seg.m_82490_(k / (double) kinks));
            // Inner points are jittered by up to 0.35 on each axis; the last point stays exact so
            // the drawn beam ends where the clip hit.
            if (k < kinks) {
                p = p.m_82520_((sp.m_217043_().m_188500_() - 0.5) * 0.7,
                        (sp.m_217043_().m_188500_() - 0.5) * 0.7,
                        (sp.m_217043_().m_188500_() - 0.5) * 0.7);
            }
            Ascended.line(level, prev, p, GOLD);
            Ascended.line(level, prev, p, SPARK);
            if (k % 2 == 0) {
                level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0.05);
            }
            prev = p;
        }
        level.m_8767_(ParticleTypes.f_175830_, end.f_82479_, end.f_82480_, end.f_82481_, 6, 0.2, 0.2, 0.2, 0.2);
        level.m_8767_(ParticleTypes.f_123813_, end.f_82479_, end.f_82480_, end.f_82481_, 1, 0, 0, 0, 0);
    }

    // ─── 2 · Wing propulsion ────────────────────────────────────────────────

    private boolean wings(ServerPlayer sp, AspectTuning.Ability a) {
        // No recast while the wings last; the buff runs duration ticks, 160 by default.
        if (Buffs.active(sp, WINGS)) {
            return false;
        }
        Buffs.start(sp, WINGS, a.getInt("duration", 160));
        // Flight is granted only in survival or adventure, and the changed abilities are sent to
        // the client afterwards.
        if (survivalLike(sp)) {
            Abilities ab = sp.m_150110_();
            ab.f_35936_ = true;
            ab.f_35935_ = true;
            ab.m_35943_(a.getFloat("fly_speed", 0.07f));
            sp.m_6885_();
            // Remembered so that land() only revokes flight the wings granted.
            persisted(sp).m_128379_(FLIGHT, true);
        }
        // Launch upward.
        sp.m_20256_(sp.m_20184_().m_82520_(0, a.getFloat("launch", 1.1f), 0));
        sp.f_19864_ = true;
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 2f, 0.6f);
        level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 0.2, sp.m_20189_(),
                40, 1.5, 0.2, 1.5, 0.1);
        return true;
    }

    /**
     * Called every tick while WINGS is active, but gusts only on remaining values divisible by
     * gust_interval, every 20 ticks by default.
     */
    private static void tickWings(ServerPlayer sp, AspectTuning.Ability a) {
        int left = Buffs.remaining(sp, WINGS);
        if (left % a.getInt("gust_interval", 20) != 0) {
            return;
        }
        ServerLevel level = sp.m_284548_();
        float radius = a.getFloat("gust_radius", 7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 1.5f, 0.7f);
        Ascended.ring(level, sp.m_20182_().m_82520_(0, -1, 0), radius * 0.6,
                ParticleTypes.f_123796_, 24);
        // The search centre sits half the radius below the player, so the gust reaches enemies
        // underneath while flying.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_().m_82520_(0, -radius / 2f, 0), radius)) {
            Vec3 away = e.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1);
            // An enemy straight above or below has no horizontal offset, so it is pushed along +x
            // instead of normalizing a zero vector.
            if (away.m_82556_() < 0.01) {
                away = new Vec3(1, 0, 0);
            }
            Ascended.hit(sp, e, a.getFloat("gust_damage", 2f));
            fling(e, away.m_82541_().m_82490_(a.getFloat("gust_push", 1f)).m_82520_(0, 0.2, 0));
        }
    }

    /**
     * Creative and spectator are excluded, so their own flight is never granted or taken here.
     */
    private static boolean survivalLike(ServerPlayer sp) {
        GameType g = sp.f_8941_.m_9290_();
        return g == GameType.SURVIVAL || g == GameType.ADVENTURE;
    }

    /** Flight belonged to the wings and to nothing else — so taking it back is safe. */
    static void land(ServerPlayer sp) {
        // tick() calls this on every tick the wings are not active, so it does nothing unless
        // FLIGHT is set.
        CompoundTag tag = persisted(sp);
        if (!tag.m_128471_(FLIGHT)) {
            return;
        }
        // The flag is cleared before the mode check, so after a switch out of survival or
        // adventure mid-flight, flight is not revoked later.
        tag.m_128473_(FLIGHT);
        if (!survivalLike(sp)) {
            return;
        }
        Abilities ab = sp.m_150110_();
        ab.f_35936_ = false;
        ab.f_35935_ = false;
        // Fly speed is written back as 0.05, whatever it was before the wings.
        ab.m_35943_(0.05f);
        sp.m_6885_();
        // Softens the way down.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false, true));
    }

    // ─── 3 · Bite and fling ─────────────────────────────────────────────────

    private boolean bite(ServerPlayer sp, AspectTuning.Ability a) {
        // One held target per player at a time; endBite empties HELD again.
        if (HELD.containsKey(sp.m_20148_())) {
            return false;
        }
        // inFront returns the most centred visible enemy within reach, not the nearest.
        LivingEntity target = inFront(sp, a.getFloat("reach", 8f));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.no_bite");
            return false;
        }
        // When the BITE buff runs out while HELD still has the target, tick() calls endBite with a
        // throw.
        HELD.put(sp.m_20148_(), target);
        Buffs.start(sp, BITE, a.getInt("hold_ticks", 60));
        // Big targets are bitten but not dragged.
        if (!big(target)) {
            hold(sp, target);
        }
        // Beneficial effects are taken off the target and added to the player.
        if (a.getFloat("steal", 1f) > 0) {
            // Iterates a copy because effects are removed from the target inside the loop; each
            // beneficial one is copied onto the player, then removed.
            for (MobEffectInstance fx : new ArrayList<>(target.m_21220_())) {
                if (!fx.m_19544_().m_19486_()) {
                    continue;
                }
                sp.m_7292_(new MobEffectInstance(fx));
                target.m_21195_(fx.m_19544_());
            }
        }
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11865_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), ModSounds.ZERO_CALL.get(),
                SoundSource.PLAYERS, 0.8f, 1.4f);
        return true;
    }

    /**
     * Runs each tick while BITE is active. A target that died, left the player's level or drifted
     * past 6 blocks (36 squared) is released without a throw.
     */
    private static void tickBite(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity t = HELD.get(sp.m_20148_());
        if (t == null) {
            return;
        }
        if (!t.m_6084_() || t.m_9236_() != sp.m_9236_() || t.m_20280_(sp) > 36) {
            endBite(sp, a, false);
            return;
        }
        if (!big(t)) {
            hold(sp, t);
        }
        int left = Buffs.remaining(sp, BITE);
        // Bites on remaining values divisible by interval, every 10 ticks by default.
        if (left % a.getInt("interval", 10) != 0) {
            return;
        }
        float dmg = a.getFloat("bite_damage", 2f);
        float before = t.m_21223_();
        Ascended.hit(sp, t, dmg);
        // Heals by the health actually lost, not the nominal damage: 2 damage on a target at 1
        // health loses 1 and heals 0.5 at ratio 0.5.
        float dealt = Math.max(0, before - t.m_21223_());
        sp.m_5634_(dealt * a.getFloat("heal_ratio", 0.5f));
        Vec3 c = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(BLOOD, c.f_82479_, c.f_82480_, c.f_82481_, 10, 0.3, 0.3, 0.3, 0);
        // Gold line from the target back to the player.
        Ascended.line(level, c, sp.m_20182_().m_82520_(0, 1.2, 0), GOLD);
        level.m_5594_(null, t.m_20183_(), SoundEvents.f_12313_,
                SoundSource.PLAYERS, 1f, 0.7f);
    }

    /**
     * Always clears HELD and the BITE buff; the throw happens only when asked for and the target
     * is alive and not big.
     */
    private static void endBite(ServerPlayer sp, AspectTuning.Ability a, boolean throwIt) {
        LivingEntity t = HELD.remove(sp.m_20148_());
        Buffs.end(sp, BITE);
        if (t == null || !throwIt || !t.m_6084_() || big(t)) {
            return;
        }
        // Thrown along the horizontal look direction.
        Vec3 look = sp.m_20154_();
        // The horizontal look is scaled to throw, 1.6 by default, plus 0.6 upward.
        fling(t, new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(a.getFloat("throw", 1.6f))
                .m_82520_(0, 0.6, 0));
        sp.m_284548_().m_5594_(null, t.m_20183_(), SoundEvents.f_12314_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
    }

    /** Bosses and very wide entities cannot be held or thrown. */
    private static boolean big(LivingEntity e) {
        // True for world bosses, entities carrying that tag string, entity types in the Forge
        // bosses tag, or anything wider than 2.5 blocks.
        return e instanceof WorldBossEntity
                || e.m_19880_().contains("shadowslave.nightmare_boss")
                || e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || e.m_20205_() > 2.5f;
    }

    /**
     * Called each tick for targets that are not big. Keeps the target 1.6 blocks ahead of the
     * player's feet along the horizontal look and 0.3 up, teleporting it only when it is more than
     * 0.2 blocks off (0.04 squared).
     */
    private static void hold(ServerPlayer sp, LivingEntity t) {
        Vec3 look = sp.m_20154_();
        Vec3 at = sp.m_20182_().m_82520_(look.f_82479_ * 1.6, 0.3, look.f_82481_ * 1.6);
        if (t.m_20182_().m_82557_(at) > 0.04) {
            t.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
        // Velocity is zeroed on every call while the target is held.
        t.m_20256_(Vec3.f_82478_);
        // Keeps the held target from struggling free.
        t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 4, false, false, false));
    }

    private static LivingEntity inFront(ServerPlayer sp, float reach) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        LivingEntity best = null;
        // Starting at 0.85 admits only enemies within about 32° of the look; each better-aligned
        // one in line of sight replaces the previous best.
        double bestDot = 0.85;
        for (LivingEntity e : Ascended.enemies(sp, eye, reach)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(eye);
            if (to.m_82556_() < 0.01) {
                continue;
            }
            double dot = to.m_82541_().m_82526_(look);
            if (dot > bestDot && sp.m_142582_(e)) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    // ─── 4 · Gold crown ─────────────────────────────────────────────────────

    private boolean crown(ServerPlayer sp, AspectTuning.Ability a) {
        // No active check, so using it again restarts the crown for the full duration and adds
        // discord again.
        Buffs.start(sp, CROWN, a.getInt("duration", 300));
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_,
                SoundSource.PLAYERS, 2f, 0.7f);
        level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 7, sp.m_20189_(),
                120, 4, 0.6, 4, 0.01);
        Spell.whisper(sp, "aspect.shadowslave.monster_zero.crown");
        return true;
    }

    /**
     * Particles follow the game tick count every third tick; strikes follow the buff's remaining
     * time.
     */
    private static void tickCrown(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int left = Buffs.remaining(sp, CROWN);
        if (sp.f_19797_ % 3 == 0) {
            // The cloud crown overhead.
            level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 7, sp.m_20189_(),
                    6, 4, 0.5, 4, 0.01);
            level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 6.5, sp.m_20189_(),
                    2, 3, 0.3, 3, 0.1);
        }
        if (left % a.getInt("interval", 20) != 0) {
            return;
        }
        // Strike a random few of the enemies in range.
        List<LivingEntity> targets = new ArrayList<>(
                Ascended.enemies(sp, sp.m_20182_(), a.getFloat("radius", 24f)));
        // Shuffled with a Random seeded from the player's random source, so the first strikes
        // entries are a random pick without repeats.
        Collections.shuffle(targets, new Random(sp.m_217043_().m_188505_()));
        // Example: 5 enemies and strikes 3 give 3 hits, each healing the player by 2; with no
        // enemies nothing is struck and discord is not calmed.
        int strikes = Math.min(targets.size(), a.getInt("strikes", 3));
        for (int i = 0; i < strikes; i++) {
            LivingEntity e = targets.get(i);
            strike(level, e.m_20182_());
            Ascended.hit(sp, e, a.getFloat("damage", 8f));
            sp.m_5634_(a.getFloat("heal", 2f));
        }
        // Three strikes at calm_per_strike 2 lower discord by 6, clamped at 0 by setDiscord.
        if (strikes > 0) {
            // Each strike calms the discord.
            setDiscord(sp, discord(sp) - a.getFloat("calm_per_strike", 2f) * strikes);
        }
    }

    /**
     * Bolt creation may return null, in which case nothing is spawned.
     */
    private static void strike(ServerLevel level, Vec3 at) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            return;
        }
        bolt.m_20219_(at);
        bolt.m_20874_(true);   // visual only: no fire, no bolt damage
        level.m_7967_(bolt);
    }

    // ─── 4 (sneaking) · Storm call ──────────────────────────────────────────

    private boolean callStorm(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // Needs a dimension with skylight and no ceiling; otherwise the call fails and no discord
        // is added.
        if (!level.m_6042_().f_223549_() || level.m_6042_().f_63856_()) {
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.no_sky");
            return false;
        }
        // Fails while it is already thundering, so the storm cost is not paid for a storm already
        // present.
        if (level.m_46470_()) {
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.already_storm");
            return false;
        }
        // Clear time 0, then rain and thunder for storm_call_ticks, 6000 by default.
        level.m_8606_(0, a.getInt("storm_call_ticks", 6000), true, true);
        // Four bolts scattered around the caller.
        for (int i = 0; i < 4; i++) {
            double ang = sp.m_217043_().m_188500_() * Math.PI * 2;
            // Radius 8 to 24 blocks; the offset is truncated to whole blocks and raised to the
            // motion-blocking surface.
            double r = 8 + sp.m_217043_().m_188500_() * 16;
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                    sp.m_20183_().m_7918_((int) (Math.cos(ang) * r), 0, (int) (Math.sin(ang) * r)));
            strike(level, Vec3.m_82539_(pos));
        }
        level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 8, sp.m_20189_(),
                200, 10, 1, 10, 0.05);
        level.m_5594_(null, sp.m_20183_(), ModSounds.ZERO_CALL.get(),
                SoundSource.WEATHER, 5f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_,
                SoundSource.WEATHER, 5f, 0.6f);
        Spell.say(sp, "aspect.shadowslave.monster_zero.storm_called");
        return true;
    }

    // ─── 5 · Call ───────────────────────────────────────────────────────────

    private boolean call(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float maxHealth = a.getFloat("max_health", 400f);
        int ticks = a.getInt("duration", 600);
        int max = a.getInt("max_mobs", 30);

        // Candidates are living hostile mobs within radius that are not already friendly to this
        // player, have max health up to max_health and are not big.
        List<Mob> mobs = level.m_6443_(Mob.class,
                sp.m_20191_().m_82400_(a.getFloat("radius", 48f)),
                mob -> mob.m_6084_()
                        && Allies.isHostile(mob)
                        && !Allies.isFriendly(sp.m_20148_(), mob)
                        && mob.m_21233_() <= maxHealth
                        && !big(mob));
        // Nearest first, so the cap keeps the closest mobs.
        mobs.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));

        // No candidates means failure and no discord cost.
        if (mobs.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.no_call");
            return false;
        }
        int n = 0;
        // Only the first max_mobs of the sorted list are commanded; n counts them and is shown in
        // the subtitle.
        for (Mob m : mobs) {
            if (n >= max) {
                break;
            }
            // Each mob is commanded for ticks and gets three effects of the same length; the CALL
            // buff below uses that duration too.
            Allies.command(m, sp, ticks);
            m.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false));
            m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0, false, true));
            m.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0, false, true));
            level.m_8767_(GOLD, m.m_20185_(), m.m_20188_() + 0.4,
                    m.m_20189_(), 8, 0.3, 0.2, 0.3, 0);
            n++;
        }
        Buffs.start(sp, CALL, ticks);

        level.m_5594_(null, sp.m_20183_(), ModSounds.ZERO_CALL.get(), SoundSource.PLAYERS, 6f, 1f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_,
                SoundSource.PLAYERS, 3f, 0.5f);
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), 6, GOLD, 60);

        // Title timing is fade-in 5, stay 50 and fade-out 15 ticks; all three packets go to this
        // player only.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.monster_zero.call_title")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237110_("aspect.shadowslave.monster_zero.call_sub", n)
                        .m_130940_(ChatFormatting.GRAY)));
        return true;
    }

    // ─── Discord ────────────────────────────────────────────────────────────

    static float discord(ServerPlayer sp) {
        // A player never given discord reads 0.
        return persisted(sp).m_128457_(DISCORD);
    }

    private static void setDiscord(ServerPlayer sp, float v) {
        // Every write is clamped to 0..MAX_DISCORD, so calming below zero and gains past the
        // ceiling are cut off.
        persisted(sp).m_128350_(DISCORD, Math.max(0, Math.min(MAX_DISCORD, v)));
    }

    private static void addDiscord(ServerPlayer sp, float amount) {
        // Ignores non-positive amounts and any gain during the fight.
        if (amount <= 0 || fighting(sp)) {
            return;
        }
        float before = discord(sp);
        setDiscord(sp, before + amount);
        float d = discord(sp);
        AspectTuning.Params f = flaw();
        // At most one warning per gain, and crossing bicker wins over crossing warn. Example: 55 +
        // 30 = 85 crosses both and whispers only the bickering line; a gain reaching 100 skips
        // both and starts the fight.
        if (before < f.getFloat("bicker", 60f) && d >= f.getFloat("bicker", 60f)
                && d < MAX_DISCORD) {
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.bickering");
        } else if (before < f.getFloat("warn", 80f) && d >= f.getFloat("warn", 80f)
                && d < MAX_DISCORD) {
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.warn");
        }
        if (d >= MAX_DISCORD) {
            startFight(sp);
        }
    }

    /**
     * Does nothing while a fight already runs.
     */
    private static void startFight(ServerPlayer sp) {
        if (fighting(sp)) {
            return;
        }
        AspectTuning.Params f = flaw();
        int ticks = f.getInt("fight_ticks", 120);
        // Having the scale shortens the fight.
        if (scale(sp)) {
            // Example: 120 ticks at scale_fight 0.5 gives 60.
            ticks = Math.round(ticks * f.getFloat("scale_fight", 0.5f));
        }
        Buffs.start(sp, FIGHT, ticks);
        // The marker outlives the FIGHT buff, so tick() calls endFight on the first tick after the
        // buff lapses.
        FIGHTING.put(sp.m_20148_(), true);

        // The fight cancels beams, flight and bite.
        Buffs.end(sp, BEAMS);
        Buffs.end(sp, WINGS);
        land(sp);
        // Ends the bite without a throw, fetching the tertiary tuning since none is passed in; the
        // crown and call buffs keep running.
        endBite(sp, AspectTuningLoader.get(Aspects.MONSTER_ZERO).tertiary(), false);

        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), ModSounds.ZERO_CALL.get(), SoundSource.PLAYERS, 2f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.5f, 1.3f);
        Spell.say(sp, "aspect.shadowslave.monster_zero.fight");
    }

    /** During the fight the player is wrenched around and periodically hurts himself. */
    private static void tickFight(ServerPlayer sp, AspectTuning.Params f) {
        int left = Buffs.remaining(sp, FIGHT);
        ServerLevel level = sp.m_284548_();
        // Every tenth remaining tick, yaw shifts by up to half of wrench_yaw either way (±60° by
        // default) and pitch by up to ±20°, applied by a teleport to the current position.
        if (left % 10 == 0) {
            float yaw = sp.m_146908_() + (sp.m_217043_().m_188501_() - 0.5f)
                    * f.getFloat("wrench_yaw", 120f);
            // Pitch stays within ±60°.
            float pitch = Math.max(-60f, Math.min(60f, sp.m_146909_()
                    + (sp.m_217043_().m_188501_() - 0.5f) * 40f));
            sp.m_8999_(level, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), yaw, pitch);
            // Shoved along the new heading.
            double r = Math.toRadians(yaw);
            // Horizontal velocity is replaced by 0.35 along the new heading while vertical speed
            // is kept; -sin and cos of the yaw give the facing in x and z.
            sp.m_20334_(-Math.sin(r) * 0.35, sp.m_20184_().f_82480_, Math.cos(r) * 0.35);
            sp.f_19864_ = true;
            level.m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1.9, sp.m_20189_(), 6, 0.4, 0.2, 0.4, 0);
        }
        // Every twentieth remaining tick the player damages himself by self_bite.
        if (left % 20 == 0) {
            sp.m_6469_(sp.m_269291_().m_269264_(), f.getFloat("self_bite", 1f));
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11865_,
                    SoundSource.PLAYERS, 1f, 1.3f);
        }
    }

    /**
     * Runs once, on the first tick the marker is found without the buff, and removes the marker;
     * discord resets to discord_after, 0 by default.
     */
    private static void endFight(ServerPlayer sp) {
        FIGHTING.remove(sp.m_20148_());
        setDiscord(sp, flaw().getFloat("discord_after", 0f));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_,
                SoundSource.PLAYERS, 1f, 0.8f);
        Spell.whisper(sp, "aspect.shadowslave.monster_zero.fight_end");
    }

    /** Now and then snaps at the nearest other living entity. */
    private static void bicker(ServerPlayer sp, AspectTuning.Params f) {
        // Called from tickSecond only while discord is at or above bicker; snaps with probability
        // snap_chance, 0.2 by default.
        if (sp.m_217043_().m_188501_() >= f.getFloat("snap_chance", 0.2f)) {
            return;
        }
        float r = f.getFloat("snap_radius", 4f);
        LivingEntity nearest = null;
        for (LivingEntity e : sp.m_284548_().m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(r), other -> other != sp && other.m_6084_() && !other.m_5833_())) {
            if (nearest == null || e.m_20280_(sp) < nearest.m_20280_(sp)) {
                nearest = e;
            }
        }
        if (nearest == null) {
            return;
        }
        // The damage is attributed to the player as attacker.
        nearest.m_6469_(sp.m_269291_().m_269075_(sp), f.getFloat("snap_damage", 2f));
        Vec3 c = nearest.m_20182_().m_82520_(0, nearest.m_20206_() * 0.6, 0);
        sp.m_284548_().m_8767_(BLOOD, c.f_82479_, c.f_82480_, c.f_82481_, 6, 0.2, 0.2, 0.2, 0);
        sp.m_284548_().m_5594_(null, nearest.m_20183_(), SoundEvents.f_11865_,
                SoundSource.PLAYERS, 0.8f, 1.5f);
        Spell.whisper(sp, "aspect.shadowslave.monster_zero.snap", nearest.m_5446_());
    }

    // ═════════════════════════ AspectBehavior hooks ══════════════════════════

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // During the fight, essence regeneration stops entirely; otherwise the storm factor
        // applies only when thundering and the block above the head sees the sky.
        if (fighting(sp)) {
            return 0f;
        }
        // Faster during a thunderstorm overhead.
        ServerLevel level = sp.m_284548_();
        boolean storm = level.m_46470_() && level.m_46758_(sp.m_20183_().m_7494_());
        return storm ? tuning.flaw().getFloat("storm_essence", 1.5f) : 1f;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // Lightning damage is cancelled and turned into healing of lightning_heal (4) and calming
        // by lightning_calm (10), clamped at 0.
        if (source.m_276093_(DamageTypes.f_268450_)) {
            // Lightning heals and calms instead of hurting.
            AspectTuning.Params f = flaw();
            sp.m_5634_(f.getFloat("lightning_heal", 4f));
            setDiscord(sp, discord(sp) - f.getFloat("lightning_calm", 10f));
            return true;
        }
        return false;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            // Damage that bypasses invulnerability is left untouched.
            return amount;
        }
        AspectTuning.Params f = tuning.flaw();
        // Bypassing damage returned above without reaching this, so only other damage resets the
        // quiet that tickSecond waits calm_ticks after before regenerating.
        HURT_AT.put(sp.m_20148_(), sp.m_284548_().m_46467_());
        if (source.m_276093_(DamageTypes.f_268671_)) {
            amount *= f.getFloat("fall_taken", 0.5f);
        }
        // Multipliers stack: a 10-point fall during the fight becomes 10 × 0.5 × 1.25 = 6.25.
        if (fighting(sp)) {
            amount *= f.getFloat("fight_taken", 1.25f);
        }
        return amount;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Fight state is checked first; once FIGHT has lapsed, the leftover marker triggers
        // endFight once, since endFight removes it.
        if (fighting(sp)) {
            tickFight(sp, tuning.flaw());
        } else if (FIGHTING.containsKey(sp.m_20148_())) {
            endFight(sp);
        }
        // Each ability tick runs only while its buff is active; on other ticks leftover state such
        // as locks, granted flight or a held target is cleaned up.
        if (Buffs.active(sp, BEAMS)) {
            tickBeams(sp, tuning.primary());
        } else {
            LOCKS.remove(sp.m_20148_());
        }
        if (Buffs.active(sp, WINGS)) {
            tickWings(sp, tuning.secondary());
        } else {
            land(sp);
        }
        if (Buffs.active(sp, BITE)) {
            tickBite(sp, tuning.tertiary());
        } else if (HELD.containsKey(sp.m_20148_())) {
            // The hold expired with the target still held, so it is thrown; a release from
            // tickBite has already emptied HELD.
            endBite(sp, tuning.tertiary(), true);
        }
        if (Buffs.active(sp, CROWN)) {
            tickCrown(sp, tuning.fourth());
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag tag = persisted(sp);
        // Bit 4 makes the awakening line play once; bit 1 is retried on each call until the grant
        // succeeds or the memory is already owned.
        int got = tag.m_128451_(GRANTED);
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.monster_zero.awaken");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), ModSounds.ZERO_CALL.get(),
                    SoundSource.PLAYERS, 1f, 1f);
            got |= 4;
        }
        // The scale memory is granted once.
        if ((got & 1) == 0) {
            if (Memories.grant(sp, SCALE, true) || data.ownedMemory(SCALE) != null) {
                got |= 1;
            }
        }
        // Written back on every call, even when no bit changed.
        tag.m_128405_(GRANTED, got);

        AspectTuning.Params f = tuning.flaw();

        // ─── Outside the fight, these effects are shaken off.
        if (!fighting(sp)) {
            // Outside the fight these three effects are stripped on each call; during the fight
            // they are left alone.
            if (sp.m_21023_(MobEffects.f_19610_)) {
                sp.m_21195_(MobEffects.f_19610_);
            }
            if (sp.m_21023_(MobEffects.f_216964_)) {
                sp.m_21195_(MobEffects.f_216964_);
            }
            if (sp.m_21023_(MobEffects.f_19604_)) {
                sp.m_21195_(MobEffects.f_19604_);
            }
        }

        // ─── Regeneration once he has gone a while without being hurt.
        long now = sp.m_284548_().m_46467_();
        // With no entry the last hurt counts as game time 0, so a player not hurt since login is
        // treated as calm.
        long hurtAt = HURT_AT.getOrDefault(sp.m_20148_(), 0L);
        if (now - hurtAt >= f.getInt("calm_ticks", 100)
                && sp.m_21223_() < sp.m_21233_()) {
            MobEffectInstance regen = sp.m_21124_(MobEffects.f_19605_);
            // Regeneration at regen_level is topped up to 60 ticks whenever fewer than 30 remain.
            if (regen == null || regen.m_19557_() < 30) {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60,
                        f.getInt("regen_level", 0), false, false, true));
            }
        }
        // Emergency regrowth at low health, on a cooldown.
        float maxHp = sp.m_21233_();
        // Fires at or below regrow_at of max health, e.g. 5 of 20 at 0.25, and only
        // regrow_cooldown ticks after the stored time; storing now first restarts the cooldown.
        if (sp.m_21223_() <= maxHp * f.getFloat("regrow_at", 0.25f)
                && now - tag.m_128454_(REGROWN) >= f.getInt("regrow_cooldown", 6000)) {
            tag.m_128356_(REGROWN, now);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, f.getInt("regrow_ticks", 100),
                    2, false, true, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 400, 1, false, true, true));
            sp.m_284548_().m_8767_(GOLD, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 40, 0.5, 0.6, 0.5, 0);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12616_,
                    SoundSource.PLAYERS, 1f, 1.4f);
            Spell.whisper(sp, "aspect.shadowslave.monster_zero.regrow");
        }

        // ─── Discord ────────────────────────────────────────────────────────
        float d = discord(sp);
        // Reaching the ceiling here covers discord set outside addDiscord, such as the maximum
        // kept on logout during a fight.
        if (!fighting(sp)) {
            if (d >= MAX_DISCORD) {
                startFight(sp);
            } else {
                if (d > 0) {
                    // Discord only cools while no ability is running.
                    boolean busy = Buffs.active(sp, BEAMS) || Buffs.active(sp, WINGS)
                            || Buffs.active(sp, BITE) || Buffs.active(sp, CROWN);
                    // Example: calm 3 per call, or 4.5 with the scale at scale_calm 1.5; busy
                    // blocks only the calming, not the bicker check.
                    float calm = f.getFloat("calm", 3f);
                    if (scale(sp)) {
                        // The scale speeds up the calming.
                        calm *= f.getFloat("scale_calm", 1.5f);
                    }
                    if (!busy) {
                        setDiscord(sp, d - calm);
                    }
                    // Re-read after calming, so dropping below bicker on this call prevents a
                    // snap.
                    if (discord(sp) >= f.getFloat("bicker", 60f)) {
                        bicker(sp, f);
                    }
                }
            }
        }

        // ─── Superstorm ─────────────────────────────────────────────────────
        superstorm(sp, f);

        showDiscord(sp);
    }

    /**
     * Under open sky: sometimes turns the weather into a thunderstorm, and while
     * one rages buffs the player, calms the discord, pushes enemies with the wind
     * and calls down lightning.
     */
    private static void superstorm(ServerPlayer sp, AspectTuning.Params f) {
        ServerLevel level = sp.m_284548_();
        // storm_enabled at or below 0 turns the whole superstorm off.
        if (f.getFloat("storm_enabled", 1f) <= 0) {
            return;
        }
        // Acts only when the block above the player's head sees the sky.
        if (!level.m_46758_(sp.m_20183_().m_7494_())) {
            return;
        }
        if (!level.m_46470_()) {
            // A small chance to escalate into a thunderstorm.
            if (sp.m_217043_().m_188501_() < f.getFloat("storm_escalate", 0.01f)) {
                // With chance storm_escalate, 1% by default, starts rain and thunder for
                // storm_ticks with clear time 0, as the storm ability does.
                level.m_8606_(0, f.getInt("storm_ticks", 6000), true, true);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_, SoundSource.WEATHER, 4f, 0.5f);
            }
            return;
        }
        CompoundTag tag = persisted(sp);
        int got = tag.m_128451_(GRANTED);
        // Announced only the first time.
        if ((got & 8) == 0) {
            tag.m_128405_(GRANTED, got | 8);
            Spell.say(sp, "aspect.shadowslave.monster_zero.superstorm");
        }
        // Both effects last 40 ticks and are reapplied on each call while it thunders.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 0, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, f.getInt("storm_strength", 0),
                false, false, true));
        // No storm calming during the fight.
        if (!fighting(sp)) {
            setDiscord(sp, discord(sp) - f.getFloat("storm_calm", 2f));
        }
        float radius = f.getFloat("storm_radius", 40f);
        // The wind direction veers once a minute.
        double wind = Math.toRadians((level.m_46467_() / 1200 * 97) % 360);
        // The gust is a horizontal vector of length storm_wind, added on each call to every enemy
        // in radius under open sky.
        Vec3 gust = new Vec3(Math.cos(wind), 0, Math.sin(wind))
                .m_82490_(f.getFloat("storm_wind", 0.18f));
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            if (level.m_46758_(e.m_20183_().m_7494_())) {
                fling(e, gust);
            }
        }
        // The particles sit upwind, offset by 40 times the gust vector, 7.2 blocks with the
        // default 0.18.
        level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_() - gust.f_82479_ * 40, sp.m_20186_() + 3,
                sp.m_20189_() - gust.f_82481_ * 40, 20, 6, 2, 6, 0.3);
        // Lightning follows only with probability storm_strike_chance per call.
        if (sp.m_217043_().m_188501_() >= f.getFloat("storm_strike_chance", 0.5f)) {
            return;
        }
        List<LivingEntity> targets = new ArrayList<>();
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            if (level.m_46758_(e.m_20183_().m_7494_())) {
                targets.add(e);
            }
        }
        // nextInt of the maximum plus 1 gives 1..storm_max_bolts, so one or two bolts with the
        // default 2.
        int bolts = 1 + sp.m_217043_().m_188503_(Math.max(1, f.getInt("storm_max_bolts", 2)));
        for (int i = 0; i < bolts; i++) {
            // Each bolt aims at a random exposed enemy with chance storm_aim; the chosen one is
            // removed so no enemy is struck twice in one call, and once the list is empty every
            // remaining bolt goes astray.
            if (!targets.isEmpty() && sp.m_217043_().m_188501_() < f.getFloat("storm_aim", 0.7f)) {
                LivingEntity e = targets.remove(sp.m_217043_().m_188503_(targets.size()));
                strike(level, e.m_20182_());
                Ascended.hit(sp, e, f.getFloat("storm_damage", 6f));
            } else {
                // A stray bolt somewhere around the player.
                double ang = sp.m_217043_().m_188500_() * Math.PI * 2;
                // Stray bolts land between 6 and radius blocks away, on the motion-blocking
                // surface.
                double r = 6 + sp.m_217043_().m_188500_() * (radius - 6);
                BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                        sp.m_20183_().m_7918_((int) (Math.cos(ang) * r), 0, (int) (Math.sin(ang) * r)));
                strike(level, Vec3.m_82539_(pos));
            }
        }
    }

    /** Action bar: the fight timer, or the discord meter once discord reaches 1. */
    private static void showDiscord(ServerPlayer sp) {
        // Nothing is shown while a transformation is active.
        if (Transformations.active(sp)) {
            return;
        }
        // The timer shows whole seconds rounded up: remaining 39 shows 2, 20 shows 2, 19 shows 1.
        if (fighting(sp)) {
            sp.m_5661_(Component.m_237110_(
                            "aspect.shadowslave.monster_zero.fight_timer",
                            (Buffs.remaining(sp, FIGHT) / 20) + 1)
                    .m_130940_(ChatFormatting.DARK_RED), true);
            return;
        }
        float d = discord(sp);
        if (d < 1) {
            return;
        }
        // Ten cells, one per 10 discord after rounding: 47 fills 5 and 100 fills all.
        int filled = Math.round(d / 10f);
        String bar = "■".repeat(filled) + "□".repeat(10 - filled);
        AspectTuning.Params f = flaw();
        // Red from warn, gold from bicker, grey below; the number shown is truncated to an int.
        sp.m_5661_(Component.m_237110_(
                        "aspect.shadowslave.monster_zero.meter", bar, (int) d)
                .m_130940_(d >= f.getFloat("warn", 80f) ? ChatFormatting.RED
                        : d >= f.getFloat("bicker", 60f) ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        // Logging out does not escape a running fight: discord stays at the ceiling.
        if (fighting(sp)) {
            setDiscord(sp, MAX_DISCORD);
        }

        // land depends only on the FLIGHT flag, so flight the wings granted is revoked before the
        // player leaves.
        land(sp);
        // The static maps drop this player, including the held entity reference and the fight
        // marker.
        HELD.remove(id);
        LOCKS.remove(id);
        LAST.remove(id);
        HURT_AT.remove(id);
        FIGHTING.remove(id);
        Buffs.end(sp, BEAMS);
        Buffs.end(sp, WINGS);
        Buffs.end(sp, BITE);
        Buffs.end(sp, CROWN);
        Buffs.end(sp, CALL);
        Buffs.end(sp, FIGHT);
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    /** The three beam origins at the head — the central one between the two side ones. */
    static Vec3[] mouths(ServerPlayer sp) {
        // The centre mouth sits 0.1 below the eye; the side ones lie 0.75 to each side, 0.35
        // higher and 0.3 forward along the look.
        Vec3 eye = sp.m_146892_().m_82520_(0, -0.1, 0);
        Vec3 right = rightOf(sp);
        Vec3 fwd = sp.m_20154_().m_82490_(0.3);
        return new Vec3[]{
                eye,
                eye.m_82549_(right.m_82490_(-0.75)).m_82520_(0, 0.35, 0).m_82549_(fwd),
                eye.m_82549_(right.m_82490_(0.75)).m_82520_(0, 0.35, 0).m_82549_(fwd)};
    }

    private static Vec3 rightOf(ServerPlayer sp) {
        // Horizontal unit vector to the player's right, from yaw alone, so pitch does not tilt the
        // beams' spread.
        double yaw = Math.toRadians(sp.m_146908_());
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    private static void fling(LivingEntity e, Vec3 v) {
        // Knockback resistance scales the push down.
        double resist = e.m_21133_(Attributes.f_22278_);
        // Resistance of 1 or more cancels the push, and 0.4 leaves 60% of it; the push is added to
        // the current motion, not set.
        Vec3 push = v.m_82490_(Math.max(0, 1 - resist));
        e.m_20256_(e.m_20184_().m_82549_(push));
        e.f_19864_ = true;
    }

    static AspectTuning.Params flaw() {
        // Looked up from the loader on each call, for static code that has no tuning passed in.
        return AspectTuningLoader.get(Aspects.MONSTER_ZERO).flaw();
    }

    static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        // Creates the sub-tag when absent, since getCompound would otherwise return a new empty
        // tag that is not stored and writes would be lost.
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }
}
