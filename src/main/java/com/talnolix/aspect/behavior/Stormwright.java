/*
 * Runs the Stormwright aspect: use() sends each ability slot to its starter, tick() drives every
 * running effect each game tick, tickSecond() handles element shifts, warnings, pressure calming
 * and the actionbar, and onLogout() tears everything down. Lasting values (element, next element,
 * shift time, warned flag, pressure, wings cooldown, flight flag, grant bits) live in the
 * "PlayerPersisted" sub-tag returned by persisted(). Live effects sit in static maps keyed by
 * player UUID and are tied to Buffs timers: a starter opens both, tick() advances the effect while
 * its buff is active and drops the map entry once it is not. Each successful use feeds
 * addPressure(), and a full meter runs startBreak(); tick() later sees the break gone through
 * BREAKING and calls endBreak() once.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Transformations;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Memories;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

// The Stormwright's current element is one of six and shifts on its own
// on a timer. The Weathervane memory warns earlier and names the next one.
//
// Abilities: Tempest Squall (primary, or storm wings while sneaking), a
// revolving ring, Tempest Front, Storm Cell and Convergence. Using them
// fills a Tempest Pressure meter; a full meter breaks the storm upon the
// player, blocking the abilities and lashing everything nearby, the
// player included, until it ends.
public class Stormwright implements AspectBehavior {

    // ---- The Weathervane (memory) ----
    public static final ResourceLocation VANE =
            TalnoLix.id("weathervane");

    // ---- Persisted player data keys ----
    private static final String GRANTED = "shadowslave_stormwright";
    /**
     * Holds an index into Element; it is always read through Element.of, which wraps any stored
     * int into range.
     */
    private static final String ELEMENT = "shadowslave_stormwright_element";
    /**
     * The index the next shift adopts; shift() always picks one that differs from ELEMENT, and
     * only the Weathervane shows it to the player.
     */
    private static final String NEXT = "shadowslave_stormwright_next";
    /**
     * Game time, in ticks, at which the next shift happens; tickSecond() resets it when it is
     * unset or implausibly far ahead.
     */
    private static final String SHIFT_AT = "shadowslave_stormwright_shift_at";
    /**
     * Set once the shift warning has been whispered so it is sent only once per cycle; shift()
     * clears it.
     */
    private static final String WARNED = "shadowslave_stormwright_warned";
    /**
     * The meter value, kept within 0..MAX_PRESSURE by setPressure().
     */
    private static final String PRESSURE = "shadowslave_stormwright_pressure";

    // ---- Buff ids ----
    static final String RING = "stormwright_ring";
    /**
     * FRONT, CELL and VORTEX time the effects stored in FRONTS, CELLS and EYES; tick() drops the
     * map entry once the buff is no longer active.
     */
    static final String FRONT = "stormwright_front";
    static final String CELL = "stormwright_cell";
    static final String VORTEX = "stormwright_vortex";
    /**
     * Times the storm's break; BREAKING remembers that one was running so its end can be detected.
     */
    static final String BREAK = "stormwright_break";

    // The storm wings.
    static final String WINGS = "stormwright_wings";
    // Game time at which the wings may be used again.
    private static final String WINGS_READY =
            "shadowslave_stormwright_wings_ready";
    // Recorded so that only the flight the wings gave is taken away again;
    // flight from other sources is left alone.
    static final String FLIGHT = "shadowslave_stormwright_flight";

    // ---- The Storm Pressure Meter ----
    // Ability use loads the meter; when it fills the storm breaks upon
    // the player.
    public static final float MAX_PRESSURE = 100f;

    // ---- The Elements ----
    public enum Element {
        /**
         * Declaration order is the stored index (0 lightning through 5 acid). shift() and
         * tickVortex use a literal six, so they assume exactly these six constants.
         */
        LIGHTNING ("lightning", 0xF5F07A, ChatFormatting.YELLOW),
        FIRE      ("fire",      0xFF6A1A, ChatFormatting.GOLD),
        HAIL      ("hail",      0xBFE8FF, ChatFormatting.AQUA),
        SAND      ("sand",      0xE0C080, ChatFormatting.YELLOW),
        ASH       ("ash",       0x6A625C, ChatFormatting.DARK_GRAY),
        ACID      ("acid",      0x9AE02A, ChatFormatting.GREEN);

        /**
         * Suffix of the translation key built in label().
         */
        public final String id;
        public final int color;
        public final ChatFormatting chat;
        /**
         * Built once per constant from color, at particle scale 1.3.
         */
        public final DustParticleOptions dust;

        Element(String id, int color, ChatFormatting chat) {
            this.id = id;
            this.color = color;
            this.chat = chat;
            // Splits the packed RGB int into three 0..1 channels by shifting and masking; for
            // example 0xFF6A1A gives 255/255 = 1.0, 106/255 ≈ 0.42 and 26/255 ≈ 0.10.
            this.dust = new DustParticleOptions(new Vector3f(
                    ((color >> 16) & 0xFF) / 255f,
                    ((color >> 8) & 0xFF) / 255f,
                    (color & 0xFF) / 255f), 1.3f);
        }

        /**
         * floorMod wraps any int, negatives included, onto the six constants: of(7) is FIRE and
         * of(-1) is ACID. tickVortex relies on this with counts above five.
         */
        static Element of(int i) {
            Element[] v = values();
            return v[Math.floorMod(i, v.length)];
        }

        /**
         * Translatable name tinted in the element's chat color, used in whispers and the
         * actionbar.
         */
        Component label() {
            return Component
                    .m_237115_("element.shadowslave.stormwright." + id)
                    .m_130940_(chat);
        }

        /**
         * SAND builds a new block particle option on every call; the other elements return shared
         * particle types.
         */
        ParticleOptions particle() {
            return switch (this) {
                case LIGHTNING -> ParticleTypes.f_175830_;
                case FIRE -> ParticleTypes.f_123744_;
                case HAIL -> ParticleTypes.f_175821_;
                case SAND -> new BlockParticleOption(
                        ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_());
                case ASH -> ParticleTypes.f_123755_;
                case ACID -> ParticleTypes.f_123753_;
            };
        }

        /**
         * The sound played at each strike, burst and shift of this element.
         */
        SoundEvent sound() {
            return switch (this) {
                case LIGHTNING -> SoundEvents.f_12521_;
                case FIRE -> SoundEvents.f_11705_;
                case HAIL -> SoundEvents.f_11983_;
                case SAND -> SoundEvents.f_12331_;
                case ASH -> SoundEvents.f_11937_;
                case ACID -> SoundEvents.f_11772_;
            };
        }
    }

    // ================= Runtime state (never persisted) =================

    // An elemental projectile, advanced a step per tick.
    private static final class Bolt {
        /**
         * Advanced by speed each tick in tickBolts; life counts the steps left before the bolt
         * bursts where it stands.
         */
        Vec3 pos;
        final Vec3 dir;
        final Element el;
        int life;

        Bolt(Vec3 pos, Vec3 dir, Element el, int life) {
            this.pos = pos;
            this.dir = dir;
            this.el = el;
            this.life = life;
        }
    }

    // A Tempest Front rolling forward -- hits enemies it passes, once
    // each per hit interval.
    private static final class Front {
        /**
         * Only pos moves, along a horizontal unit dir, so the wall keeps the height it was cast
         * at.
         */
        Vec3 pos;
        final Vec3 dir;
        final Element el;
        // enemy uuid -> last damaged tick
        final Map<UUID, Long> hitAt = new HashMap<>();

        /**
         * hitAt starts empty, so every enemy can be hit on the first tick it is touched.
         */
        Front(Vec3 pos, Vec3 dir, Element el) {
            this.pos = pos;
            this.dir = dir;
            this.el = el;
        }
    }

    // A fixed spot: where it is and what element it brings.
    private record Spot(Vec3 at, Element el) {
    }

    /**
     * Each player's bolts in flight; the entry is removed when its list empties, so busy() can
     * test for flying bolts with containsKey alone.
     */
    private static final Map<UUID, List<Bolt>> BOLTS = new HashMap<>();
    /**
     * At most one front per player; front() refuses while an entry exists.
     */
    private static final Map<UUID, Front> FRONTS = new HashMap<>();
    /**
     * cell() puts without checking, so casting again replaces the previous cell's spot.
     */
    private static final Map<UUID, Spot> CELLS = new HashMap<>();
    /**
     * The Convergence eye; breakApart removes it, and tick() removes it once VORTEX is inactive.
     */
    private static final Map<UUID, Spot> EYES = new HashMap<>();
    /**
     * Only the presence of a key matters: it is added by startBreak and removed once by endBreak
     * or onLogout.
     */
    private static final Map<UUID, Boolean> BREAKING = new HashMap<>();

    // ================= Queries =================

    public static boolean is(ServerPlayer sp) {
        // False when the player has no soul data; true only when the aspect equals STORMWRIGHT.
        return SoulDataHelper.get(sp)
                .map(d -> Aspects.STORMWRIGHT.equals(d.getAspect()))
                .orElse(false);
    }

    /** Whether the Weathervane comes into play -- held or worn. */
    private static boolean vane(ServerPlayer sp) {
        // Held or worn as a curio both count; this lengthens the warning, names the next element,
        // shortens the break and speeds calming.
        return Memories.isHeld(sp, VANE) || Memories.isWornCurio(sp, VANE);
    }

    public static Element element(ServerPlayer sp) {
        // Read afresh on each call, so running effects that call this each tick change element as
        // soon as a shift happens.
        return Element.of(persisted(sp).m_128451_(ELEMENT));
    }

    // ---- The Arsenal ----

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability ability, AspectTuning tuning) {
        // During a break every slot is refused and nothing adds pressure.
        if (breaking(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.stormwright.break_bound");
            return false;
        }
        // Slot 0 picks wings or squall by sneaking; an unknown slot returns false and adds no
        // pressure.
        boolean ok = switch (slot) {
            case 0 -> sp.m_6144_()
                    ? wings(sp, ability) : squall(sp, ability);
            case 1 -> ring(sp, ability);
            case 2 -> front(sp, ability);
            case 3 -> cell(sp, ability);
            case 4 -> converge(sp, ability);
            default -> false;
        };
        // Only a successful use loads the meter. With the defaults, ten squalls from an empty
        // meter reach 100 and start a break, unless calming happened in between.
        if (ok) {
            // The wings add their own pressure amount.
            float load = (slot == 0 && sp.m_6144_())
                    ? ability.getFloat("wings_pressure", 15f)
                    : ability.getFloat("pressure", 10f);
            addPressure(sp, load);
        }
        return ok;
    }

    /**
     * Damages the target and applies the element's effects. When
     * {@code mayChain} is set, lightning may chain on from the target
     * using the same damage.
     */
    static void strike(ServerPlayer sp, LivingEntity t, Element el,
                       float damage, float power, boolean mayChain) {
        // Zero damage skips the hit but the element's effects still land.
        if (damage > 0) {
            Ascended.hit(sp, t, damage);
        }
        // Passing the damage as chainDamage lets lightning fork with a share of the same hit;
        // without mayChain the 0 stops any fork.
        afflict(sp, t, el, power, mayChain ? damage : 0);

        // A little visual of each element, so a strike never lands unseen.
        ServerLevel level = sp.m_284548_();
        // The marker sits at 60% of the target's height, near its chest.
        Vec3 c = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0);
        level.m_8767_(el.dust, c.f_82479_, c.f_82480_, c.f_82481_, 8, 0.3, 0.3, 0.3, 0);
        level.m_8767_(el.particle(), c.f_82479_, c.f_82480_, c.f_82481_,
                5, 0.3, 0.3, 0.3, 0.03);
    }

    /**
     * One element's effects, applied to a target: lightning slows hard and,
     * when {@code chainDamage} is positive, chains to the nearest other
     * enemy; fire sets it alight; hail slows and freezes; sand blinds and
     * slows; ash weakens and darkens; acid poisons and wears down armor.
     * {@code power} scales the effect durations.
     */
    static void afflict(ServerPlayer sp, LivingEntity t, Element el,
                        float power, float chainDamage) {
        // All abilities share the flaw params for effect strength, so tuning effect_ticks changes
        // every element at once.
        AspectTuning.Params f = flaw();
        // Duration is effect_ticks × power, rounded, and never below 10: with 60 ticks, power 1
        // gives 60, 0.5 gives 30 and 0.1 gives 6, which is raised to 10.
        int ticks = Math.max(10, Math.round(
                f.getInt("effect_ticks", 60) * power));
        switch (el) {
            case LIGHTNING -> {
                // Lightning's slow has amplifier 3 for a quarter of the ticks, at least 5: 60
                // ticks gives 15.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        Math.max(5, ticks / 4), 3, false, false, false));
                // The fork picks the enemy nearest to t within chain_radius of t, skipping t
                // itself. Its strike passes mayChain false, so a chain makes one hop: a 6 damage
                // hit forks for 6 × 0.5 = 3 at half power.
                if (chainDamage > 0) {
                    // The strike forks to the nearest other foe.
                    LivingEntity next = null;
                    float reach = f.getFloat("chain_radius", 5f);
                    for (LivingEntity e : Ascended.enemies(sp, t.m_20182_(),
                            reach)) {
                        if (e == t) continue;
                        if (next == null
                                || e.m_20280_(t) < next.m_20280_(t)) {
                            next = e;
                        }
                    }
                    if (next != null) {
                        Ascended.line(sp.m_284548_(),
                                t.m_20182_().m_82520_(0, t.m_20206_() / 2, 0),
                                next.m_20182_().m_82520_(0,
                                        next.m_20206_() / 2, 0),
                                Element.LIGHTNING.dust);
                        strike(sp, next, Element.LIGHTNING,
                                chainDamage * f.getFloat("chain_ratio", .5f),
                                power * 0.5f, false);
                    }
                }
            }
            case FIRE -> {
                // Targets for which this check is true are not set alight.
                if (!t.m_5825_()) {
                    // The value passed is ticks / 20 + 1, at least 1: 60 ticks gives 4, 10 ticks
                    // gives 1.
                    t.m_20254_(Math.max(1, ticks / 20 + 1));
                }
            }
            case HAIL -> {
                // Hail slows at amplifier 1 for the full duration, unlike lightning's short,
                // harder slow.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        ticks, 1, false, true, true));
                // Freeze whatever can be frozen.
                if (t.m_142079_()) {
                    // The new value is the current one plus ticks, capped at the other measure
                    // plus ticks: current 50, ticks 60 and a measure of 140 give min(110, 200) =
                    // 110.
                    t.m_146917_(Math.min(t.m_146891_() + ticks,
                            t.m_146888_() + ticks));
                }
            }
            case SAND -> {
                // The first effect lasts half the ticks but at least 20; the slow below lasts
                // ticks / 2 with no floor, so a 10 tick strike gives it only 5.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                        Math.max(20, ticks / 2), 0, false, true, true));
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        ticks / 2, 0, false, false, false));
            }
            case ASH -> {
                t.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                        ticks, 0, false, true, true));
                // The second effect lasts half the ticks, at least 20.
                t.m_7292_(new MobEffectInstance(MobEffects.f_216964_,
                        Math.max(20, ticks / 2), 0, false, false, true));
            }
            case ACID -> {
                // Acid's timed effect lasts half the ticks, at least 20.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19614_,
                        Math.max(20, ticks / 2), 0, false, true, true));
                // And it wears down the worn armor.
                corrode(t, Math.max(1, Math.round(f.getFloat("acid_wear", 3f)
                        * power)));
            }
        }
    }

    /** Acid's own bite: durability damage to every worn armor piece.
     * Creatures without armor go unaffected. */
    private static void corrode(LivingEntity t, int amount) {
        // Every slot is visited but only armor slots are kept; empty or undamageable stacks are
        // skipped, and the callback runs if an item breaks from the wear.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) continue;
            ItemStack stack = t.m_6844_(slot);
            if (stack.m_41619_() || !stack.m_41763_()) continue;
            stack.m_41622_(amount, t, e -> e.m_21166_(slot));
        }
    }

    /** Tempest Squall -- a focused bolt of the current Element. */
    private boolean squall(ServerPlayer sp, AspectTuning.Ability ability) {
        // The bolt is fixed to the element current at cast; a later shift does not change it.
        Element el = element(sp);
        Vec3 dir = sp.m_20154_();
        // Starts 0.6 ahead of the eyes and 0.1 lower, so the first step does not begin inside the
        // caster's head.
        Vec3 start = sp.m_146892_().m_82549_(dir.m_82490_(0.6))
                .m_82520_(0, -0.1, 0);
        // Steps of life: range / speed, rounded. The defaults 28 / 2 give 14 steps, reaching about
        // 28 blocks.
        int life = Math.round(ability.getFloat("range", 28f)
                / ability.getFloat("speed", 2f));
        // computeIfAbsent keeps earlier bolts, so several can fly at once.
        BOLTS.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>())
                .add(new Bolt(start, dir, el, life));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), el.sound(),
                SoundSource.PLAYERS, 1f, 1.3f);
        return true;
    }

    /** Advance the player's bolts one tick; a bolt that hits or runs out
     * bursts. */
    private static void tickBolts(ServerPlayer sp,
                                  AspectTuning.Ability ability) {
        // Runs every tick, breaks included, so bolts already in flight still land.
        List<Bolt> list = BOLTS.get(sp.m_20148_());
        if (list == null) return;
        ServerLevel level = sp.m_284548_();
        // Speed is read each tick, so a tuning change alters bolts in mid-flight, though their
        // life was fixed at cast.
        float speed = ability.getFloat("speed", 2f);
        Iterator<Bolt> it = list.iterator();
        while (it.hasNext()) {
            Bolt b = it.next();
            Vec3 to = b.pos.m_82549_(b.dir.m_82490_(speed));
            // A block in the way ends the bolt where it hits.
            BlockHitResult block = level.m_45547_(new ClipContext(b.pos, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
            Vec3 end = block.m_6662_() == HitResult.Type.MISS
                    ? to : block.m_82450_();
            // Enemies are searched only along the clipped segment, so anything behind the wall is
            // never hit.
            LivingEntity victim = firstAlong(sp, b.pos, end, 0.7);
            Ascended.line(level, b.pos, end, b.el.dust);
            level.m_8767_(b.el.particle(), end.f_82479_, end.f_82480_, end.f_82481_,
                    2, 0.1, 0.1, 0.1, 0.01);
            // Short-circuit order matters: life is decremented only when nothing was hit this
            // step.
            if (victim != null || block.m_6662_() != HitResult.Type.MISS
                    || --b.life <= 0) {
                // A victim bursts the bolt at its mid height; otherwise the bolt bursts at the
                // wall point or where its life ran out.
                Vec3 at = victim != null
                        ? victim.m_20182_().m_82520_(0, victim.m_20206_() / 2, 0)
                        : end;
                burst(sp, at, b.el, victim, ability);
                // Removing through the iterator lets finished bolts leave during the loop.
                it.remove();
            } else {
                b.pos = end;
            }
        }
        // Dropping the empty list keeps busy() from counting a player with no bolts as busy.
        if (list.isEmpty()) {
            BOLTS.remove(sp.m_20148_());
        }
    }

    /** The bolt's ending: a struck target takes the full damage, enemies
     * around it the splash. */
    private static void burst(ServerPlayer sp, Vec3 at, Element el,
                              LivingEntity victim,
                              AspectTuning.Ability ability) {
        // Only the struck victim takes full damage with chaining; a bolt that ends without a
        // victim deals splash only.
        ServerLevel level = sp.m_284548_();
        if (victim != null) {
            strike(sp, victim, el, ability.getFloat("damage", 6f), 1f, true);
        }
        float r = ability.getFloat("splash_radius", 2.5f);
        // Splash strikes use half power and never chain; the victim is skipped so it is not struck
        // twice.
        for (LivingEntity e : Ascended.enemies(sp, at, r)) {
            if (e == victim) continue;
            strike(sp, e, el, ability.getFloat("splash_damage", 2f), 0.5f,
                    false);
        }
        // Particle spread follows the splash radius: 2.5 gives 1.25 across and about 0.83 tall.
        level.m_8767_(el.dust, at.f_82479_, at.f_82480_, at.f_82481_, 24,
                r / 2, r / 3, r / 2, 0);
        level.m_8767_(el.particle(), at.f_82479_, at.f_82480_, at.f_82481_, 14,
                r / 2, r / 3, r / 2, 0.05);
        level.m_5594_(null, BlockPos.m_274446_(at), el.sound(),
                SoundSource.PLAYERS, 1f, 0.9f);
    }

    /** First enemy whose hitbox the segment passes through, nearest first. */
    private static LivingEntity firstAlong(ServerPlayer sp, Vec3 from,
                                           Vec3 to, double width) {
        // Each enemy's center is projected onto the segment, clamped to 0..len, and its distance
        // to that closest point is compared with reach. A segment shorter than 0.01 returns null
        // at once.
        Vec3 seg = to.m_82546_(from);
        double len = seg.m_82553_();
        if (len < 0.01) return null;
        Vec3 unit = seg.m_82490_(1 / len);
        LivingEntity best = null;
        double bestT = Double.MAX_VALUE;
        // Candidates come from a sphere at the segment's midpoint with radius len / 2 + 2, which
        // covers the whole segment plus margin.
        for (LivingEntity e : Ascended.enemies(sp,
                from.m_82549_(seg.m_82490_(0.5)), len / 2 + 2)) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            double t = Math.max(0, Math.min(len, c.m_82546_(from).m_82526_(unit)));
            // Reach widens with the target's size: width 0.7, entity width 0.6 and height 1.8 give
            // 0.7 + 0.3 + 0.45 = 1.45.
            double reach = width + e.m_20205_() / 2
                    + e.m_20206_() / 4;
            // Comparing squared distances avoids a square root; the smallest t, nearest the start,
            // wins.
            if (c.m_82557_(from.m_82549_(unit.m_82490_(t))) <= reach * reach
                    && t < bestT) {
                bestT = t;
                best = e;
            }
        }
        return best;
    }

    /** The current Element in a revolving ward about the user. */
    private boolean ring(ServerPlayer sp, AspectTuning.Ability ability) {
        // Refusing while active also keeps use() from charging pressure for a ring already up.
        if (Buffs.active(sp, RING)) return false;
        Buffs.start(sp, RING, ability.getInt("duration", 160));
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11886_, SoundSource.PLAYERS,
                1f, 1.4f);
        return true;
    }

    /** The ward's drawing, and its bite once per interval. */
    private static void tickRing(ServerPlayer sp,
                                 AspectTuning.Ability ability) {
        // Uses the current element each tick, so a shift recolors the ring and changes its bite.
        ServerLevel level = sp.m_284548_();
        Element el = element(sp);
        float r = ability.getFloat("radius", 4f);
        int left = Buffs.remaining(sp, RING);
        // Three turning spokes.
        double spin = sp.f_19797_ * 0.35;
        for (int arm = 0; arm < 3; arm++) {
            double ang = spin + arm * Math.PI * 2 / 3;
            for (double h : new double[]{0.4, 1.4}) {
                double x = sp.m_20185_() + Math.cos(ang + h) * r;
                double z = sp.m_20189_() + Math.sin(ang + h) * r;
                level.m_8767_(el.dust, x, sp.m_20186_() + h, z,
                        3, 0.25, 0.25, 0.25, 0);
                level.m_8767_(el.particle(), x, sp.m_20186_() + h, z,
                        1, 0.2, 0.2, 0.2, 0.02);
            }
        }
        // Bites only on ticks where the remaining count is a multiple of interval.
        if (left % ability.getInt("interval", 10) != 0) return;
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(),
                r + 0.5)) {
            strike(sp, e, el, ability.getFloat("damage", 2f), 0.6f, true);
            // The push is horizontal; an enemy standing exactly at the center is pushed along +x
            // rather than by a zero vector.
            Vec3 out = e.m_20182_().m_82546_(sp.m_20182_())
                    .m_82542_(1, 0, 1);
            if (out.m_82556_() < 0.01) {
                out = new Vec3(1, 0, 0);
            }
            // Big creatures take the damage but are never pushed.
            if (!big(e)) {
                fling(e, out.m_82541_()
                        .m_82490_(ability.getFloat("push", 0.5f))
                        .m_82520_(0, 0.1, 0));
            }
        }
        // Sound every 40 remaining ticks, on top of the bite check.
        if (left % 40 == 0) {
            level.m_5594_(null, sp.m_20183_(), el.sound(),
                    SoundSource.PLAYERS, 0.6f, 1.1f);
        }
    }

    // ---- The wings ----
    // Sneak + primary: wings of the current element. In survival or
    // adventure they grant flight for their duration; a cooldown applies.
    private boolean wings(ServerPlayer sp, AspectTuning.Ability ability) {
        // Active wings refuse a new cast; the cooldown is checked next.
        if (Buffs.active(sp, WINGS)) return false;
        long now = sp.m_284548_().m_46467_();
        long ready = persisted(sp).m_128454_(WINGS_READY);
        if (now < ready) {
            Spell.whisper(sp, "aspect.shadowslave.stormwright.wings_wait",
                    (ready - now) / 20 + 1);
            return false;
        }
        // The cooldown starts at cast, so with 500 ticks and 200 of flight, 300 ticks remain once
        // the wings end.
        persisted(sp).m_128356_(WINGS_READY,
                now + ability.getInt("wings_cooldown", 500));
        Buffs.start(sp, WINGS, ability.getInt("wings_duration", 200));
        // Only survival and adventure players get flight and the FLIGHT flag; other modes keep
        // their own flight, and land() leaves them alone.
        if (survivalLike(sp)) {
            Abilities ab = sp.m_150110_();
            ab.f_35936_ = true;
            ab.f_35935_ = true;
            ab.m_35943_(ability.getFloat("wings_fly_speed", 0.06f));
            sp.m_6885_();
            persisted(sp).m_128379_(FLIGHT, true);
        }
        // The launch upward.
        sp.m_20256_(sp.m_20184_()
                .m_82520_(0, ability.getFloat("wings_launch", 0.9f), 0));
        sp.f_19864_ = true;

        // The wings carry the element current at cast time only in their whisper; tickWings reads
        // the element afresh each tick.
        Element el = element(sp);
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12230_,
                SoundSource.PLAYERS, 1.5f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), el.sound(),
                SoundSource.PLAYERS, 1f, 1.2f);
        level.m_8767_(el.dust, sp.m_20185_(), sp.m_20186_() + 0.2, sp.m_20189_(),
                40, 1.2, 0.2, 1.2, 0);
        Spell.whisper(sp, "aspect.shadowslave.stormwright.wings",
                el.label());
        return true;
    }

    /** The wings drawn every other tick, a flap sound every 16 ticks, and
     * a shed burst at enemies below once per shed interval. */
    private static void tickWings(ServerPlayer sp,
                                  AspectTuning.Ability ability) {
        // Drawing uses the player's tick count, while the flap and the shed use the buff's
        // remaining count.
        Element el = element(sp);
        ServerLevel level = sp.m_284548_();
		if (sp.f_19797_ % 2 == 0) {
			drawWings(level, sp, el);
		}
		int left = Buffs.remaining(sp, WINGS);
		if (left % 16 == 0) {
			level.m_5594_(null, sp.m_20183_(),
					SoundEvents.f_12230_, SoundSource.PLAYERS, 0.8f, 0.9f);
		}
		// The shed happens only on multiples of its interval; other ticks stop here.
		if (left % ability.getInt("wings_shed_interval", 20) != 0) return;
        float r = ability.getFloat("wings_shed_radius", 4f);
        // The sphere is centred r / 2 below the player, and anyone more than one block above the
        // feet is skipped, so only what lies below is struck.
        for (LivingEntity e : Ascended.enemies(sp,
                sp.m_20182_().m_82520_(0, -r / 2, 0), r)) {
            if (e.m_20186_() > sp.m_20186_() + 1) continue;
            strike(sp, e, el, ability.getFloat("wings_shed_damage", 1f),
                    0.5f, false);
        }
        level.m_8767_(el.particle(), sp.m_20185_(), sp.m_20186_() - 0.3,
                sp.m_20189_(), 10, r / 3, 0.4, r / 3, 0.05);
	}

	// Two particle wings out from the back: a beating bone line on each
	// side with webbing hanging below it, shorter toward the tips, and an
	// occasional element particle at each tip. The root sits a little
	// lower while flying or gliding.
	private static void drawWings(ServerLevel level, ServerPlayer sp, Element el) {
		// Right and back are built from the body yaw, so the wings follow the torso rather than
		// the head.
		double yaw = Math.toRadians(sp.f_20883_);
		Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
		Vec3 back = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
		// The root sits 1.35 up, or 1.25 while flying or gliding, and 0.3 behind the body.
		Vec3 root = sp.m_20182_()
				.m_82520_(0, sp.m_21255_() || sp.m_150110_().f_35935_
						? 1.25 : 1.35, 0)
				.m_82549_(back.m_82490_(0.3));
		// The beat swings between -0.45 and 0.45.
		double beat = Math.sin(sp.f_19797_ * 0.45) * 0.45;
		double span = 2.4;
		int steps = 8;
		for (int side = -1; side <= 1; side += 2) {
			for (int i = 1; i <= steps; i++) {
				// Eight points per side over 2.4 blocks, 0.3 apart.
				double d = span * i / steps;
				// The farther out, the more the beat lifts it.
				double lift = d * 0.2 + beat * d * 0.6;
				Vec3 edge = root.m_82549_(right.m_82490_(side * d))
						.m_82549_(back.m_82490_(d * 0.18))
						.m_82520_(0, lift, 0);
				// The bone.
				level.m_8767_(el.dust, edge.f_82479_, edge.f_82480_, edge.f_82481_,
						1, 0.02, 0.02, 0.02, 0);
				// Ribs of webbing drape below the bone, the outer runs
				// shorter than the inner.
				double len = 0.35 + (1 - (double) i / steps) * 1.0;
				// Inner points drape more: i = 1 gives length 1.225 and four drops, while the tip
				// (i = 8) gives 0.35 and one drop.
				for (double k = 0.3; k <= len; k += 0.3) {
					Vec3 f = edge.m_82549_(back.m_82490_(k * 0.25)).m_82520_(0, -k, 0);
					level.m_8767_(el.dust, f.f_82479_, f.f_82480_, f.f_82481_,
							1, 0.03, 0.03, 0.03, 0);
				}
				// One chance in three per call for each tip.
				if (i == steps && sp.m_217043_().m_188503_(3) == 0) {
					// An element particle at the tip now and then.
					level.m_8767_(el.particle(), edge.f_82479_, edge.f_82480_, edge.f_82481_,
							1, 0.05, 0.05, 0.05, 0.01);
				}
			}
		}
	}

    private static boolean survivalLike(ServerPlayer sp) {
        // Only survival and adventure count.
        GameType g = sp.f_8941_.m_9290_();
        return g == GameType.SURVIVAL || g == GameType.ADVENTURE;
    }

    /** Takes back the flight the wings granted, with a short slow fall. */
	static void land(ServerPlayer sp) {
		// Safe to call every tick: without the flag it returns at once, and the flag is cleared
		// before anything else.
		CompoundTag tag = persisted(sp);
		if (!tag.m_128471_(FLIGHT)) return;
		tag.m_128473_(FLIGHT);
		// A player who left survival or adventure while flying keeps the new mode's flight
		// untouched.
		if (!survivalLike(sp)) return;
		Abilities ab = sp.m_150110_();
		ab.f_35936_ = false;
		ab.f_35935_ = false;
		// The fly speed is set to a fixed 0.05 rather than restored to a saved value.
		ab.m_35943_(0.05f);
		sp.m_6885_();
		// A short slow fall so a landing mid-air is not fatal.
		sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_,
				100, 0, false, false, true));
	}

    // ---- Tempest Front -- a wall of the Element rolls forward ----
    private boolean front(ServerPlayer sp, AspectTuning.Ability ability) {
        // One front per player; FRONTS is cleared by tick() once FRONT expires.
        if (FRONTS.containsKey(sp.m_20148_())) return false;
        Vec3 look = sp.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal part, so the body yaw gives the
        // direction instead.
        if (dir.m_82556_() < 0.01) {
            dir = Vec3.m_82498_(0, sp.m_146908_());
        }
        dir = dir.m_82541_();
        Element el = element(sp);
        FRONTS.put(sp.m_20148_(),
                new Front(sp.m_20182_().m_82549_(dir.m_82490_(2)), dir, el));
        // Lifetime is distance / speed: 20 / 0.6 ≈ 33 ticks.
        int ticks = Math.round(ability.getFloat("distance", 20f)
                / ability.getFloat("speed", .6f));
        Buffs.start(sp, FRONT, ticks);
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), el.sound(),
                SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12230_,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        return true;
    }

    private static void tickFront(ServerPlayer sp,
                                  AspectTuning.Ability ability) {
        // No entry means the front was cleared by a break or logout; the leftover buff then does
        // nothing.
        Front front = FRONTS.get(sp.m_20148_());
        if (front == null) return;
        ServerLevel level = sp.m_284548_();
        front.pos = front.pos.m_82549_(front.dir.m_82490_(
                ability.getFloat("speed", .6f)));
        float half = ability.getFloat("width", 7f) / 2;
        float height = ability.getFloat("height", 4f);
        // A horizontal vector at right angles to dir, used to span the wall's width.
        Vec3 side = new Vec3(-front.dir.f_82481_, 0, front.dir.f_82479_);

        // The wall itself, drawn every other tick.
        if (sp.f_19797_ % 2 == 0) {
            // Columns one block apart from -half to half: width 7 gives eight columns, from -3.5
            // to 3.5.
            for (double s = -half; s <= half; s += 1) {
                Vec3 p = front.pos.m_82549_(side.m_82490_(s));
                level.m_8767_(front.el.dust, p.f_82479_, p.f_82480_ + height / 2,
                        p.f_82481_, 3, 0.2, height / 3, 0.2, 0);
                level.m_8767_(front.el.particle(), p.f_82479_,
                        p.f_82480_ + height / 2, p.f_82481_, 1, 0.2, height / 3, 0.2, 0.02);
            }
        }
        // What it meets is dragged along and struck.
        long now = level.m_46467_();
        int every = ability.getInt("hit_interval", 10);
        for (LivingEntity e : Ascended.enemies(sp, front.pos,
                half + 2)) {
            Vec3 rel = e.m_20182_().m_82546_(front.pos);
            // The wall is a box: sideways within half plus half the entity's width, within 1.5
            // blocks ahead or behind, and from 1 below to height above the front.
            if (Math.abs(rel.m_82526_(side)) > half + e.m_20205_() / 2) continue;
            if (Math.abs(rel.m_82526_(front.dir)) > 1.5) continue;
            if (rel.f_82480_ < -1 || rel.f_82480_ > height) continue;
            // The drag is applied every tick an enemy is inside; only the damage is rate-limited.
            if (!big(e)) {
                fling(e, front.dir.m_82490_(ability.getFloat("drag", .45f))
                        .m_82520_(0, 0.05, 0));
            }
            Long last = front.hitAt.get(e.m_20148_());
            // Damage per enemy is limited by game time: hit at 100, it can be hit again from 110
            // with interval 10.
            if (last != null && now - last < every) continue;
            front.hitAt.put(e.m_20148_(), now);
            strike(sp, e, front.el,
                    ability.getFloat("damage", 4f), 1f, true);
        }
    }

    // ---- Storm Cell -- a standing pocket of weather wherever you aim ----
    private boolean cell(ServerPlayer sp, AspectTuning.Ability ability) {
        // Places the cell where the aim ray meets a block within range.
        ServerLevel level = sp.m_284548_();
        float range = ability.getFloat("range", 32f);
        Vec3 eye = sp.m_146892_();
        BlockHitResult hit = level.m_45547_(new ClipContext(eye,
                eye.m_82549_(sp.m_20154_().m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        Vec3 at;
        if (hit.m_6662_() != HitResult.Type.MISS) {
            at = hit.m_82450_();
        } else {
            // Nothing hit -- place it on the surface at the fallback
            // distance ahead.
            Vec3 ahead = sp.m_20182_().m_82549_(new Vec3(
                    sp.m_20154_().f_82479_, 0, sp.m_20154_().f_82481_).m_82541_()
                    .m_82490_(ability.getFloat("fallback", 14f)));
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                    BlockPos.m_274446_(ahead));
            at = Vec3.m_82539_(top);
        }
        Element el = element(sp);
        // A new cast replaces any earlier cell and restarts its timer.
        CELLS.put(sp.m_20148_(), new Spot(at, el));
        Buffs.start(sp, CELL, ability.getInt("duration", 300));
        level.m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_12090_, SoundSource.PLAYERS,
                1.5f, 1.2f);
        level.m_5594_(null, BlockPos.m_274446_(at), el.sound(),
                SoundSource.PLAYERS, 2f, 0.6f);
        Spell.whisper(sp, "aspect.shadowslave.stormwright.cell", el.label());
        return true;
    }

    /**
     * Returns early if the spot was removed by a break or logout.
     */
    private static void tickCell(ServerPlayer sp,
                                 AspectTuning.Ability ability) {
        Spot c = CELLS.get(sp.m_20148_());
        if (c == null) return;
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 6f);
        float h = ability.getFloat("height", 7f);
        int left = Buffs.remaining(sp, CELL);

        if (sp.f_19797_ % 2 == 0) {
            // The cloud itself.
            level.m_8767_(ParticleTypes.f_123796_, c.at.f_82479_, c.at.f_82480_ + h,
                    c.at.f_82481_, 10, r * .6, .4, r * .6, 0.01);
            level.m_8767_(c.el.dust, c.at.f_82479_, c.at.f_82480_ + h - .5, c.at.f_82481_,
                    10, r * .6, .3, r * .6, 0);
            // The weather falling out of it.
            for (int i = 0; i < 6; i++) {
                double ang = sp.m_217043_().m_188500_() * Math.PI * 2;
                // The square root spreads points evenly over the disc instead of bunching them at
                // the centre.
                double d = Math.sqrt(sp.m_217043_().m_188500_()) * r;
                double x = c.at.f_82479_ + Math.cos(ang) * d;
                double z = c.at.f_82481_ + Math.sin(ang) * d;
                level.m_8767_(c.el.particle(), x,
                        c.at.f_82480_ + h * sp.m_217043_().m_188500_(), z,
                        1, 0, -0.3, 0, 0.1);
            }
        }
        // Damage comes only on multiples of interval.
        if (left % ability.getInt("interval", 20) != 0) return;
        List<LivingEntity> under = new ArrayList<>();
        // The search radius r + h is wide enough to cover the column tested below.
        for (LivingEntity e : Ascended.enemies(sp, c.at,
                r + h)) {
            double dx = e.m_20185_() - c.at.f_82479_;
            double dz = e.m_20189_() - c.at.f_82481_;
            double dy = e.m_20186_() - c.at.f_82480_;
            // Counts as under the cell: within r horizontally and between 3 below and h above the
            // spot.
            if (dx * dx + dz * dz <= r * r && dy > -3 && dy < h) {
                under.add(e);
            }
        }
        // The list is gathered before striking, so the strikes do not change which targets are
        // picked.
        for (LivingEntity e : under) {
            strike(sp, e, c.el, ability.getFloat("damage", 3f), 1f, false);
        }
        // A lightning cell also drops a bolt on one random target under it.
		if (c.el == Element.LIGHTNING && !under.isEmpty()) {
			// The chosen target already took the normal strike; this adds a visual bolt and a
			// chaining lightning hit of lightning_bonus.
			LivingEntity e = under.get(sp.m_217043_().m_188503_(under.size()));
			bolt(level, e.m_20182_());
			strike(sp, e, Element.LIGHTNING,
					ability.getFloat("lightning_bonus", 5f), 1f, true);
		}
        if (left % 40 == 0) {
            level.m_5594_(null, BlockPos.m_274446_(c.at), c.el.sound(),
                    SoundSource.PLAYERS, 1.2f, 0.7f);
        }
    }

    private static void bolt(ServerLevel level, Vec3 at) {
        // If the bolt cannot be created, nothing is spawned.
        LightningBolt b = EntityType.f_20465_.m_20615_(level);
        if (b == null) return;
        b.m_20219_(at);
        b.m_20874_(true);  // Visual only: no fire, no damage.
        level.m_7967_(b);
    }

    // ---- Convergence -- every Element at once ----
    // An eye of all six elements at the aimed point: it pulls enemies in,
    // strikes them with each element in turn, and bursts when it ends.
    private boolean converge(ServerPlayer sp, AspectTuning.Ability ability) {
        // One eye per player; a second cast is refused while VORTEX is active.
        if (Buffs.active(sp, VORTEX)) return false;
        ServerLevel level = sp.m_284548_();
        float range = ability.getFloat("range", 12f);
        Vec3 eye = sp.m_146892_();
        BlockHitResult hit = level.m_45547_(new ClipContext(eye,
                eye.m_82549_(sp.m_20154_().m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // On a miss the ray's end point is used; backing off half a block along the look keeps a
        // block hit from placing the eye inside the block.
        Vec3 at = hit.m_82450_().m_82546_(sp.m_20154_().m_82490_(0.5));
        EYES.put(sp.m_20148_(), new Spot(at, element(sp)));
        Buffs.start(sp, VORTEX, ability.getInt("duration", 200));
        level.m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_12090_, SoundSource.PLAYERS,
                3f, 0.5f);
        level.m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_11886_, SoundSource.PLAYERS, 2f, .5f);
        // A title for the caster.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                5, 40, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_(
                        "aspect.shadowslave.stormwright.converge_title")
                        .m_130944_(ChatFormatting.WHITE,
                                ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component
                .m_237115_("aspect.shadowslave.stormwright.converge_sub")
                .m_130940_(ChatFormatting.GRAY)));
        return true;
    }

    private static void tickVortex(ServerPlayer sp,
                                   AspectTuning.Ability ability) {
        // A missing eye means it already burst or was cleared; the leftover buff then does
        // nothing.
        Spot eyeSpot = EYES.get(sp.m_20148_());
        if (eyeSpot == null) return;
        Vec3 c = eyeSpot.at;
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 10f);
        int left = Buffs.remaining(sp, VORTEX);

        // Six elements circling the eye, each at its own distance.
        double spin = sp.f_19797_ * 0.25;
        for (int i = 0; i < 6; i++) {
            Element el = Element.of(i);
            double ang = spin + i * Math.PI / 3;
            // Each element's distance cycles from 0.3r up to about 0.97r over 20 ticks, offset by
            // 7 ticks per element; its height rises with distance, up to 3 blocks.
            double d = r * (0.3 + 0.7 * ((sp.f_19797_ + i * 7) % 20) / 20.0);
            double x = c.f_82479_ + Math.cos(ang) * d;
            double z = c.f_82481_ + Math.sin(ang) * d;
            level.m_8767_(el.dust, x, c.f_82480_ + d / r * 3, z,
                    3, 0.3, 0.3, 0.3, 0);
            level.m_8767_(el.particle(), x, c.f_82480_ + d / r * 3, z,
                    1, 0.2, 0.2, 0.2, 0.02);
        }
        // The whole of it pulls inward -- a gentle draw, not a grab.
        float pull = ability.getFloat("pull", 0.12f);
        // Only enemies more than a block from the centre are pulled, and big ones are never
        // pulled.
        for (LivingEntity e : Ascended.enemies(sp, c, r)) {
            if (big(e)) continue;
            Vec3 in = c.m_82546_(e.m_20182_());
            if (in.m_82556_() > 1) {
                fling(e, in.m_82541_().m_82490_(pull));
            }
        }
        // Each interval strikes everything in range with the next element
        // in turn.
        int every = ability.getInt("interval", 20);
        // left > 1 keeps the last tick for the burst. The element is of(left / every): with 200
        // and 20 that is of(10), ASH, then of(9), SAND, stepping backward through the order.
        if (left > 1 && left % every == 0) {
            Element el = Element.of(left / every);
            for (LivingEntity e : Ascended.enemies(sp, c, r)) {
                strike(sp, e, el,
                        ability.getFloat("damage", 4f), 0.8f, false);
            }
            level.m_5594_(null, BlockPos.m_274446_(c), el.sound(),
                    SoundSource.PLAYERS, 1.5f, 0.8f);
        }
        // And the finish -- the eye breaks open.
        if (left == 1) {
            breakApart(sp, c, ability);
        }
    }

    /**
     * Everything in radius takes final_damage and all six elements at 0.6 power with no chaining,
     * and all but big creatures are thrown out and up.
     */
    private static void breakApart(ServerPlayer sp, Vec3 c,
                                   AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 10f);
        float dmg = ability.getFloat("final_damage", 12f);
        for (LivingEntity e : Ascended.enemies(sp, c, r)) {
            Ascended.hit(sp, e, dmg);
            // Every element at once.
			for (Element el : Element.values()) {
				afflict(sp, e, el, 0.6f, 0);
			}
            // A zero offset falls back to +x, as in tickRing.
            Vec3 out = e.m_20182_().m_82546_(c).m_82542_(1, 0, 1);
            if (out.m_82556_() < 0.01) {
                out = new Vec3(1, 0, 0);
            }
            if (!big(e)) {
                fling(e, out.m_82541_()
                        .m_82490_(ability.getFloat("blast_push", 1.4f))
                        .m_82520_(0, 0.5, 0));
            }
        }
        // A visual lightning bolt marks the burst.
        bolt(level, c);
        for (Element el : Element.values()) {
            level.m_8767_(el.dust, c.f_82479_, c.f_82480_ + 1, c.f_82481_,
                    40, r / 2, 1.5, r / 2, 0);
            level.m_8767_(el.particle(), c.f_82479_, c.f_82480_ + 1, c.f_82481_,
                    20, r / 2, 1.5, r / 2, 0.1);
        }
        level.m_8767_(ParticleTypes.f_123812_,
                c.f_82479_, c.f_82480_ + 1, c.f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, BlockPos.m_274446_(c),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 2f, 0.7f);
        // Removing the eye makes tickVortex return early for any ticks left on the buff.
        EYES.remove(sp.m_20148_());
    }

    // ================= Rolling =================

    /** Move to the announced next Element, roll a new next one different
     * from it, and reset the clock. {@code first} rolls the current
     * Element at random instead, silently. */
    private static void shift(ServerPlayer sp, AspectTuning.Params params,
                              boolean first) {
        CompoundTag tag = persisted(sp);
        long now = sp.m_284548_().m_46467_();
        // The first call picks any of the six; later calls take the announced NEXT.
        int cur = first ? sp.m_217043_().m_188503_(6)
                : tag.m_128451_(NEXT);
        // Pick a new "next" away from the current element.
        int next = (cur + 1 + sp.m_217043_().m_188503_(5)) % 6;
        tag.m_128405_(ELEMENT, cur);
        tag.m_128405_(NEXT, next);
        // Every shift restarts the clock and clears the warned flag, so the next cycle warns
        // again.
        tag.m_128356_(SHIFT_AT, now + params.getInt("shift_ticks", 600));
        tag.m_128379_(WARNED, false);
        // The first call has no effects; tickSecond follows it with its own announcement.
        if (first) return;

        Element el = Element.of(cur);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(el.dust, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                30, .6, .8, .6, 0);
        level.m_5594_(null, sp.m_20183_(), el.sound(),
                SoundSource.PLAYERS, 0.8f, 1f);
        Spell.whisper(sp, "aspect.shadowslave.stormwright.shift",
                el.label());
    }

    // ================= The Storm Pressure Meter =================

    static float pressure(ServerPlayer sp) {
        return persisted(sp).m_128457_(PRESSURE);
    }

    private static void setPressure(ServerPlayer sp, float v) {
        // Clamped on write: 95 + 15 stores 100, and a negative result stores 0.
        persisted(sp).m_128350_(PRESSURE, Math.max(0, Math.min(MAX_PRESSURE, v)));
    }

    /** True while the storm is broken over the player. */
    static boolean breaking(ServerPlayer sp) {
        return Buffs.active(sp, BREAK);
    }

    private static void addPressure(ServerPlayer sp, float amount) {
        // A break stops new pressure, so the meter cannot be refilled while it runs.
        if (amount <= 0 || breaking(sp)) return;
        float before = pressure(sp);
        setPressure(sp, before + amount);
        // Reads back the clamped value, so the checks below never see more than MAX_PRESSURE.
        float p = pressure(sp);
        float warn = flaw().getFloat("warn", 70f);
        // Warns only when this step crosses warn without filling the meter: 65 + 10 = 75 warns,
        // and 95 + 10 clamps to 100 and breaks without a warning.
        if (before < warn && p >= warn && p < MAX_PRESSURE) {
            Spell.whisper(sp, "aspect.shadowslave.stormwright.pressure_warn");
        }
        if (p >= MAX_PRESSURE) {
            startBreak(sp);
        }
    }

    private static void startBreak(ServerPlayer sp) {
        // Guards against starting twice, since both addPressure and tickSecond may call this.
        if (breaking(sp)) return;
        AspectTuning.Params params = flaw();
        int ticks = params.getInt("break_ticks", 120);
        if (vane(sp)) {
            // The Weathervane halves the break by default: 120 ticks become 60.
            ticks = Math.round(ticks * params.getFloat("vane_break", .5f));
        }
        Buffs.start(sp, BREAK, ticks);
        BREAKING.put(sp.m_20148_(), true);
        // Every running ability ends with the break.
        Buffs.end(sp, RING);
        Buffs.end(sp, FRONT);
        Buffs.end(sp, CELL);
        Buffs.end(sp, VORTEX);
        // The wings too.
        Buffs.end(sp, WINGS);
        land(sp);
        FRONTS.remove(sp.m_20148_());
        CELLS.remove(sp.m_20148_());
        EYES.remove(sp.m_20148_());

        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12090_, SoundSource.PLAYERS,
                2f, .6f);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11886_, SoundSource.PLAYERS,
                2f, .4f);
        Spell.say(sp, "aspect.shadowslave.stormwright.break");
    }

    /** The breaking itself -- the current element lashing out of the body.
     * It does not care who or what it is near. */
    private static void tickBreak(ServerPlayer sp, AspectTuning.Params params) {
        ServerLevel level = sp.m_284548_();
        Element el = element(sp);
        float r = params.getFloat("break_radius", 6f);
        int left = Buffs.remaining(sp, BREAK);

        // The element swirling around the player.
        double spin = sp.f_19797_ * 0.5;
        // Four swirl points at right angles, each jittered in angle, distance and height.
        for (int i = 0; i < 4; i++) {
            double ang = spin + i * Math.PI / 2
                    + sp.m_217043_().m_188500_() * .6;
            double d = r * (0.4 + 0.6 * sp.m_217043_().m_188500_());
            double x = sp.m_20185_() + Math.cos(ang) * d;
            double z = sp.m_20189_() + Math.sin(ang) * d;
            double y = sp.m_20186_() + sp.m_217043_().m_188500_() * 3;
            level.m_8767_(el.dust, x, y, z, 3, 0.3, 0.3, 0.3, 0);
            level.m_8767_(el.particle(), x, y, z, 1, 0.3, 0.3, 0.3, 0.05);
        }

        // Lashes only on multiples of lash_interval.
        if (left % params.getInt("lash_interval", 20) != 0) return;
        // Lash every living thing in range, allies included.
        float dmg = params.getFloat("lash_damage", 3f);
        // The box is inflated by r, then the distance test trims it to a sphere; the player is
        // excluded here and handled apart below.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(r),
                e -> e != sp && e.m_6084_() && !e.m_5833_()
                        && e.m_20280_(sp) <= r * r)) {
            // Targets take direct damage credited to the player, not the strike path, and no
            // chaining.
            e.m_6469_(sp.m_269291_().m_269075_(sp), dmg);
			afflict(sp, e, el, 0.6f, 0);
			Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
			level.m_8767_(el.dust, c.f_82479_, c.f_82480_, c.f_82481_, 6, 0.3, 0.3, 0.3, 0);
		}
        // And the player does not escape their own storm.
        sp.m_6469_(sp.m_269291_().m_269425_(),
                params.getFloat("self_lash", 2f));
        // The self-affliction uses self_power, 0.5 by default, weaker than the 0.6 dealt to
        // others.
        afflict(sp, sp, el, params.getFloat("self_power", 0.5f), 0);
        if (el == Element.LIGHTNING) {
            // The visual bolt lands at a random point within r / 2 on each horizontal axis.
            bolt(level, sp.m_20182_().m_82520_(
                    (sp.m_217043_().m_188500_() - 0.5) * r,
                    0,
                    (sp.m_217043_().m_188500_() - 0.5) * r));
        }
        level.m_5594_(null, sp.m_20183_(), el.sound(),
                SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    private static void endBreak(ServerPlayer sp) {
        BREAKING.remove(sp.m_20148_());
        // The meter resets to pressure_after (0 by default), clamped like any write.
        setPressure(sp, flaw().getFloat("pressure_after", 0f));
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11937_, SoundSource.PLAYERS,
                1f, .6f);
        Spell.whisper(sp, "aspect.shadowslave.stormwright.break_end");
    }

    /** Any ability still running -- pressure does not calm meanwhile. */
    private static boolean busy(ServerPlayer sp) {
        // Flying bolts count as busy, so the meter does not calm until they land.
        return Buffs.active(sp, RING) || Buffs.active(sp, WINGS)
                || Buffs.active(sp, FRONT) || Buffs.active(sp, CELL)
                || Buffs.active(sp, VORTEX) || BOLTS.containsKey(sp.m_20148_());
    }

    // ================= Ticking =================

    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float amount,
                              AspectTuning tuning) {
        // Uses the passed tuning, not the loader, for its chance and power.
        AspectTuning.Params params = tuning.flaw();
        // Melee hits sometimes carry the current element.
        if (target.m_6084_()
                && sp.m_217043_().m_188501_() < params.getFloat("touch_chance",
                        0.3f)) {
			Element el = element(sp);
			afflict(sp, target, el, params.getFloat("touch_power", 0.5f), 0);
			Vec3 c = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
			sp.m_284548_().m_8767_(el.dust, c.f_82479_, c.f_82480_, c.f_82481_,
					8, 0.3, 0.3, 0.3, 0);
		}
	}

    @Override
	public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
		// A running break is ticked; once its buff is gone, the leftover BREAKING key triggers
		// endBreak exactly once.
		if (breaking(sp)) {
			tickBreak(sp, tuning.flaw());
		} else if (BREAKING.containsKey(sp.m_20148_())) {
			endBreak(sp);
		}
		// Bolts advance even during a break, since startBreak does not clear them.
		tickBolts(sp, tuning.primary());
		if (Buffs.active(sp, RING)) {
			tickRing(sp, tuning.secondary());
		}
		// land() runs every tick the wings are down, so flight ends however the buff stopped.
		if (Buffs.active(sp, WINGS)) {
			tickWings(sp, tuning.primary());
		} else {
			// However the wings ended, their flight ends with them.
			land(sp);
		}
		// Each else branch drops the map entry whose buff has ended, so the maps never outlive
		// their timers.
		if (Buffs.active(sp, FRONT)) {
			tickFront(sp, tuning.tertiary());
		} else {
			FRONTS.remove(sp.m_20148_());
		}
		if (Buffs.active(sp, CELL)) {
			tickCell(sp, tuning.fourth());
		} else {
			CELLS.remove(sp.m_20148_());
		}
		if (Buffs.active(sp, VORTEX)) {
			tickVortex(sp, tuning.fifth());
		} else {
			EYES.remove(sp.m_20148_());
		}
	}

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Each ability's ticker receives the tuning matching its slot, while this uses flaw
        // params.
        CompoundTag tag = persisted(sp);
        AspectTuning.Params params = tuning.flaw();

        // One-time setup: the first element (bit 4) and the Weathervane
        // memory (bit 1).
        int got = tag.m_128451_(GRANTED);
        if ((got & 4) == 0) {
            shift(sp, params, true);
            Spell.say(sp, "aspect.shadowslave.stormwright.awaken",
                    element(sp).label());
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12090_, SoundSource.PLAYERS,
                    0.8f, 1.4f);
            got |= 4;
        }
        if ((got & 1) == 0) {
            // The grant is retried each call until it succeeds or the memory is already owned.
            if (Memories.grant(sp, VANE, true)
                    || data.ownedMemory(VANE) != null) {
                got |= 1;
            }
        }
        tag.m_128405_(GRANTED, got);

        // The timed element shift; the Weathervane warns earlier and names
        // the next element.
        long now = sp.m_284548_().m_46467_();
        long at = tag.m_128454_(SHIFT_AT);
        // An unset time, or one more than twice shift_ticks ahead, is reset: with 600, a time 2000
        // ticks ahead exceeds 1200 and becomes now + 600.
        if (at <= 0 || at - now > params.getInt("shift_ticks", 600) * 2L) {
            tag.m_128356_(SHIFT_AT, now + params.getInt("shift_ticks", 600));
            at = tag.m_128454_(SHIFT_AT);
        }
        // The Weathervane widens the warning window from 60 to 200 ticks by default.
        long warnTicks = vane(sp)
                ? params.getInt("vane_warn_ticks", 200)
                : params.getInt("warn_ticks", 60);
        if (now >= at) {
            shift(sp, params, false);
        } else if (at - now <= warnTicks && !tag.m_128471_(WARNED)) {
            tag.m_128379_(WARNED, true);
            if (vane(sp)) {
                Spell.whisper(sp,
                        "aspect.shadowslave.stormwright.warn_vane",
                        Element.of(tag.m_128451_(NEXT)).label());
            } else {
                Spell.whisper(sp, "aspect.shadowslave.stormwright.warn");
            }
        }

        // The meter calms while no ability is running.
        if (!breaking(sp)) {
            float p = pressure(sp);
            // A full meter without a break can exist after a logout mid-break; the break restarts
            // here.
            if (p >= MAX_PRESSURE) {
                startBreak(sp);
            } else if (p > 0 && !busy(sp)) {
                float calm = params.getFloat("calm", 2f);
                if (vane(sp)) {
                    calm *= params.getFloat("vane_calm", 1.5f);
                }
                setPressure(sp, p - calm);
            }
        }

        showSky(sp, params);
    }

    /** Element read-out and Storm Pressure Meter on the actionbar. */
    private static void showSky(ServerPlayer sp, AspectTuning.Params params) {
        // Nothing is shown while a transformation is active.
        if (Transformations.active(sp)) return;
        if (breaking(sp)) {
            sp.m_5661_(Component
                    .m_237110_("aspect.shadowslave.stormwright.break_timer",
                            Buffs.remaining(sp, BREAK) / 20 + 1)
                    .m_130940_(ChatFormatting.DARK_RED), true);
            return;
        }
        CompoundTag tag = persisted(sp);
        Element el = element(sp);
        // Seconds to the next shift, never below 1, since a past time is clamped to 0 first.
        long left = Math.max(0, tag.m_128454_(SHIFT_AT)
                - sp.m_284548_().m_46467_()) / 20 + 1;
        Component line = vane(sp)
                ? Component.m_237110_(
                        "aspect.shadowslave.stormwright.meter_vane",
                        el.label(), left,
                        Element.of(tag.m_128451_(NEXT)).label())
                : Component.m_237110_(
                        "aspect.shadowslave.stormwright.meter",
                        el.label(), left);
        float p = pressure(sp);
        // The bar appears only from 1 upward; p 47 gives round(4.7) = 5 filled and 5 empty cells,
        // and the shown number is truncated to 47.
        if (p >= 1) {
            int filled = Math.round(p / 10);
            line = Component.m_237119_()
                    .m_7220_(line)
                    .m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237110_(
                            "aspect.shadowslave.stormwright.pressure",
                            "■".repeat(filled)
                                    + "□".repeat(10 - filled),
                            (int) p)
                            .m_130940_(p >= params.getFloat("warn", 70f)
                                    ? ChatFormatting.RED : ChatFormatting.GRAY));
        }
        sp.m_5661_(line, true);
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        // Restoring a full meter makes tickSecond restart the break on return.
        if (breaking(sp)) {
            // A break cut short by logging out starts again on return.
            setPressure(sp, MAX_PRESSURE);
        }
        BREAKING.remove(id);
        Buffs.end(sp, BREAK);
		// Flight is taken back before the wings' buff ends; land() checks only the FLIGHT flag,
		// not the buff.
		land(sp);
		Buffs.end(sp, WINGS);
		BOLTS.remove(id);
        FRONTS.remove(id);
        CELLS.remove(id);
        EYES.remove(id);
        Buffs.end(sp, RING);
        Buffs.end(sp, FRONT);
        Buffs.end(sp, CELL);
        Buffs.end(sp, VORTEX);
    }

    // ================= Small machinery =================

    private static boolean big(LivingEntity e) {
        // Any one test marks a creature as big: the world boss class, the nightmare boss tag, the
        // bosses entity type tag, or a width above 2.5; big creatures are never pushed or pulled.
        return e instanceof WorldBossEntity
                || e.m_19880_().contains("shadowslave.nightmare_boss")
                || e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || e.m_20205_() > 2.5f;
    }

    private static void fling(LivingEntity e, Vec3 v) {
        double resist = e.m_21133_(Attributes.f_22278_);
        // The push shrinks by the attribute value, floored at zero: 0.4 keeps 60%, and 1 or more
        // cancels it.
        Vec3 push = v.m_82490_(Math.max(0, 1 - resist));
        e.m_20256_(e.m_20184_().m_82549_(push));
        e.f_19864_ = true;
    }

    static AspectTuning.Params flaw() {
        // Fetched from the loader on each call, for static paths that are not handed a tuning.
        return AspectTuningLoader.get(Aspects.STORMWRIGHT).flaw();
    }

    static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        // Creates the sub-tag on first use, so callers always get a tag to read and write; every
        // persisted key here lives in it.
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }
}
