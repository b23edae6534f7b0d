/*
 * Runs a two-blade combat aspect for one player: five slotted abilities, melee follow-ups, damage
 * tweaks and a curse meter that rises with use and kills. use() sends slots 0–4 to Iai, Fangs,
 * Grief, Arm and Shogun's End, and adds curse only when the ability succeeds. When the curse
 * reaches MAX_CURSE, Busoma starts: abilities are locked, melee is boosted, and the player lashes
 * nearby creatures until it expires or is reverted. Ongoing effects live in static per-player maps
 * keyed by UUID, such as WAVES, CHAINS, TWINS and the Busoma bookkeeping. tick() advances them in
 * a fixed order, tickSecond() grants the blades and calms the curse, and onLogout() clears every
 * map.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

public class Shiryu implements AspectBehavior {
    /**
     * Memory ids for the two blades; greater(), lesser() and paired() test for them, and
     * tickSecond() grants them.
     */
    public static final ResourceLocation GREATER = TalnoLix.id("greater_shiryu");
    public static final ResourceLocation LESSER = TalnoLix.id("lesser_shiryu");

    /**
     * Int bit field in the persisted tag: 1 and 2 record each blade's grant, 4 records the
     * awakening message, so each happens only until its bit is set.
     */
    private static final String GRANTED = "shadowslave_shiryu";
    /**
     * Persisted float key for the curse meter; setCurse() keeps it within 0..MAX_CURSE.
     */
    private static final String CURSE = "shadowslave_shiryu_curse";
    /**
     * Set once the curse crosses the warn level so the warning and auto-Arm fire once per climb.
     * It is cleared when the meter drops back under warn or Busoma ends.
     */
    private static final String WARNED = "shadowslave_shiryu_warned";
    /**
     * Game time of the last damage this player dealt; tickSecond() calms the curse only after
     * calm_delay seconds past it.
     */
    private static final String LAST_BLOOD = "shadowslave_shiryu_blood";
    /**
     * Buff keys handed to Buffs for Grief, Arm, Shogun's End and Busoma; whether each is active
     * drives the per-tick work in tick().
     */
    static final String GRIEF = "shiryu_grief";
    static final String ARM = "shiryu_arm";
    static final String END = "shiryu_end";
    static final String BUSOMA = "shiryu_busoma";

    /** Upper bound of the curse meter; reaching it starts Busoma. */
    public static final float MAX_CURSE = 100.0F;

    static final int PURPLE = 0x8A3FE0;
    /**
     * Shared particle palettes: VIOLET for most trails, PALE for the second Fangs wave and twin
     * hits, BLACK for Busoma and executions.
     */
    static final DustParticleOptions VIOLET = dust(PURPLE, 1.4F);
    static final DustParticleOptions PALE = dust(0xD8B8FF, 1.0F);
    static final DustParticleOptions BLACK = dust(0x1A0A26, 1.6F);

    /** Dust particle options from a packed RGB color. */
    private static DustParticleOptions dust(int color, float size) {
        // Unpacks 0xRRGGBB into 0..1 floats; for example 0xFF8000 gives red 255/255 = 1.0, green
        // 128/255 ≈ 0.5 and blue 0.0.
        return new DustParticleOptions(new Vector3f((color >> 16 & 255) / 255.0F,
                (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F), size);
    }

    /** One crescent in flight, advanced once per tick. */
    private static final class Wave {
        /**
         * Moved forward by dir once per tick in tickWaves() until the wave hits a block or runs
         * out of life.
         */
        Vec3 pos;
        /**
         * Already scaled to the wave's speed, so its length is blocks travelled per tick.
         */
        final Vec3 dir;
        /**
         * Picks which end of the crescent is raised; Fangs uses one of each, Arm slashes pick at
         * random.
         */
        final boolean rising;
        final DustParticleOptions color;
        final float damage;
        final double width;
        /**
         * Ticks of travel left, set from range divided by speed.
         */
        int life;
        /** Waves of one volley share this hit counter; a second wave hitting the same
            target counts as a cross. Null for single slashes. */
        final Map<UUID, Integer> shared;
        /**
         * Targets this wave has already hit, so a wave passing over an entity on several ticks
         * damages it once.
         */
        final Set<UUID> mine = new HashSet<>();

        Wave(Vec3 pos, Vec3 dir, boolean rising, DustParticleOptions color, float damage,
                double width, int life, Map<UUID, Integer> shared) {
            this.pos = pos;
            this.dir = dir;
            this.rising = rising;
            this.color = color;
            this.damage = damage;
            this.width = width;
            this.life = life;
            this.shared = shared;
        }
    }

    /** One Shogun's End run working through its targets, one hit every few ticks. */
    private static final class Chain {
        /**
         * Where the player stood at cast; the chain returns here on finish or logout if the spot
         * has room.
         */
        final Vec3 home;
        final List<LivingEntity> targets;
        /**
         * index is the next target to try; wait counts the ticks left before the next step.
         */
        int index;
        int wait;

        Chain(Vec3 home, List<LivingEntity> targets) {
            this.home = home;
            this.targets = targets;
        }
    }

    /**
     * Live waves per player, from Fangs and from melee energy slashes alike; a player's entry is
     * removed once its list is empty.
     */
    private static final Map<UUID, List<Wave>> WAVES = new HashMap<>();
    /**
     * A player with an entry here is mid Shogun's End: use() refuses other abilities and
     * onTakeDamage() returns 0.
     */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();

    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.SHIRYU.equals(d.getAspect())).orElse(false);
    }

    static boolean greater(Player p) {
        return Memories.isHeld(p, GREATER);
    }

    static boolean lesser(Player p) {
        return Memories.isHeld(p, LESSER);
    }

    /**
     * Needs GREATER from sp.m_21205_() and LESSER from sp.m_21206_(); the same blades the other
     * way round do not count.
     */
    static boolean paired(Player p) {
        return GREATER.equals(MemoryDef.memoryId(p.m_21205_()))
                && LESSER.equals(MemoryDef.memoryId(p.m_21206_()));
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // Busoma and a running chain both block every slot; returning false leaves the curse
        // unchanged.
        if (busoma(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.shiryu.busoma_bound");
            return false;
        }
        if (CHAINS.containsKey(sp.m_20148_())) return false;

        // Unknown slots give false, so nothing is spent and no curse is added.
        boolean done = switch (slot) {
            case 0 -> draw(sp, ability);
            case 1 -> fangs(sp, ability);
            case 2 -> grief(sp, ability);
            case 3 -> arm(sp, ability);
            case 4 -> shogunsEnd(sp, ability);
            default -> false;
        };
        // Only a successful cast costs curse, 10 by default; from an empty meter with no calming,
        // ten casts reach MAX_CURSE.
        if (done) addCurse(sp, ability.getFloat("curse", 10.0F), tuning.flaw());
        return done;
    }

    // Iai

    private boolean draw(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 dir = flat(sp);
        // With the defaults, a dash is 8 blocks, or 8 + 4 = 12 while the greater blade is held.
        double dist = ability.getFloat("distance", 8.0F) + (greater(sp) ? ability.getFloat("greater_bonus", 4.0F) : 0.0F);

        // Walk out to the end of the dash, stepping up at most one block.
        Vec3 from = sp.m_20182_(), end = from;
        double lift = 0.0;
        // Samples every half block, keeping the last spot where the player's box fits. Only one
        // step-up of one block is allowed over the whole dash, because lift must be below 1 to
        // rise. The first sample that stays blocked ends the walk.
        for (double d = 0.5; d <= dist; d += 0.5) {
            Vec3 p = from.m_82549_(dir.m_82490_(d)).m_82520_(0, lift, 0);
            if (!free(sp, p)) {
                if (lift < 1.0 && free(sp, p.m_82520_(0, 1, 0))) {
                    lift += 1.0;
                    p = p.m_82520_(0, 1, 0);
                } else break;
            }
            end = p;
        }
        // A squared distance under 1 means the dash covered less than a block, e.g. a wall right
        // ahead; the cast fails with no curse.
        if (end.m_82557_(from) < 1.0) {
            Spell.whisper(sp, "aspect.shadowslave.shiryu.no_room");
            return false;
        }

        // Hits are tested on a line at 55% of the player's height along the path, worked out
        // before the player is moved.
        Vec3 chest = new Vec3(0, sp.m_20206_() * 0.55, 0);
        // Each enemy within width of that chest-height line is hit once.
        for (var e : allAlong(sp, from.m_82549_(chest), end.m_82549_(chest), ability.getFloat("width", 1.2F))) {
            Ascended.hit(sp, e, ability.getFloat("damage", 7.0F));
            cutMark(level, e);
        }
        Ascended.line(level, from.m_82549_(chest), end.m_82549_(chest), VIOLET);
        Ascended.line(level, from.m_82520_(0, 0.3, 0), end.m_82520_(0, 0.3, 0), PALE);
        sp.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        sp.f_19789_ = 0;
        level.m_8767_(ParticleTypes.f_123766_, end.f_82479_, end.f_82480_ + 1, end.f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, BlockPos.m_274446_(from), SoundEvents.f_12317_, SoundSource.PLAYERS, 1, 1.6F);
        level.m_5594_(null, BlockPos.m_274446_(end), SoundEvents.f_12517_, SoundSource.PLAYERS, 0.8F, 1.8F);
        return true;
    }

    /** Whether the player's bounding box, moved to the spot, collides with nothing. */
    private static boolean free(ServerPlayer sp, Vec3 at) {
        // Shifts the current bounding box by the offset from the player's position to the spot, so
        // the test uses the player's real size.
        var box = sp.m_20191_().m_82383_(at.m_82546_(sp.m_20182_()));
        return sp.m_284548_().m_45756_(sp, box);
    }

    // Fangs

    private boolean fangs(ServerPlayer sp, AspectTuning.Ability ability) {
        Vec3 dir = flat(sp);
        // Horizontal perpendicular to the heading: (x, 0, z) becomes (-z, 0, x), so a heading of
        // (1, 0, 0) gives (0, 0, 1).
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        double off = ability.getFloat("spread", 1.5F);
        double cross = ability.getFloat("cross_at", 6.0F);
        float speed = ability.getFloat("speed", 1.2F);
        // Ticks of travel for the given range; 16 / 1.2 ≈ 13.3 rounds to 13 ticks.
        int life = Math.round(ability.getFloat("range", 16.0F) / speed);

        Vec3 base = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.55, 0).m_82549_(dir.m_82490_(0.8));
        // One hit counter for the whole volley: a target hit by both waves takes the cross bonus.
        Map<UUID, Integer> shared = new HashMap<>();
        // The volley joins any waves the player already has in flight, including Arm energy
        // slashes.
        var list = WAVES.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>());
        // The two waves start apart and angle inward so they cross ahead of the player.
        Vec3 leftStart = base.m_82546_(right.m_82490_(off));
        Vec3 rightStart = base.m_82549_(right.m_82490_(off));
        Vec3 leftDir = dir.m_82490_(cross).m_82549_(right.m_82490_(off)).m_82541_().m_82490_(speed);
        Vec3 rightDir = dir.m_82490_(cross).m_82546_(right.m_82490_(off)).m_82541_().m_82490_(speed);
        float dmg = ability.getFloat("damage", 5.0F);
        double w = ability.getFloat("width", 1.6F);
        // The left wave rises in violet and the right one falls in pale, so the two crescents look
        // mirrored.
        list.add(new Wave(leftStart, leftDir, true, VIOLET, dmg, w, life, shared));
        list.add(new Wave(rightStart, rightDir, false, PALE, dmg, w, life, shared));

        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1, 0.8F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1, 1.2F);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        // Swing the off hand too when the lesser blade is held.
        if (lesser(sp)) sp.m_21011_(InteractionHand.OFF_HAND, true);
        return true;
    }

    /**
     * Moves each wave one step, after a block raycast from its current spot to the next. The Fangs
     * crossed_bonus is read for every wave, but it only applies when a shared counter reaches 2,
     * which energy slashes never do.
     */
    private static void tickWaves(ServerPlayer sp, AspectTuning.Ability fangs) {
        var list = WAVES.get(sp.m_20148_());
        if (list == null) return;
        ServerLevel level = sp.m_284548_();
        float bonus = fangs.getFloat("crossed_bonus", 4.0F);
        var it = list.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            Vec3 to = w.pos.m_82549_(w.dir);
            BlockHitResult block = level.m_45547_(new ClipContext(w.pos, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
            boolean wall = block.m_6662_() != HitResult.Type.MISS;
            // On a block hit, the crescent is drawn and damage applied at the impact point, and
            // the wave is dropped at the end of this pass.
            Vec3 at = wall ? block.m_82450_() : to;

            drawCrescent(level, at, w.dir, w.rising, w.color, w.width);
            for (var e : Ascended.enemies(sp, at, w.width + 0.5)) {
                if (!w.mine.add(e.m_20148_())) continue; // each wave hits a target once
                // How many waves of this volley have hit the target so far.
                int count = w.shared == null ? 1
                        : w.shared.merge(e.m_20148_(), 1, Integer::sum);
                e.f_19802_ = 0;
                Ascended.hit(sp, e, w.damage + (count >= 2 ? bonus : 0.0F));
                cutMark(level, e);
                if (count >= 2) level.m_8767_(ParticleTypes.f_123797_,
                        e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(),
                        10, 0.3, 0.3, 0.3, 0.2);
            }
            // Life drops only when no wall was hit; a life of 13 gives 13 steps unless a block
            // stops the wave first.
            if (wall || --w.life <= 0) it.remove();
            else w.pos = to;
        }
        // Drops empty lists so WAVES only holds players with waves in flight.
        if (list.isEmpty()) WAVES.remove(sp.m_20148_());
    }

    /** A crescent of particles across the heading, tilted up or down and bowed forward
        in the middle. */
    private static void drawCrescent(ServerLevel level, Vec3 center, Vec3 dir, boolean rising,
            DustParticleOptions color, double width) {
        // Only the horizontal heading shapes the crescent; a purely vertical dir falls back to +X
        // so normalising never divides by zero.
        Vec3 forward = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        if (forward.m_82556_() < 1.0E-4) forward = new Vec3(1, 0, 0);
        forward = forward.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // i runs from -4 to 4, giving 9 points. The ends (t = ±1) have no bow, and the middle (t =
        // 0) sits 0.5 ahead. Height shifts by ±width × 0.6, so a 1.6-wide wave has its tips 0.96
        // above and below.
        int steps = 8;
        for (int i = -steps / 2; i <= steps / 2; i++) {
            double t = i / (steps / 2.0); // -1 .. 1 across the bow
            double bow = (1.0 - t * t) * 0.5; // the middle swells ahead
            Vec3 p = center.m_82549_(side.m_82490_(t * width)).m_82520_(0, (rising ? t : -t) * width * 0.6, 0)
                    .m_82549_(forward.m_82490_(bow));
            level.m_8767_(color, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    // Grief

    private boolean grief(ServerPlayer sp, AspectTuning.Ability ability) {
        // Can't be recast while active; returning false means no curse is added.
        if (Buffs.active(sp, GRIEF)) return false;
        Buffs.start(sp, GRIEF, ability.getInt("duration", 120));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 0.5F, 1.6F);
        Spell.whisper(sp, "aspect.shadowslave.shiryu.grief");
        return true;
    }

    /**
     * Called each tick while the Grief buff is active; it draws the blades every tick and deals
     * damage only on interval ticks.
     */
    private static void tickGrief(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 3.5F);
        int left = Buffs.remaining(sp, GRIEF);
        // Two blades circling the player at chest height.
        double spin = sp.f_19797_ * 0.6;
        for (int b = 0; b < 2; b++) {
            double ang = spin + b * Math.PI;
            Vec3 center = sp.m_20182_().m_82520_(0, 1.0, 0);
            Vec3 tip = center.m_82520_(Math.cos(ang) * r, 0.2 * Math.sin(spin * 2), Math.sin(ang) * r);
            Vec3 hilt = center.m_82520_(Math.cos(ang - 0.5) * r * 0.55, 0, Math.sin(ang - 0.5) * r * 0.55);
            Ascended.line(level, hilt, tip, b == 0 ? VIOLET : PALE);
        }
        // Damage lands only on ticks where the remaining buff time is a multiple of interval,
        // about once every 10 ticks by default.
        if (left % ability.getInt("interval", 10) != 0) return;

        for (var e : Ascended.enemies(sp, sp.m_20182_(), r + 0.5)) {
            e.f_19802_ = 0;
            Ascended.hit(sp, e, ability.getFloat("damage", 3.0F));
            cutMark(level, e);
            // Pull enemies toward the player, never bosses.
            Vec3 in = sp.m_20182_().m_82546_(e.m_20182_()).m_82542_(1, 0, 1);
            if (!big(e) && in.m_82556_() > 1.5 * 1.5) {
                // A 0.25 pull is added to velocity, then scaled down by the target's knockback
                // resistance in fling().
                fling(e, in.m_82541_().m_82490_(ability.getFloat("pull", 0.25F)));
            }
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    // Arm

    private boolean arm(ServerPlayer sp, AspectTuning.Ability ability) {
        // Same rule as Grief: no recast while active and no curse on refusal.
        if (Buffs.active(sp, ARM)) return false;
        Buffs.start(sp, ARM, ability.getInt("duration", 300));
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.8F, 0.6F);
        level.m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 1.1, sp.m_20189_(), 40, 0.4, 0.5, 0.4, 0);
        Spell.whisper(sp, "aspect.shadowslave.shiryu.arm");
        return true;
    }

    private static void tickArm(ServerLevel level, ServerPlayer sp) {
        // Runs only when sp.f_19797_ is even, halving the particle rate.
        if (sp.f_19797_ % 2 != 0) return;
        // A trickle of particles at the player's side.
        Vec3 look = sp.m_20154_();
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        // A point at half the player's height, 0.4 blocks to the side of the look direction.
        Vec3 hand = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.5, 0).m_82549_(right.m_82490_(0.4));
        level.m_8767_(VIOLET, hand.f_82479_, hand.f_82480_, hand.f_82481_, 2, 0.08, 0.15, 0.08, 0);
    }

    /** Fires a single forward wave, at most once per {@code gap} ticks. */
    private static void energySlash(ServerPlayer sp, int gap, float range, float damage) {
        // Throttles by game time per player: with gap 8, a slash at time 100 blocks hits until
        // 108. The timestamp is shared by Arm and bare-blade slashes.
        long now = sp.m_284548_().m_46467_();
        Long last = ARM_SLASH_AT.get(sp.m_20148_());
        if (last != null && now - last < gap) return;
        ARM_SLASH_AT.put(sp.m_20148_(), now);
        Vec3 dir = flat(sp);
        float speed = 1.2F;
        // Life is at least one tick; a 4-block range at speed 1.2 gives round(3.33) = 3 ticks.
        int life = Math.max(1, Math.round(range / speed));
        Vec3 start = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.55, 0).m_82549_(dir.m_82490_(1.2));
        // Passes a null shared map, so an energy slash counts each hit as 1 and never earns the
        // Fangs cross bonus.
        WAVES.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>())
                .add(new Wave(start, dir.m_82490_(speed), sp.m_217043_().m_188499_(),
                        VIOLET, damage, 1.2, life, null));
    }

    /**
     * Last energy-slash time per player; tick() clears it whenever Arm is off.
     */
    private static final Map<UUID, Long> ARM_SLASH_AT = new HashMap<>();

    /** Starts Arm on its own, unless already active or in Busoma, with its own cooldown. */
    private static void autoArm(ServerPlayer sp, AspectTuning.Ability ability, String why) {
        // Only Arm's buff is started here; no curse is added, and busoma() keeps it from starting
        // during Busoma.
        if (Buffs.active(sp, ARM) || busoma(sp)) return;
        long now = sp.m_284548_().m_46467_();
        // The cooldown is a persisted game-time deadline; with the default 1200 ticks, an auto-Arm
        // at time 5000 blocks another until 6200.
        if (now < persisted(sp).m_128454_(ARM_READY)) return;
        persisted(sp).m_128356_(ARM_READY, now + ability.getInt("auto_cooldown", 1200));
        Buffs.start(sp, ARM, ability.getInt("auto_duration", 160));
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11671_,
                SoundSource.PLAYERS, 0.8F, 0.5F);
        level.m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 1.1, sp.m_20189_(), 40, 0.4, 0.5, 0.4, 0);
        Spell.whisper(sp, why);
    }

    @Override
    public void onLowHealth(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Uses the fourth ability's tuning, i.e. Arm's auto_cooldown and auto_duration.
        autoArm(sp, tuning.fourth(), "aspect.shadowslave.shiryu.arm_anger");
    }

    // Shogun's End

    private static final String ARM_READY = "shadowslave_shiryu_arm_ready";

    /**
     * Queued delayed off-hand strikes per player, filled by afterMeleeHit() and drained by
     * tickTwins().
     */
    private static final Map<UUID, List<Twin>> TWINS = new HashMap<>();

    private boolean shogunsEnd(ServerPlayer sp, AspectTuning.Ability ability) {
        float r = ability.getFloat("radius", 16.0F);
        // Candidates are the enemies in radius that pass sp.m_142582_(e); with none left the cast
        // fails without curse.
        var targets = new ArrayList<>(Ascended.enemies(sp, sp.m_20182_(), r));
        targets.removeIf(e -> !sp.m_142582_(e));
        if (targets.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.shiryu.no_target");
            return false;
        }
        // Nearest first.
        targets.sort(Comparator.comparingDouble(e -> e.m_20280_(sp)));
        int max = ability.getInt("max_targets", 8);
        if (targets.size() > max) targets = new ArrayList<>(targets.subList(0, max));

        // The chain runs on later ticks: wait starts at 0, so tickChain() takes its first step on
        // the next tick().
        CHAINS.put(sp.m_20148_(), new Chain(sp.m_20182_(), targets));
        // Long enough for every step of the chain, plus a second.
        Buffs.start(sp, END, targets.size() * ability.getInt("step_ticks", 4) + 20);
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 30, 10));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.shiryu.end_title")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("aspect.shadowslave.shiryu.end_sub")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.8F, 1.6F);
        return true;
    }

    /**
     * Advances the chain one step each time wait runs out. wait is checked and then decremented,
     * so with step_ticks 4 it is set to 3 after a hit, three calls return early, and the fourth
     * acts: one hit every 4 ticks.
     */
    private static void tickChain(ServerPlayer sp, AspectTuning.Ability ability) {
        Chain ch = CHAINS.get(sp.m_20148_());
        if (ch == null) return;
        if (ch.wait-- > 0) return;

        ServerLevel level = sp.m_284548_();
        // Skip dead targets and those in another level.
        while (ch.index < ch.targets.size()) {
            LivingEntity t = ch.targets.get(ch.index);
            if (t.m_6084_() && t.m_9236_() == level) break;
            ch.index++;
        }
        // The finish clears CHAINS and the END buff together, which ends the damage immunity and
        // allows ability use again.
        if (ch.index >= ch.targets.size()) {
            // Done: return to the starting spot if it is still free.
            Vec3 from = sp.m_20182_();
            if (free(sp, ch.home)) sp.m_6021_(ch.home.f_82479_, ch.home.f_82480_, ch.home.f_82481_);
            sp.f_19789_ = 0;
            Ascended.line(level, from.m_82520_(0, 1, 0), sp.m_20182_().m_82520_(0, 1, 0), VIOLET);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11677_,
                    SoundSource.PLAYERS, 1.0F, 0.6F);
            CHAINS.remove(sp.m_20148_());
            Buffs.end(sp, END);
            return;
        }

        // index is incremented here, so the hand choice below alternates: the first target makes
        // index 1 (off hand) and the second makes 2 (main hand).
        LivingEntity t = ch.targets.get(ch.index++);
        ch.wait = ability.getInt("step_ticks", 4) - 1;

        // Arrive behind the target, facing it.
        Vec3 from = sp.m_20182_();
        Vec3 away = t.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
        if (away.m_82556_() < 1.0E-4) away = flat(sp);
        away = away.m_82541_();
        // Lands on the far side of the target along the approach line, half its width plus 0.9
        // blocks beyond its position; a 0.6-wide target puts the player 1.2 blocks past it.
        Vec3 behind = t.m_20182_().m_82549_(away.m_82490_(t.m_20205_() / 2.0F + 0.9));
        // Fall back to the target's own spot, then to staying put.
        Vec3 to = free(sp, behind) ? behind : (free(sp, t.m_20182_()) ? t.m_20182_() : from);
        Vec3 face = t.m_20182_().m_82546_(to);
        // The result of Mth.m_14136_ on the facing vector is turned from radians into degrees and
        // shifted by 90 to make the yaw passed to the teleport.
        float yaw = (float) (Mth.m_14136_(face.f_82481_, face.f_82479_) * (180F / Math.PI)) - 90F;
        sp.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, yaw, 0);
        sp.f_19789_ = 0;
        Ascended.line(level, from.m_82520_(0, 1, 0), to.m_82520_(0, 1, 0), VIOLET);

        t.f_19802_ = 0;
        Ascended.hit(sp, t, ability.getFloat("damage", 14.0F));
        cutMark(level, t);
        sp.m_21011_(ch.index % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        level.m_5594_(null, t.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 1.0F, 0.7F);

        // Execute non-boss targets left below the health threshold.
        if (t.m_6084_() && !big(t)
                && t.m_21223_() <= t.m_21233_() * ability.getFloat("execute", 0.25F)) {
            t.f_19802_ = 0;
            t.m_6469_(sp.m_269291_().m_269075_(sp), t.m_21223_() + 1000.0F);
            level.m_8767_(BLACK, t.m_20185_(), t.m_20186_() + t.m_20206_(), t.m_20189_(), 20, 0.2, 0.2, 0.2, 0);
            level.m_5594_(null, t.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 1.2F, 0.5F);
        }
    }

    // Close combat + the curse

    private static boolean striking; // set while the aspect deals its own follow-up hits

    /** Melee follow-ups: an energy slash with Arm or either blade, and a delayed
        off-hand strike when both blades are paired. */
    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // Arm's slash takes precedence over the bare-blade slash; both share the ARM_SLASH_AT
        // throttle, so they never stack on one hit.
        if (striking || !target.m_6084_()) return;
        AspectTuning.Params flaw = tuning.flaw();
        AspectTuning.Ability arm = tuning.fourth();
        if (Buffs.active(sp, ARM)) {
            energySlash(sp, arm.getInt("slash_gap", 8),
                    arm.getFloat("slash_range", 6.0F), arm.getFloat("slash_damage", 3.0F));
        } else if (greater(sp) || lesser(sp)) {
            energySlash(sp, flaw.getInt("energy_gap", 20),
                    flaw.getFloat("energy_range", 4.0F), flaw.getFloat("energy_damage", 2.0F));
        }
        if (paired(sp)) {
            // With ratio 0.4, a 10-damage hit queues a 4-damage twin; hits under 1.25 would give
            // less than 0.5 and queue nothing.
            float dmg = amount * flaw.getFloat("twin_ratio", 0.4F);
            if (dmg < 0.5F) return;
            // The twin is due 3 game ticks later by default, checked against game time in
            // tickTwins().
            long at = sp.m_284548_().m_46467_() + flaw.getInt("twin_delay", 3);
            TWINS.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>())
                    .add(new Twin(target, dmg, at));
        }
    }

    private record Twin(LivingEntity target, float damage, long at) {}

    /**
     * Entries not yet due stay queued. Due ones are always removed, even when skipped because the
     * target failed its checks, left the player's level, is more than 6 blocks away (squared 36),
     * or the lesser blade is gone.
     */
    private static void tickTwins(ServerPlayer sp) {
        var list = TWINS.get(sp.m_20148_());
        if (list == null) return;
        long now = sp.m_284548_().m_46467_();
        var it = list.iterator();
        while (it.hasNext()) {
            Twin tw = it.next();
            if (now < tw.at()) continue;
            it.remove();
            LivingEntity t = tw.target();
            if (!t.m_6084_() || t.m_9236_() != sp.m_9236_()) continue;
            if (t.m_20280_(sp) > 6 * 6) continue;
            // The off-hand strike needs the lesser blade still held.
            if (!lesser(sp)) continue;
            // Raised around the damage call so this strike isn't boosted by onMeleeHit() or turned
            // into new follow-ups, and reset in finally so an exception can't leave it set.
            striking = true;
            try {
                t.f_19802_ = 0;
                t.m_6469_(sp.m_269291_().m_269075_(sp), tw.damage());
            } finally {
                striking = false;
            }
            sp.m_21011_(InteractionHand.OFF_HAND, true);
            ServerLevel level = sp.m_284548_();
            level.m_8767_(PALE, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_(),
                    6, 0.25, 0.25, 0.25, 0);
            level.m_5594_(null, t.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.7F);
        }
        if (list.isEmpty()) TWINS.remove(sp.m_20148_());
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // The aspect's own follow-up hits are not boosted again.
        if (striking) return amount;
        // The multipliers add up: the base 1.1, +0.3 with Arm and +0.6 in Busoma make 2.0, so an
        // 8-damage hit becomes 16.
        float mult = 1.0F + tuning.flaw().getFloat("chrysalis_strength", 0.1F);
        if (Buffs.active(sp, ARM)) mult += tuning.fourth().getFloat("bonus", 0.3F);
        if (busoma(sp)) mult += tuning.flaw().getFloat("busoma_bonus", 0.6F);
        return amount * mult;
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount,
            AspectTuning tuning) {
        // Remember when blood was last drawn; the curse only calms after a quiet stretch.
        persisted(sp).m_128356_(LAST_BLOOD, sp.m_284548_().m_46467_());
        return amount;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        if (CHAINS.containsKey(sp.m_20148_())) return 0; // untouchable during Shogun's End
        AspectTuning.Params flaw = tuning.flaw();
        // Sources tagged DamageTypeTags.f_268549_ keep 25% (12 becomes 3); everything else is cut
        // 10%.
        if (source.m_269533_(DamageTypeTags.f_268549_)) amount *= flaw.getFloat("fall_taken", 0.25F);
        else amount *= 1.0F - flaw.getFloat("chrysalis_guard", 0.1F);

        // Reductions stack. A 20-damage hit from an ordinary attacker becomes 18 after the 10%
        // cut, then 18 × 0.25 = 4.5 in Busoma.
        if (busoma(sp)) {
            // In Busoma only attackers holding a Memory, or bosses, get full damage through.
            boolean legendary = legendary(source);
            if (!legendary) amount *= 1.0F - flaw.getFloat("busoma_guard", 0.75F);
            // Other attackers cannot land the killing blow.
            if (!legendary && amount >= sp.m_21223_()) {
                amount = Math.max(0, sp.m_21223_() - 1.0F);
                sp.m_284548_().m_8767_(BLACK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                        20, 0.3, 0.6, 0.3, 0);
            }
        }
        return amount;
    }

    private static boolean legendary(DamageSource source) {
        // Sources without a living attacker, such as environmental damage, are never legendary.
        if (source.m_7639_() instanceof LivingEntity le) {
            return MemoryDef.isMemory(le.m_21205_()) || big(le);
        }
        return false;
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        AspectTuning.Params flaw = tuning.flaw();
        // With the lesser blade, a kill heals 2 and adds 2 × 0.5 = 1 curse; otherwise it adds the
        // full 2.
        if (lesser(sp)) {
            // The lesser blade heals on kill and reduces the curse gained.
            sp.m_5634_(flaw.getFloat("lesser_heal", 2.0F));
            addCurse(sp, flaw.getFloat("kill_curse", 2.0F) * flaw.getFloat("lesser_kill_ratio", 0.5F), flaw);
        } else {
            addCurse(sp, flaw.getFloat("kill_curse", 2.0F), flaw);
        }
    }

    // The Chrysalis

    static float curse(ServerPlayer sp) {
        return persisted(sp).m_128457_(CURSE);
    }

    private static void setCurse(ServerPlayer sp, float v) {
        // Every write is clamped to 0..MAX_CURSE, so calming can't push the meter negative.
        persisted(sp).m_128350_(CURSE, Math.max(0, Math.min(MAX_CURSE, v)));
    }

    static boolean busoma(ServerPlayer sp) {
        return Buffs.active(sp, BUSOMA);
    }

    private static void addCurse(ServerPlayer sp, float amount, AspectTuning.Params flaw) {
        // Curse never rises during Busoma, where the meter is reset by endBusoma() instead.
        if (amount <= 0 || busoma(sp)) return;
        float before = curse(sp);
        float now = Math.min(MAX_CURSE, before + amount);
        setCurse(sp, now);
        float warn = flaw.getFloat("warn", 70.0F);
        // Fires only when this gain crosses warn and WARNED is clear; 65 + 10 = 75 crosses 70.
        // Arm's tuning comes from the loader because only flaw params are passed in.
        if (before < warn && now >= warn && !persisted(sp).m_128471_(WARNED)) {
            persisted(sp).m_128379_(WARNED, true);
            Spell.whisper(sp, "aspect.shadowslave.shiryu.warn");
            // Crossing the warning threshold starts Arm on its own.
            autoArm(sp, AspectTuningLoader.get(Aspects.SHIRYU).fourth(),
                    "aspect.shadowslave.shiryu.arm_bloodlust");
        }
        // A single gain can cross both levels; auto-Arm then fires before Busoma starts.
        if (now >= MAX_CURSE) startBusoma(sp, flaw);
    }

    private static void startBusoma(ServerPlayer sp, AspectTuning.Params flaw) {
        boolean lesser = lesser(sp);
        // Holding the lesser blade shortens Busoma from 300 to 200 ticks by default.
        int ticks = lesser ? flaw.getInt("lesser_busoma_ticks", 200) : flaw.getInt("busoma_ticks", 300);
        Buffs.start(sp, BUSOMA, ticks);
        // IN_BUSOMA lets tick() notice the buff lapsing; BUSOMA_TOTAL lets tickReversion() measure
        // elapsed time. Leftover revert progress from earlier is dropped.
        IN_BUSOMA.put(sp.m_20148_(), true);
        BUSOMA_TOTAL.put(sp.m_20148_(), ticks);
        REVERT.remove(sp.m_20148_());
        PACIFY.remove(sp.m_20148_());
        END_CURSE.remove(sp.m_20148_());
        Buffs.end(sp, GRIEF); // Busoma cancels Grief

        ServerLevel level = sp.m_284548_();
        Spell.say(sp, "aspect.shadowslave.shiryu.busoma");
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 10));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.shiryu.busoma_title")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237119_()));
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.6F, 1.3F);
        level.m_8767_(BLACK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 60, 0.5, 1.0, 0.5, 0);
    }

    private static void tickBusoma(ServerPlayer sp, AspectTuning.Params flaw) {
        ServerLevel level = sp.m_284548_();
        int left = Buffs.remaining(sp, BUSOMA);
        // Particles on even sp.f_19797_ values; the potion effects are refreshed on whole seconds
        // of remaining time with 30-tick durations, so they never lapse between refreshes.
        if (sp.f_19797_ % 2 == 0) {
            level.m_8767_(BLACK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 4, 0.35, 0.6, 0.35, 0);
            level.m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 1.6, sp.m_20189_(), 2, 0.3, 0.3, 0.3, 0);
        }
        // Refresh speed and regeneration once a second.
        if (left % 20 == 0) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, flaw.getInt("busoma_speed", 1), false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 30, flaw.getInt("busoma_regen", 1), false, false, true));
        }
        // A successful reversion ends the buff this tick and skips the lash.
        if (tickReversion(sp, flaw, left)) return;
        // Periodically lash the nearest living thing, friend or foe.
        if (left % flaw.getInt("lash_interval", 20) != 0) return;
        float r = flaw.getFloat("lash_radius", 4.0F);
        LivingEntity nearest = null;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(r),
                e -> e != sp && e.m_6084_() && !e.m_5833_() && !(e instanceof ArmorStand)
                        && e.m_20280_(sp) <= r * r)) {
            if (e instanceof Player p && p.m_7500_()) continue;
            if (nearest == null || e.m_20280_(sp) < nearest.m_20280_(sp)) nearest = e;
        }
        if (nearest == null) return;
        // Guarded like twin strikes, so the lash isn't boosted by onMeleeHit() and spawns no
        // follow-ups.
        striking = true;
        try {
            nearest.f_19802_ = 0;
            nearest.m_6469_(sp.m_269291_().m_269075_(sp), flaw.getFloat("lash_damage", 5.0F));
        } finally {
            striking = false;
        }
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        Ascended.line(level, sp.m_20182_().m_82520_(0, 1.2, 0),
                nearest.m_20182_().m_82520_(0, nearest.m_20206_() * 0.6, 0), BLACK);
        level.m_5594_(null, nearest.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 1.0F, 0.5F);
    }

    /**
     * Returns true when Busoma was ended here. Reversion is locked for the first revert_after
     * ticks: with a total of 300 and 250 left, only 50 have passed, which is under 100. Without a
     * recorded total the elapsed count is 0.
     */
    private static boolean tickReversion(ServerPlayer sp, AspectTuning.Params flaw, int left) {
        UUID id = sp.m_20148_();
        int total = BUSOMA_TOTAL.getOrDefault(id, left);
        if (total - left < flaw.getInt("revert_after", 100)) return false;
        int need = flaw.getInt("revert_ticks", 60);

        // Reverting by oneself: holding sneak for the required ticks in a row.
        int sneak = sp.m_6144_() ? REVERT.merge(id, 1, Integer::sum) : 0;
        if (!sp.m_6144_()) REVERT.remove(id);
        // Reverting by a friend: a living party member staying close for the required ticks.
        boolean friend = false;
        float r = flaw.getFloat("pacify_radius", 4.0F);
        for (ServerPlayer p : Ascended.party(sp, r)) {
            if (p == sp || !p.m_6084_() || p.m_20280_(sp) > r * r) continue;
            friend = true;
            break;
        }
        // Counts consecutive ticks with a live party member within pacify_radius, reset when none
        // is near.
        int calm = friend ? PACIFY.merge(id, 1, Integer::sum) : 0;
        if (!friend) PACIFY.remove(id);

        // With need 60, progress shows at 20 and 40 ticks as 1/3 and 2/3.
        if (sneak > 0 && sneak % 20 == 0 && sneak < need) {
            sp.m_5661_(
                    Component.m_237110_("aspect.shadowslave.shiryu.reverting",
                            sneak / 20, need / 20).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
        // If both counters reach need on the same tick, self-reversion wins, and its curse value
        // of 60 is stored for endBusoma().
        if (sneak >= need) {
            END_CURSE.put(id, flaw.getFloat("after_revert", 60.0F));
            Spell.whisper(sp, "aspect.shadowslave.shiryu.revert_self");
        } else if (calm >= need) {
            END_CURSE.put(id, flaw.getFloat("after", 40.0F));
            Spell.whisper(sp, "aspect.shadowslave.shiryu.revert_friend");
        } else return false;
        // Ending the buff makes busoma() false on the next tick(), which then calls endBusoma()
        // because IN_BUSOMA still holds the player.
        Buffs.end(sp, BUSOMA);
        return true;
    }

    /**
     * Busoma bookkeeping per player: the active marker, its full length, the sneak and friend
     * counters, and the curse value to restore at the end.
     */
    private static final Map<UUID, Boolean> IN_BUSOMA = new HashMap<>();
    private static final Map<UUID, Integer> BUSOMA_TOTAL = new HashMap<>();
    private static final Map<UUID, Integer> REVERT = new HashMap<>();
    private static final Map<UUID, Integer> PACIFY = new HashMap<>();
    private static final Map<UUID, Float> END_CURSE = new HashMap<>();

    /**
     * Reached through tick() once the buff is gone, whether it expired or was reverted.
     */
    private static void endBusoma(ServerPlayer sp, AspectTuning.Params flaw) {
        IN_BUSOMA.remove(sp.m_20148_());
        BUSOMA_TOTAL.remove(sp.m_20148_());
        REVERT.remove(sp.m_20148_());
        PACIFY.remove(sp.m_20148_());
        Float left = END_CURSE.remove(sp.m_20148_());
        // Resets the meter to 60 after self-reversion, or to 40 after a friend's help or plain
        // expiry, and clears WARNED so the warning can fire again.
        setCurse(sp, left != null ? left : flaw.getFloat("after", 40.0F));
        persisted(sp).m_128379_(WARNED, false);
        Spell.whisper(sp, "aspect.shadowslave.shiryu.busoma_end");
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11679_, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    // Ticks

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        AspectTuning.Params flaw = tuning.flaw();
        // Busoma is handled first. The other handlers get their ability's tuning by slot order:
        // secondary for Fangs, tertiary for Grief, fifth for Shogun's End.
        if (busoma(sp)) tickBusoma(sp, flaw);
        else if (IN_BUSOMA.containsKey(sp.m_20148_())) endBusoma(sp, flaw);
        tickTwins(sp);
        tickWaves(sp, tuning.secondary());
        if (Buffs.active(sp, GRIEF)) tickGrief(sp, tuning.tertiary());
        if (Buffs.active(sp, ARM)) tickArm(level, sp);
        else ARM_SLASH_AT.remove(sp.m_20148_());
        if (CHAINS.containsKey(sp.m_20148_())) tickChain(sp, tuning.fifth());
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag tag = persisted(sp);
        AspectTuning.Params flaw = tuning.flaw();
        // Bit 4: awakening announced; bits 1 and 2: greater and lesser blade granted.
        int got = tag.m_128451_(GRANTED);
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.shiryu.awaken");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11668_,
                    SoundSource.PLAYERS, 0.6F, 0.5F);
            got |= 4;
        }
        // A bit is set only when the grant succeeds or the soul already owns the blade, so a
        // failed grant is retried on the next call.
        if ((got & 1) == 0 && (Memories.grant(sp, GREATER, true)
                || data.ownedMemory(GREATER) != null)) got |= 1;
        if ((got & 2) == 0 && (Memories.grant(sp, LESSER, true)
                || data.ownedMemory(LESSER) != null)) got |= 2;
        tag.m_128405_(GRANTED, got);

        // 40-tick effects refreshed on every call here, so they stay on without gaps.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, flaw.getInt("chrysalis_speed", 0), false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, flaw.getInt("chrysalis_jump", 0), false, false, false));

        if (!busoma(sp)) {
            // A full curse starts Busoma.
            float current = curse(sp);
            // A meter that is already full starts Busoma here too, e.g. after onLogout() set it to
            // MAX_CURSE.
            if (current >= MAX_CURSE) {
                startBusoma(sp, flaw);
            } else if (current > 0) {
                // The curse calms only after a stretch without dealing damage.
                long quiet = sp.m_284548_().m_46467_() - tag.m_128454_(LAST_BLOOD);
                if (quiet < 0 || quiet >= flaw.getInt("calm_delay", 10) * 20L) {
                    float calm = flaw.getFloat("calm", 1.0F);
                    // The factors multiply: 1 × 1.5 with the lesser blade × 2 with a party member
                    // nearby is 3 curse per call.
                    if (lesser(sp)) calm *= flaw.getFloat("lesser_calm", 1.5F);
                    float pr = flaw.getFloat("company_radius", 8.0F);
                    for (ServerPlayer p : Ascended.party(sp, pr)) {
                        if (p == sp || !p.m_6084_() || p.m_20280_(sp) > pr * pr) continue;
                        calm *= flaw.getFloat("company_calm", 2.0F); // party members nearby calm it faster
                        break;
                    }
                    setCurse(sp, current - calm);
                    if (curse(sp) < flaw.getFloat("warn", 70.0F)) tag.m_128379_(WARNED, false);
                }
            }
        }
        showCurse(sp, flaw);
    }

    /**
     * Writes to the action bar, marked with true, like the reversion progress in tickReversion().
     */
    private static void showCurse(ServerPlayer sp, AspectTuning.Params flaw) {
        if (busoma(sp)) {
            // Shows whole seconds rounded up; 45 ticks left shows 3.
            sp.m_5661_(Component.m_237110_(
                    "aspect.shadowslave.shiryu.busoma_timer", Buffs.remaining(sp, BUSOMA) / 20 + 1)
                    .m_130940_(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        float current = curse(sp);
        if (current < 1) return;
        // Ten cells, one per 10 curse: 73 rounds to 7 filled and 3 empty, drawn red because it is
        // at least the warn level of 70. A meter under 1 is not shown.
        int filled = Math.round(current / 10);
        sp.m_5661_(Component.m_237110_(
                "aspect.shadowslave.shiryu.meter", "■".repeat(filled) + "□".repeat(10 - filled),
                (int) current).m_130940_(current >= flaw.getFloat("warn", 70.0F)
                        ? ChatFormatting.RED : ChatFormatting.DARK_PURPLE), true);
    }

    // Logout

    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        // Filling the meter makes tickSecond() start Busoma again after the player logs back in,
        // at full length.
        if (busoma(sp)) setCurse(sp, MAX_CURSE); // logging out does not escape Busoma
        IN_BUSOMA.remove(id);
        BUSOMA_TOTAL.remove(id);
        REVERT.remove(id);
        PACIFY.remove(id);
        END_CURSE.remove(id);
        Buffs.end(sp, BUSOMA);
        // A chain cut short by logout still returns the player home if the spot is free.
        Chain ch = CHAINS.remove(id);
        if (ch != null && free(sp, ch.home))
            sp.m_6021_(ch.home.f_82479_, ch.home.f_82480_, ch.home.f_82481_);
        WAVES.remove(id);
        TWINS.remove(id);
        ARM_SLASH_AT.remove(id);
        Buffs.end(sp, GRIEF);
        Buffs.end(sp, ARM);
        Buffs.end(sp, END);
    }

    // Helpers

    private static Vec3 flat(ServerPlayer sp) {
        // Horizontal look direction. When it is nearly vertical, a direction from Vec3.m_82498_
        // with sp.m_146908_() is used instead, so the result is always a unit horizontal vector.
        Vec3 dir = sp.m_20154_().m_82542_(1, 0, 1);
        if (dir.m_82556_() < 1.0E-4) dir = Vec3.m_82498_(0, sp.m_146908_()).m_82542_(1, 0, 1);
        return dir.m_82541_();
    }

    /** Every enemy within {@code width} of the segment from A to B. */
    private static List<LivingEntity> allAlong(ServerPlayer sp, Vec3 from, Vec3 to, double width) {
        List<LivingEntity> out = new ArrayList<>();
        Vec3 seg = to.m_82546_(from);
        double len = seg.m_82553_();
        if (len < 0.01) return out;
        Vec3 unit = seg.m_82490_(1.0 / len);
        for (var e : Ascended.enemies(sp, from.m_82549_(seg.m_82490_(0.5)), len / 2 + 2)) {
            Vec3 center = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            double t = Math.max(0, Math.min(len, center.m_82546_(from).m_82526_(unit)));
            // The reach grows with the target's size: width 1.2 plus half of 0.6 plus a quarter of
            // 1.95 gives about 1.99 blocks.
            double reach = width + e.m_20205_() / 2 + e.m_20206_() / 4;
            if (center.m_82557_(from.m_82549_(unit.m_82490_(t))) <= reach * reach) out.add(e);
        }
        return out;
    }

    private static void cutMark(ServerLevel level, LivingEntity e) {
        Vec3 center = e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
        level.m_8767_(VIOLET, center.f_82479_, center.f_82480_, center.f_82481_, 8, 0.3, 0.3, 0.3, 0);
        level.m_8767_(ParticleTypes.f_123766_,
                center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
    }

    /** Bosses and very wide entities: never pulled or executed. */
    private static boolean big(LivingEntity e) {
        // Entities wider than 2.5 blocks count too, even without a boss type or tag.
        return e instanceof WorldBossEntity
                || e.m_19880_().contains("shadowslave.nightmare_boss")
                || e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || e.m_20205_() > 2.5F;
    }

    /** Adds velocity, scaled down by knockback resistance. */
    private static void fling(LivingEntity e, Vec3 v) {
        // Resistance 0.6 leaves 40% of the push, and 1 or more leaves none.
        double resist = e.m_21133_(Attributes.f_22278_);
        e.m_20256_(e.m_20184_().m_82549_(v.m_82490_(Math.max(0, 1 - resist))));
        e.f_19864_ = true;
    }

    /** The flaw's tuning parameters. */
    static AspectTuning.Params flaw() {
        // Reads the aspect's flaw params straight from the loader, for callers without an
        // AspectTuning in hand.
        return AspectTuningLoader.get(Aspects.SHIRYU).flaw();
    }

    /** Player data that survives death. */
    static CompoundTag persisted(Player p) {
        var root = p.getPersistentData();
        // Creates the sub-tag on first access, so every key in this class reads and writes through
        // the same compound.
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }
}
