/*
 * Runs a creature-form aspect whose five slotted abilities share one heat meter. use() checks the
 * guards and then starts a timed buff, or runs evolve at once. tick() drives each running buff
 * every tick, pins the player while dormant and ends a finished discharge. tickSecond() handles
 * cooling, passive attributes, heat leak and the action-bar meter. Heat lives in the persisted tag
 * and is clamped to 0..MAX_HEAT; reaching the top outside a discharge starts dormancy, which
 * wake() clears once the dormant buff lapses. Other per-player state sits in static maps keyed by
 * UUID, and onLogout clears it.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.registry.ModSounds;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds no instance fields, so all per-player state is in the static maps below and one instance
 * can serve every player.
 */
public class GodIncarnate implements AspectBehavior {

    /**
     * The crane counts when it is held or worn as a curio; it shortens dormancy and speeds
     * cooling.
     */
    public static final ResourceLocation CRANE = TalnoLix.id("makis_crane");

    /**
     * Bit flags: 4 marks that the awaken message has been shown, 1 marks that the crane was
     * granted or was already owned.
     */
    private static final String GRANTED = "shadowslave_god_incarnate";
    /**
     * Heat is stored in the PlayerPersisted subtag through persisted(), while the stage key is
     * read and written on the root persistent data.
     */
    private static final String HEAT = "shadowslave_god_incarnate_heat";
    private static final String STAGE = "shadowslave_god_incarnate_stage";

    /**
     * Buff keys passed to Buffs; a buff's remaining ticks drive each ability's timing in tick().
     */
    private static final String BREATH = "god_incarnate_breath";
    private static final String DORSAL = "god_incarnate_dorsal";
    private static final String TAIL = "god_incarnate_tail";
    private static final String DISCHARGE = "god_incarnate_discharge";
    private static final String DORMANT = "god_incarnate_dormant";

    /** the atomic meter tops out here; reaching it outside a discharge goes dormant */
    public static final float MAX_HEAT = 100f;
    /** the last evolution stage */
    public static final int FIFTH_FORM = 4;

    /**
     * Fixed modifier ids let setModifier find and replace its own modifier each time instead of
     * stacking a new one.
     */
    private static final UUID HEALTH_ID = UUID.fromString("6b1f3c2e-0d5a-4f7e-9a51-3c1e7a9d0b01");
    private static final UUID ARMOR_ID = UUID.fromString("6b1f3c2e-0d5a-4f7e-9a51-3c1e7a9d0b02");
    private static final UUID KNOCKBACK_ID = UUID.fromString("6b1f3c2e-0d5a-4f7e-9a51-3c1e7a9d0b03");

    /**
     * Dust colours: ATOMIC for beams and volleys, CORE for the beam's inner line, MOLTEN for
     * evolve, adapted hits and high heat.
     */
    private static final DustParticleOptions ATOMIC = new DustParticleOptions(new Vector3f(0.62f, 0.35f, 1.0f), 1.6f);
    private static final DustParticleOptions CORE = new DustParticleOptions(new Vector3f(0.95f, 0.85f, 1.0f), 0.9f);
    private static final DustParticleOptions MOLTEN = new DustParticleOptions(new Vector3f(1.0f, 0.25f, 0.1f), 1.2f);

    /** recent hurts, newest last; evolve adapts to the dominant kind */
    private record Hurt(String kind, float amount, long time) {}
    /**
     * Trimmed in onTakeDamage to 64 entries and 1200 ticks, read by evolve, and cleared by evolve
     * and on logout.
     */
    private static final Map<UUID, Deque<Hurt>> HURTS = new HashMap<>();
    /** damage types the body has adapted to, type to expiry gametime */
    private static final Map<UUID, Map<String, Long>> ADAPTED = new HashMap<>();
    /** targets already hit this rotation, so one pass hurts a target once */
    private static final Map<UUID, Set<UUID>> SWEPT = new HashMap<>();
    /** the tail's rotor: start tick and start yaw */
    private static final Map<UUID, float[]> SWEEP = new HashMap<>();
    /** players mid-discharge, so an ended discharge leaves them at full heat */
    private static final Set<UUID> DISCHARGING = new HashSet<>();
    /** dormant holds you still; the server snaps you back to this spot */
    private static final Map<UUID, Vec3> STILL = new HashMap<>();

    /**
     * False when the player has no soul data, as well as when the aspect differs.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.GOD_INCARNATE.equals(d.getAspect())).orElse(false);
    }

    private static boolean crane(ServerPlayer sp) {
        return Memories.isHeld(sp, CRANE) || Memories.isWornCurio(sp, CRANE);
    }

    /**
     * Dormancy is just the DORMANT buff; STILL separately marks that wake() has yet to run.
     */
    private static boolean dormant(ServerPlayer sp) {
        return Buffs.active(sp, DORMANT);
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Dormancy and a running discharge block every slot, evolve included, and the caster gets
        // a whisper explaining why.
        if (dormant(sp)) { Spell.whisper(sp, "aspect.shadowslave.god_incarnate.dormant_bound"); return false; }
        if (Buffs.active(sp, DISCHARGE)) { Spell.whisper(sp, "aspect.shadowslave.god_incarnate.discharging"); return false; }
        // Slots 0 to 4 map to breath, dorsal, evolve, tail and discharge; any other slot does
        // nothing and returns false.
        return switch (slot) {
            case 0 -> breath(sp, a);
            case 1 -> dorsal(sp, a);
            case 2 -> evolve(sp, a);
            case 3 -> tail(sp, a);
            case 4 -> discharge(sp, a);
            default -> false;
        };
    }

    // --- atomic breath ------------------------------------------------------

    private boolean breath(ServerPlayer sp, AspectTuning.Ability a) {
        // already breathing: ignore the press
        if (Buffs.active(sp, BREATH)) return false;
        // The buff covers smoke plus beam, 15 + 40 = 55 ticks by default; tickBreath reads the
        // remaining ticks, so above 40 is the smoke phase and 40 or below is the beam.
        Buffs.start(sp, BREATH, a.getInt("smoke_ticks", 15) + a.getInt("beam_ticks", 40));
        // The effect lasts exactly as long as the breath buff, at amplifier 2.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, a.getInt("smoke_ticks", 15) + a.getInt("beam_ticks", 40), 2, false, false, false));
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.5f, 0.5f);
        level.m_5594_(null, sp.m_20183_(), ModSounds.ATOMIC_CHARGE.get(), SoundSource.PLAYERS, 2, 1f);
        // Heat is added after the buff starts, so if this pushes heat to the top, goDormant ends
        // the breath buff straight away.
        addHeat(sp, a.getFloat("heat", 20f));
        return true;
    }

    /**
     * Called every tick while BREATH is active, using the primary ability's parameters.
     */
    private static void tickBreath(ServerPlayer sp, AspectTuning.Ability a) {
        int left = Buffs.remaining(sp, BREATH);
        int beamTicks = a.getInt("beam_ticks", 40);
        // The beam starts 0.15 below the eye position.
        Vec3 mouth = sp.m_146892_().m_82520_(0, -0.15, 0);
        Vec3 look = sp.m_20154_();
        ServerLevel level = sp.m_284548_();

        if (left > beamTicks) {
            // the charge: a cone of smoke before the beam fires
            float range = a.getFloat("smoke_range", 6f);
            // Six smoke particles a tick, each given a random forward speed of 0.6 to 1.1 and a
            // sideways jitter of up to ±0.2 per axis.
            for (int i = 0; i < 6; i++) {
                Vec3 v = look.m_82490_(0.6 + sp.m_217043_().m_188500_() * 0.5)
                        .m_82520_((sp.m_217043_().m_188500_() - 0.5) * 0.4, (sp.m_217043_().m_188500_() - 0.5) * 0.4, (sp.m_217043_().m_188500_() - 0.5) * 0.4);
                level.m_8767_(ParticleTypes.f_123755_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, v.f_82479_, v.f_82480_, v.f_82481_, 1.0);
                level.m_8767_(ParticleTypes.f_123744_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, v.f_82479_, v.f_82480_, v.f_82481_, 0.8);
            }
            // The smoke burns every fifth remaining tick, so about twice in the default 15-tick
            // charge.
            if (left % 5 == 0) {
                for (LivingEntity e : Ascended.enemies(sp, mouth, range)) {
                    Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0f, 0).m_82546_(mouth);
                    // Skips targets at the mouth, whose offset cannot be normalised, and any
                    // target outside the cone where the dot with the look exceeds 0.6, roughly 53
                    // degrees off-axis.
                    if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < 0.6) continue;
                    Ascended.hit(sp, e, a.getFloat("smoke_damage", 2f));
                    e.m_20254_(3);   // the smoke sets the target alight
                }
            }
            return;
        }

        // the beam phase
        if (left == beamTicks) {
            // Remaining ticks fall by one each tick, so this matches once and the firing sounds
            // play only when the beam starts.
            level.m_5594_(null, sp.m_20183_(), ModSounds.ATOMIC_FIRE.get(), SoundSource.PLAYERS, 2, 1f);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2f, 0.7f);
        }

        // With pulse 5, ticks where left is divisible by 5 carry damage; the rest pass 0, so beam
        // only draws on them.
        boolean pulse = left % a.getInt("pulse", 5) == 0;   // drawn every other tick; damage every few ticks
        // A null hit set means the breath can hurt the same target on every pulse.
        beam(sp, mouth, look, a.getFloat("range", 40f), a.getFloat("width", 1f),
                pulse ? a.getFloat("damage", 4f) : 0f, sp.f_19797_ % 2 == 0, null, 0);

        // A looping hum every ten remaining ticks while the beam runs.
        if (left % 10 == 0) level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 1.5f, 1.8f);
    }

    /** the atomic stream: casts to the first block, draws it, hurts enemies near the line. returns hits */
    private static int beam(ServerPlayer sp, Vec3 from, Vec3 dir, float range, float width, float damage,
                            boolean draw, Set<UUID> once, int fireSeconds) {
        // Shared by breath, tail rotor and discharge; damage 0 means draw-only, and the once set
        // limits each target to one hit.
        ServerLevel level = sp.m_284548_();
        // The far point is range blocks along the normalised direction; the clip stops at the
        // first collider block and ignores fluids, so walls cut the beam short.
        Vec3 to = from.m_82549_(dir.m_82541_().m_82490_(range));
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        Vec3 end = hit.m_82450_();

        if (draw) {
            Ascended.line(level, from, end, ATOMIC);
            Ascended.line(level, from, end, CORE);
            // impact sparks at the end of the beam
            level.m_8767_(ParticleTypes.f_123810_, end.f_82479_, end.f_82480_, end.f_82481_, 3, 0.2, 0.2, 0.2, 0.05);
            level.m_8767_(ParticleTypes.f_123813_, end.f_82479_, end.f_82480_, end.f_82481_, 1, 0, 0, 0, 0);
        }
        // Draw-only calls end here, after the particles.
        if (damage <= 0f) return 0;

        Vec3 seg = end.m_82546_(from);
        double len = seg.m_82553_();
        // A beam that starts against a block has near-zero length and hurts nothing.
        if (len < 0.01) return 0;
        Vec3 unit = seg.m_82490_(1.0 / len);
        int hits = 0;
        // Candidates come from a sphere centred on the segment's midpoint, with radius half its
        // length plus 3, so targets beside either end are included.
        for (LivingEntity e : Ascended.enemies(sp, from.m_82549_(seg.m_82490_(0.5)), len / 2 + 3)) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0f, 0);
            // Projecting the target centre onto the line and clamping to [0, len] gives the
            // nearest point on the segment; from the origin along +x with len 10, a centre at (12,
            // 0, 1) gives t = 10 and squared distance 5.
            double t = Math.max(0, Math.min(len, c.m_82546_(from).m_82526_(unit)));
            // With width 1 and a 0.6 wide, 1.8 tall target, reach is 1 + 0.3 + 0.45 = 1.75 and
            // reach squared about 3.06, so the example above misses.
            double reach = width + e.m_20205_() / 2 + e.m_20206_() / 4;
            if (c.m_82557_(from.m_82549_(unit.m_82490_(t))) > reach * reach) continue;
            // Set.add returns false for an id already present, so a shared set lets each target
            // take one hit per tail rotation.
            if (once != null && !once.add(e.m_20148_())) continue;
            Ascended.hit(sp, e, damage);
            if (fireSeconds > 0) e.m_20254_(fireSeconds);
            level.m_8767_(ATOMIC, c.f_82479_, c.f_82480_, c.f_82481_, 8, 0.3, 0.3, 0.3, 0.0);
            hits++;
        }
        return hits;
    }

    // --- dorsal discharge ---------------------------------------------------

    private boolean dorsal(ServerPlayer sp, AspectTuning.Ability a) {
        // Dorsal does no damage on the press; tick() fires a volley every interval while the buff
        // lasts, 120 / 10 = 12 volleys with defaults.
        Buffs.start(sp, DORSAL, a.getInt("duration", 120));
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.5f, 1.4f);
        level.m_8767_(ATOMIC, sp.m_20185_(), sp.m_20186_() + 1.4, sp.m_20189_(), 40, 0.3, 0.5, 0.3, 0.02);
        Spell.whisper(sp, "aspect.shadowslave.god_incarnate.dorsal");
        return true;
    }

    /** hits up to max nearest visible enemies and destroys nearby hostile projectiles */
    private static void volley(ServerPlayer sp, float radius, int max, float damage, float projectileRadius, float heat) {
        ServerLevel level = sp.m_284548_();
        Vec3 back = backOf(sp);
        // Copied into a new list so the sort does not touch the list returned by Ascended.enemies.
        List<LivingEntity> targets = new ArrayList<>(Ascended.enemies(sp, sp.m_20182_(), radius));
        // Sorted nearest first by squared distance, so max picks the closest targets.
        targets.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));
        int n = 0;
        for (LivingEntity e : targets) {
            // n only counts targets actually hit, so hidden targets are skipped without using up
            // the cap.
            if (n >= max) break;
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0f, 0);
            if (!sp.m_142582_(e)) continue;   // needs line of sight
            Ascended.line(level, back, c, ATOMIC);
            Ascended.hit(sp, e, damage);
            level.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_, c.f_82481_, 4, 0.2, 0.2, 0.2, 0.03);
            n++;
        }
        // destroy moving projectiles not fired by the caster or an ally
        for (Projectile p : level.m_6443_(Projectile.class, sp.m_20191_().m_82400_(projectileRadius),
                px -> {
                    // Ignores the caster's own projectiles and ones nearly at rest, with squared
                    // speed up to 0.01, about 0.1 blocks per tick.
                    if (px.m_19749_() == sp || px.m_20184_().m_82556_() <= 0.01) return false;
                    Entity owner = px.m_19749_();
                    // Projectiles with no living owner count as hostile; a living owner is spared
                    // only when Allies marks them friendly.
                    return !(owner instanceof LivingEntity o) || !Allies.isFriendly(sp.m_20148_(), o);
                })) {
            Ascended.line(level, back, p.m_20182_(), ATOMIC);
            level.m_8767_(ParticleTypes.f_123813_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 1, 0, 0, 0, 0);
            // Removes the projectile after drawing a line to it.
            p.m_146870_();
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.9f);
        // Discharge volleys pass 0 heat, so only dorsal volleys warm the meter.
        if (heat > 0f) addHeat(sp, heat);
    }

    // --- evolution ----------------------------------------------------------

    private boolean evolve(ServerPlayer sp, AspectTuning.Ability a) {
        // Evolve works at once on use, with no buff: it adapts to the damage taken, heals, vents
        // heat and may raise the stage.
        long now = sp.m_284548_().m_46467_();
        Deque<Hurt> hurts = HURTS.get(sp.m_20148_());

        // adapt to the dominant damage recently taken
        Map<String, Float> totals = new HashMap<>();
        if (hurts != null) {
            // Only hurts from the last window ticks, 400 by default, count toward the totals,
            // summed by damage kind.
            long since = now - a.getInt("window", 400);
            for (Hurt h : hurts) if (h.time >= since) totals.merge(h.kind, h.amount, Float::sum);
        }
        String kind = null;
        float most = 0f;
        // Strict greater-than picks the largest total; ties go to whichever the HashMap yields
        // first.
        for (Map.Entry<String, Float> e : totals.entrySet())
            if (e.getValue() > most) { most = e.getValue(); kind = e.getKey(); }

        // The top kind must total at least min_damage; taking 4 fire and 3 of another kind totals
        // 4 for fire, below 6, so nothing happens and no heat is vented.
        if (kind == null || most < a.getFloat("min_damage", 6f)) {
            // not enough recent damage to adapt to
            Spell.whisper(sp, "aspect.shadowslave.god_incarnate.nothing_to_evolve");
            return false;
        }

        Map<String, Long> adapted = ADAPTED.computeIfAbsent(sp.m_20148_(), k -> new LinkedHashMap<>());
        // Expired adaptations are purged here, and only here.
        adapted.entrySet().removeIf(e -> e.getValue() < now);   // drop expired adaptations
        // Removing the kind first means re-adapting moves it to the newest place in the
        // insertion-ordered map.
        adapted.remove(kind);
        while (adapted.size() >= a.getInt("max_adapt", 3)) adapted.remove(adapted.keySet().iterator().next());
        // Evictions drop the oldest first: with max 3 and A, B, C held, adapting D removes A and
        // then adds D for 2400 ticks.
        adapted.put(kind, now + a.getInt("adapt_ticks", 2400));
        // Clearing the history means a later evolve needs fresh damage.
        HURTS.remove(sp.m_20148_());   // start a fresh damage history

        // heal and vent heat
        sp.m_5634_(sp.m_21233_() * a.getFloat("heal", 0.3f));
        // Heals 30% of max health by default, then vents 20 heat; setHeat keeps the result at or
        // above 0.
        setHeat(sp, heat(sp) - a.getFloat("vent", 20f));

        ServerLevel level = sp.m_284548_();
        level.m_8767_(MOLTEN, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 60, 0.5, 0.9, 0.5, 0.0);
        level.m_8767_(ParticleTypes.f_123755_, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2, 0.5f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12616_, SoundSource.PLAYERS, 1, 0.4f);
        Spell.whisper(sp, "aspect.shadowslave.god_incarnate.adapted", kindName(kind));

        // Adaptation, healing and venting happen even at the top stage; only the stage climb stops
        // at max_stage.
        int stage = stage(sp);
        if (stage < a.getInt("max_stage", FIFTH_FORM)) {
            stage++;
            // The stage is written to the root persistent data, where stage() reads it.
            sp.getPersistentData().m_128405_(STAGE, stage);
            // Here applyStage uses evolve's own parameters; tickSecond re-applies it every second
            // with the tertiary ability's.
            applyStage(sp, a);
            // The message key is capped at form 4, so a max_stage above FIFTH_FORM reuses the last
            // form's text.
            Spell.say(sp, "aspect.shadowslave.god_incarnate.form." + Math.min(stage, FIFTH_FORM));
            if (stage >= FIFTH_FORM) level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        return true;
    }

    private static Component kindName(String kind) {
        // translated name, falling back to the raw damage type id
        return Component.m_264568_("aspect.shadowslave.god_incarnate.kind." + kind, kind);
    }

    /**
     * Read by applyStage and by evolve for the stage climb.
     */
    static int stage(ServerPlayer sp) { return sp.getPersistentData().m_128451_(STAGE); }

    /** extra health and armor per evolution stage */
    private static void applyStage(ServerPlayer sp, AspectTuning.Params a) {
        // Stage 3 with defaults adds 12 health and 3 armor; stage 0 passes 0, which setModifier
        // treats as removing the modifier.
        int stage = stage(sp);
        setModifier(sp, Attributes.f_22276_, HEALTH_ID, "God Incarnate form", stage * a.getFloat("stage_health", 4f));
        setModifier(sp, Attributes.f_22284_, ARMOR_ID, "God Incarnate form", stage * a.getFloat("stage_armor", 1f));
    }

    /**
     * Counts an adaptation whose expiry is at or after the current game time, even if evolve has
     * not yet purged it.
     */
    private static boolean adapted(ServerPlayer sp, String kind) {
        Map<String, Long> m = ADAPTED.get(sp.m_20148_());
        if (m == null) return false;
        Long until = m.get(kind);
        return until != null && until >= sp.m_284548_().m_46467_();
    }

    // --- tail whip ----------------------------------------------------------

    private boolean tail(ServerPlayer sp, AspectTuning.Ability a) {
        // When the ability's sweep_ticks matches the period tick() passes to tickSweep, one press
        // gives exactly one full turn.
        Buffs.start(sp, TAIL, a.getInt("sweep_ticks", 30));
        startSweep(sp);
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2, 0.5f);
        addHeat(sp, a.getFloat("heat", 30f));
        return true;
    }

    /**
     * Stores the start tick as a float and the yaw plus 180 so the rotor starts pointing behind; a
     * new empty hit set begins each rotation.
     */
    private static void startSweep(ServerPlayer sp) {
        SWEEP.put(sp.m_20148_(), new float[]{sp.f_19797_, sp.m_146908_() + 180f});
        SWEPT.put(sp.m_20148_(), new HashSet<>());
    }

    /** the rotor: one full rotation per period, two beam samples per tick from the tail */
    private static void tickSweep(ServerPlayer sp, int period, float range, float damage, int fireSeconds) {
        float[] s = SWEEP.get(sp.m_20148_());
        if (s == null) return;
        // A fraction of the turn; with period 30 and 15 ticks elapsed, progress is 0.5, half a
        // turn from the start yaw.
        float progress = (sp.f_19797_ - s[0]) / period;
        // At a full turn the rotor restarts from the current facing, and the new hit set lets
        // targets be hit again.
        if (progress >= 1f) {   // next rotation, fresh hit list
            startSweep(sp);
            s = SWEEP.get(sp.m_20148_());
            progress = 0f;
        }
        Vec3 tip = tailOf(sp);
        for (int i = 0; i < 2; i++) {   // two samples half a tick apart; only the first is drawn
            // The second sample is 1/(2 × period) of a turn further on; with period 30 that is 360
            // / 60 = 6 degrees, which keeps small targets from slipping between ticks.
            double yaw = Math.toRadians(s[1] + 360f * (progress + i / (2f * period)));
            // (-sin, cos) of yaw is the horizontal facing in Minecraft's yaw convention; beam
            // normalises the vector, so -0.08 tips it slightly down.
            Vec3 dir = new Vec3(-Math.sin(yaw), -0.08, Math.cos(yaw));   // nearly level, angled slightly down
            // Tail beams are 1.5 wide and share the rotation's hit set, so each target is hurt
            // once per turn.
            beam(sp, tip, dir, range, 1.5f, damage, i == 0, SWEPT.get(sp.m_20148_()), fireSeconds);
        }
    }

    // --- the discharge ------------------------------------------------------

    private boolean discharge(ServerPlayer sp, AspectTuning.Ability a) {
        // Discharge runs breath, volleys and tail at once for 160 ticks, and it always ends in
        // full heat and dormancy.
        int ticks = a.getInt("duration", 160);
        Buffs.start(sp, DISCHARGE, ticks);
        // The flag outlives the buff, so tick() can see that the discharge has just ended and call
        // endDischarge, and onLogout can tell a discharge was running.
        DISCHARGING.add(sp.m_20148_());
        startSweep(sp);
        // Both effects last as long as the discharge buff.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 4, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, a.getInt("resistance", 1), false, false, true));

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ATOMIC, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 200, 1.0, 1.4, 1.0, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 3f, 0.4f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215781_, SoundSource.PLAYERS, 2, 0.6f);
        level.m_5594_(null, sp.m_20183_(), ModSounds.ATOMIC_CHARGE.get(), SoundSource.PLAYERS, 2f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 3f, 0.4f);
        // Title timings in ticks: 5 fade in, 50 stay, 15 fade out.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.god_incarnate.discharge_title").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("aspect.shadowslave.god_incarnate.discharge_sub").m_130940_(ChatFormatting.GRAY)));
        return true;
    }

    /**
     * Called every tick of the discharge with the fifth ability's parameters.
     */
    private static void tickDischarge(ServerPlayer sp, AspectTuning.Ability a) {
        int left = Buffs.remaining(sp, DISCHARGE);
        Vec3 mouth = sp.m_146892_().m_82520_(0, -0.15, 0);
        // the breath beam runs the whole time, damaging every 4 ticks
        beam(sp, mouth, sp.m_20154_(), a.getFloat("range", 48f), 1.4f,
                left % 4 == 0 ? a.getFloat("breath_damage", 5f) : 0f, sp.f_19797_ % 2 == 0, null, 0);
        // dorsal volley every 5 ticks
        if (left % 5 == 0) volley(sp, a.getFloat("radius", 32f), a.getInt("max_targets", 10),
                a.getFloat("dorsal_damage", 6f), 16f, 0f);
        // and the tail never stops turning
        tickSweep(sp, a.getInt("tail_period", 40), a.getFloat("tail_range", 28f), a.getFloat("tail_damage", 10f), 4);
        // Extra sounds once a second, every 20 remaining ticks.
        if (left % 20 == 0) {
            ServerLevel level = sp.m_284548_();
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 3f, 1.6f);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1f, 0.6f);
        }
    }

    /**
     * Runs on the first tick after the discharge buff lapses; clearing the flag first stops it
     * running twice.
     */
    private static void endDischarge(ServerPlayer sp) {
        DISCHARGING.remove(sp.m_20148_());
        SWEEP.remove(sp.m_20148_());
        SWEPT.remove(sp.m_20148_());
        // a finished discharge leaves full heat and goes dormant
        setHeat(sp, MAX_HEAT);
        goDormant(sp);
    }

    // --- the atomic heat meter ----------------------------------------------

    static float heat(ServerPlayer sp) { return persisted(sp).m_128457_(HEAT); }

    /**
     * Clamps to 0..MAX_HEAT, so 130 is stored as 100 and -5 as 0.
     */
    static void setHeat(ServerPlayer sp, float heat) {
        persisted(sp).m_128350_(HEAT, Math.max(0f, Math.min(MAX_HEAT, heat)));
    }

    /**
     * Heat cannot rise while dormant, and non-positive amounts are ignored.
     */
    private static void addHeat(ServerPlayer sp, float amount) {
        if (amount <= 0 || dormant(sp)) return;
        float before = heat(sp);
        setHeat(sp, before + amount);
        float h = heat(sp);
        AspectTuning.Params f = flaw();
        // Warns only when crossing into [warn, MAX): 60 + 20 = 80 warns, but 70 + 40 clamps to 100
        // and goes dormant without a warning.
        if (before < f.getFloat("warn", 75f) && h >= f.getFloat("warn", 75f) && h < MAX_HEAT) {
            Spell.whisper(sp, "aspect.shadowslave.god_incarnate.overheat");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1f, 0.5f);
        }
        // During a discharge heat may sit at the top without dormancy; endDischarge handles that
        // case.
        if (h >= MAX_HEAT && !Buffs.active(sp, DISCHARGE)) goDormant(sp);
    }

    /**
     * Returns early when already dormant, so repeated triggers do not restart the timer or move
     * the pinned spot.
     */
    private static void goDormant(ServerPlayer sp) {
        if (dormant(sp)) return;
        AbilityFx.event(sp, Aspects.GOD_INCARNATE, "dormant");
        AspectTuning.Params f = flaw();
        int ticks = f.getInt("dormant_ticks", 200);
        // Math.round of 200 × 0.5 gives 100 ticks with the crane.
        if (crane(sp)) ticks = Math.round(ticks * f.getFloat("crane_dormant", 0.5f));
        Buffs.start(sp, DORMANT, ticks);
        // Running ability buffs are cut short; DISCHARGE is not ended here.
        Buffs.end(sp, BREATH);
        Buffs.end(sp, DORSAL);
        Buffs.end(sp, TAIL);
        // The position recorded here is where tick() pins the player until wake.
        STILL.put(sp.m_20148_(), sp.m_20182_());

        // All three effects last exactly the dormant duration, and wake removes them in case they
        // outlive it.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19599_, ticks, 2, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 1, false, false, true));

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 40, 0.5, 0.8, 0.5, 0.05);
        level.m_8767_(ParticleTypes.f_123755_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 30, 0.4, 0.9, 0.4, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 2f, 0.4f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 2f, 0.5f);
        Spell.say(sp, "aspect.shadowslave.god_incarnate.dormant");
    }

    /**
     * Called from tick() once DORMANT has lapsed while STILL still holds an entry; heat resets to
     * heat_after, 0 by default.
     */
    private static void wake(ServerPlayer sp) {
        STILL.remove(sp.m_20148_());
        setHeat(sp, flaw().getFloat("heat_after", 0f));
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_21195_(MobEffects.f_19599_);
        sp.m_21195_(MobEffects.f_19613_);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2, 0.5f);
        Spell.whisper(sp, "aspect.shadowslave.god_incarnate.wake");
    }

    // --- behaviour ----------------------------------------------------------

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        return dormant(sp) ? 0f : 1f;   // no essence regen while dormant
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // immune to these two damage types
        return source.m_276093_(DamageTypes.f_268631_) || source.m_276093_(DamageTypes.f_268468_);
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Damage with this tag is neither recorded for evolve nor reduced.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return amount;   // damage with this tag passes unchanged
        AspectTuning.Params f = tuning.flaw();
        // The source's string id keys both the hurt history and the adaptation map, and it builds
        // the kind's message key.
        String kind = source.m_19385_();
        long now = sp.m_284548_().m_46467_();

        // record the hit for evolve; keep at most 64 entries from the last minute
        Deque<Hurt> hurts = HURTS.computeIfAbsent(sp.m_20148_(), k -> new ArrayDeque<>());
        // The amount is recorded before any reduction below.
        hurts.addLast(new Hurt(kind, amount, now));
        // Drops the oldest entries until there are at most 64 and none older than 1200 ticks.
        while (hurts.size() > 64 || (!hurts.isEmpty() && hurts.peekFirst().time < now - 1200))
            hurts.pollFirst();

        // Multipliers stack: a 10 damage projectile hit of an adapted kind becomes 10 × 0.75 × 0.4
        // = 3, and 4.5 while dormant.
        if (source.m_276093_(DamageTypes.f_268546_)) amount *= f.getFloat("lava_taken", 0.5f);
        if (source.m_7640_() instanceof Projectile) amount *= f.getFloat("projectile_taken", 0.75f);

        if (adapted(sp, kind)) {
            // The resist fraction comes from the tertiary ability, the same slot index as evolve.
            AspectTuning.Ability c = tuning.tertiary();
            amount *= 1f - c.getFloat("resist", 0.6f);
            if (sp.f_19797_ % 4 == 0)
                sp.m_284548_().m_8767_(MOLTEN, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 6, 0.3, 0.5, 0.3, 0);
        }
        if (dormant(sp)) amount *= f.getFloat("dormant_taken", 1.5f);   // dormant takes extra damage
        return amount;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        if (dormant(sp)) {
            // dormant: pinned in place
            Vec3 still = STILL.get(sp.m_20148_());
            // Snaps back only after drifting more than 0.2 blocks (0.04 squared) and zeroes
            // velocity every tick.
            if (still != null && sp.m_20182_().m_82557_(still) > 0.04) sp.m_6021_(still.f_82479_, still.f_82480_, still.f_82481_);
            sp.m_20256_(Vec3.f_82478_);
            if (sp.f_19797_ % 6 == 0)
                sp.m_284548_().m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 1.6, sp.m_20189_(), 2, 0.3, 0.3, 0.3, 0.02);
        } else if (STILL.containsKey(sp.m_20148_())) {
            // The tick after dormancy lapses, wake clears STILL, resets heat and lifts the
            // effects.
            wake(sp);
        }

        if (Buffs.active(sp, BREATH)) tickBreath(sp, tuning.primary());
        if (Buffs.active(sp, DORSAL)) {
            int left = Buffs.remaining(sp, DORSAL);
            AspectTuning.Ability c = tuning.secondary();
            // A volley fires whenever the remaining ticks divide by the interval.
            if (left % c.getInt("interval", 10) == 0)
                volley(sp, c.getFloat("radius", 24f), c.getInt("max_targets", 6), c.getFloat("damage", 5f),
                        c.getFloat("projectile_radius", 12f), c.getFloat("heat", 2f));
        }
        if (Buffs.active(sp, TAIL)) {
            AspectTuning.Ability c = tuning.fourth();
            // The tail rotor reads the fourth ability; fire is seconds of burning on each hit.
            tickSweep(sp, c.getInt("sweep_ticks", 30), c.getFloat("range", 24f), c.getFloat("damage", 16f), c.getInt("fire", 4));
        } else if (!Buffs.active(sp, DISCHARGE) && SWEEP.containsKey(sp.m_20148_()) && !DISCHARGING.contains(sp.m_20148_())) {
            SWEEP.remove(sp.m_20148_());
            SWEPT.remove(sp.m_20148_());
        }
        if (Buffs.active(sp, DISCHARGE)) tickDischarge(sp, tuning.fifth());
        else if (DISCHARGING.contains(sp.m_20148_())) endDischarge(sp);   // discharge over: full heat, dormant

        // heat glow on the back; molten past the warning level
        float h = heat(sp);
        // Glow every fourth tick from 50 heat, switching to MOLTEN at the warn level.
        if (h >= 50f && sp.f_19797_ % 4 == 0) {
            Vec3 back = backOf(sp);
            sp.m_284548_().m_8767_(h >= tuning.flaw().getFloat("warn", 75f) ? MOLTEN : ATOMIC,
                    back.f_82479_, back.f_82480_, back.f_82481_, 3, 0.15, 0.4, 0.15, 0.0);
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Runs once a second: the one-time grants, passive upkeep, cooling and heat leak, then the
        // meter.
        CompoundTag tag = persisted(sp);
        int got = tag.m_128451_(GRANTED);

        // The awaken message plays once, since bit 4 is stored afterwards.
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.god_incarnate.awaken");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1f, 0.4f);
            got |= 4;
        }
        // Retried each second until the grant succeeds or the memory is already owned.
        if ((got & 1) == 0 && (Memories.grant(sp, CRANE, true) || data.ownedMemory(CRANE) != null)) got |= 1;
        tag.m_128405_(GRANTED, got);

        AspectTuning.Params f = tuning.flaw();
        GodIncarnateGCells.tickSecond(sp, f, tag);

        // Removes these two effect types whenever they are present, once a second.
        if (sp.m_21023_(MobEffects.f_19615_)) sp.m_21195_(MobEffects.f_19615_);
        if (sp.m_21023_(MobEffects.f_19614_)) sp.m_21195_(MobEffects.f_19614_);

        // setModifier returns early when the amount is unchanged, so re-applying this every second
        // is cheap.
        setModifier(sp, Attributes.f_22278_, KNOCKBACK_ID, "Colossus", f.getFloat("knockback_resistance", 0.6f));
        applyStage(sp, tuning.tertiary());

        // heat: passive cooling, faster when wet or with the crane; none while an ability runs
        float h = heat(sp);
        if (dormant(sp)) {
            // heat drains along with the dormant timer
            setHeat(sp, Math.min(h, MAX_HEAT * Buffs.remaining(sp, DORMANT) / Math.max(1, f.getInt("dormant_ticks", 200))));
        } else if (h > 0) {
            float cool = f.getFloat("cool", 2f);
            // Defaults give 2 per second, tripled when wet and raised 1.5 times with the crane.
            if (sp.m_20071_() || sp.f_146808_) cool *= f.getFloat("wet_cool", 3f);
            if (crane(sp)) cool *= f.getFloat("crane_cool", 1.5f);
            // No cooling while any ability buff runs, nor at full heat, which goes dormant below.
            // Wet and crane multipliers stack, so 2 × 3 × 1.5 = 9 per second.
            if (!Buffs.active(sp, BREATH) && !Buffs.active(sp, DORSAL)
                    && !Buffs.active(sp, TAIL) && !Buffs.active(sp, DISCHARGE) && h < MAX_HEAT) {
                setHeat(sp, h - cool);
            }
            // A player who logged out mid-discharge or while dormant comes back at full heat with
            // those buffs ended, and this sends them back into dormancy.
            if (heat(sp) >= MAX_HEAT && !Buffs.active(sp, DISCHARGE)) goDormant(sp);
        }

        // heat leak: a hot body hurts nearby enemies
        h = heat(sp);
        // From 50 heat, enemies within 5 blocks take 1 damage a second and an effect for 60 ticks;
        // a dormant body does not leak.
        if (h >= f.getFloat("leak_heat", 50f) && !dormant(sp)) {
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), f.getFloat("leak_radius", 5f))) {
                Ascended.hit(sp, e, f.getFloat("leak_damage", 1f));
                e.m_147207_(new MobEffectInstance(MobEffects.f_19612_, 60, 0), sp);
            }
        }
        showHeat(sp, h);
    }

    private static void showHeat(ServerPlayer sp, float h) {
        if (Transformations.active(sp)) return;   // a transformation owns the action bar
        if (dormant(sp)) {
            // Seconds shown are remaining / 20 + 1, so 200 ticks shows 11 and the last 19 ticks
            // show 1.
            sp.m_5661_(Component.m_237110_("aspect.shadowslave.god_incarnate.dormant_timer",
                    Buffs.remaining(sp, DORMANT) / 20 + 1).m_130940_(ChatFormatting.DARK_GRAY), true);
        } else if (h >= 1) {
            // h = 74 fills 7 of 10 cells; values from 1 to 4 round down to an empty bar, and below
            // 1 the bar is not shown.
            int filled = Math.round(h / 10);
            String bar = "■".repeat(filled) + "□".repeat(10 - filled);
            // Red from the warn level, light purple from 50, otherwise gray.
            sp.m_5661_(Component.m_237110_("aspect.shadowslave.god_incarnate.meter", bar, (int) h)
                    .m_130940_(h >= flaw().getFloat("warn", 75f) ? ChatFormatting.RED
                            : h >= 50 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY), true);
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        // remove returns true only when a discharge was running, which then counts as finished at
        // full heat.
        if (DISCHARGING.remove(id)) setHeat(sp, MAX_HEAT);   // logging is not an exit from a discharge
        if (dormant(sp)) setHeat(sp, MAX_HEAT);              // logging does not cool a dormant reactor
        STILL.remove(id);
        SWEEP.remove(id);
        SWEPT.remove(id);
        HURTS.remove(id);
        // With every buff ended and heat at the top, tickSecond puts the player back into dormancy
        // after the next login.
        Buffs.end(sp, BREATH);
        Buffs.end(sp, DORSAL);
        Buffs.end(sp, TAIL);
        Buffs.end(sp, DISCHARGE);
        Buffs.end(sp, DORMANT);
    }

    // --- geometry and plumbing ----------------------------------------------

    /** just above and behind the shoulders: where the volleys start and the heat glows */
    private static Vec3 backOf(ServerPlayer sp) {
        // The look vector is not flattened, so looking steeply up or down pulls the point closer
        // to the body.
        Vec3 look = sp.m_20154_();
        return sp.m_20182_().m_82520_(-look.f_82479_ * 0.4, 1.4, -look.f_82481_ * 0.4);
    }

    private static Vec3 tailOf(ServerPlayer sp) {
        // (sin, -cos) of yaw is the reverse of the horizontal facing, so the tip sits 1.2 blocks
        // behind at height 0.9, whatever the pitch.
        double yaw = Math.toRadians(sp.m_146908_());
        return sp.m_20182_().m_82520_(Math.sin(yaw) * 1.2, 0.9, -Math.cos(yaw) * 1.2);
    }

    /**
     * Removes and re-adds the modifier only when the amount changes; an amount of 0 just removes
     * it.
     */
    private static void setModifier(ServerPlayer sp, Attribute attribute, UUID id, String name, double amount) {
        AttributeInstance inst = sp.m_21051_(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.m_22111_(id);
        if (current != null && current.m_22218_() == amount) return;
        if (current != null) inst.m_22120_(id);
        if (amount != 0) inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        // After a maximum drops, current health is lowered to match.
        if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());   // clamp health to the new max
    }

    /**
     * Fetches flaw parameters from the loader on each call, for helpers that are not handed a
     * tuning.
     */
    static AspectTuning.Params flaw() { return AspectTuningLoader.get(Aspects.GOD_INCARNATE).flaw(); }

    /**
     * Creates the PlayerPersisted subtag on first use, so callers can read and write it straight
     * away.
     */
    private static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
}
