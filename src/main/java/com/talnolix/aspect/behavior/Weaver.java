/*
 * Runs a player aspect with five abilities, chosen by slot in use, and each successful use adds
 * Debt. The abilities record their results in named timed buffs and in static UUID-keyed maps:
 * Debt, foreseen blows left, the single tie, and tangled foes with their end times. The tick and
 * per-second hooks redraw visuals, keep mobs off a masked player, decay Debt and show a meter. The
 * damage hooks and the three Forge event handlers read the same maps to let blows slip, pass
 * damage to the tied foe, make tangled attackers miss or take more damage, and cancel a death.
 * When Debt reaches the cap the player is Collected, which blocks further Debt and slips until the
 * buff ends.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The Weaver: a trickster whose abilities build up Debt.
 *
 * <ul>
 *   <li><b>Weaver's Glimpse</b>: for a span nearby foes glow, threads are drawn
 *       to the close ones, and a number of blows are foreseen and slipped.</li>
 *   <li><b>Strings of Fate</b>: a single looked-at foe is bound and takes a
 *       share of the damage the Weaver takes; killing it heals the Weaver.</li>
 *   <li><b>Misfortune</b>: foes near the Weaver are tangled - unlucky, likely
 *       to miss their attacks, and taking more damage.</li>
 *   <li><b>The Mask of the Weaver</b>: invisibility, and foes lose their
 *       target; the first melee hit breaks it for extra damage. Wearing the
 *       Mask lengthens it and speeds Debt decay, but makes slips likelier.</li>
 *   <li><b>Loom</b>: foes near death are cut down, the rest take capped
 *       damage and are slowed; harmful effects are removed, the Weaver heals,
 *       and a re-weave waits to cancel death.</li>
 * </ul>
 *
 * <p>Every use adds Debt, which decays over time. The Flaw: when Debt tops
 * out, the Weaver is <b>Collected</b> - unlucky, unable to slip blows, and
 * taking more damage.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class Weaver implements AspectBehavior {

    /**
     * Memory id compared against the head-slot item by masked(), and granted once from tickSecond.
     */
    public static final ResourceLocation MASK = TalnoLix.id("mask_of_weaver");

    /**
     * Key of an int bit set in the persisted tag: bit 1 marks the Mask as granted or owned, and
     * bit 4 marks the one-time secret message as shown.
     */
    private static final String GRANTED     = "shadowslave_weaver";
    /**
     * Persisted key that carries Debt between sessions; it is written on logout, read and removed
     * the first time debt() needs a value, and cleared on a death that is not re-woven.
     */
    private static final String SAVED_DEBT  = "shadowslave_weaver_debt";
    /**
     * Buff names passed to Buffs, each started with a tick duration and checked through
     * Buffs.active.
     */
    private static final String GLIMPSE     = "weaver_glimpse";
    private static final String MASKED      = "weaver_mask";
    private static final String REWOVEN     = "weaver_rewoven";
    private static final String COLLECT     = "weaver_collect";

    /**
     * Debt cap. Reaching it calls collect(). Saved Debt is restored at most one below it, so a
     * reload alone never collects.
     */
    private static final float MAX_DEBT = 100f;

    /**
     * Pale dust used for threads, rings and slips; GOLD marks the tie, fells and the re-weave.
     */
    private static final DustParticleOptions THREAD =
            new DustParticleOptions(new Vector3f(0.86f, 0.82f, 0.96f), 0.8f);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(0.95f, 0.8f, 0.35f), 1.1f);

    // in-memory state, keyed by entity UUID
    private record Tie(UUID target, long until) {}
    /**
     * Live Debt per player. A missing entry means it is not yet loaded, so debt() fills it from
     * the persisted tag on first read.
     */
    private static final Map<UUID, Float> DEBT = new HashMap<>();
    /**
     * Blows left to slip for free during a Glimpse; each cast resets it, ignoresDamage lowers it,
     * and collect and logout drop it.
     */
    private static final Map<UUID, Integer> FORESEEN = new HashMap<>();
    /**
     * At most one tie per Weaver: the bound foe's UUID and the game time after which tied() drops
     * it.
     */
    private static final Map<UUID, Tie> TIES = new HashMap<>();
    /**
     * Tangled entities and the game time their tangle ends; the map is shared by all players, so
     * onAttack and onHurt apply it whoever cast it.
     */
    private static final Map<UUID, Long> TANGLED = new HashMap<>();

    /**
     * True only when soul data exists, has this aspect and is at least Sleeper rank. onDeath
     * relies on this because its static handler sees every player.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp)
                .map(d -> Aspects.WEAVER.equals(d.getAspect()) && d.getRank().atLeast(Rank.SLEEPER))
                .orElse(false);
    }

    /**
     * Looked up on each call, so static handlers that have no tuning argument can still read
     * tuning values.
     */
    private static AspectTuning tuning() {
        return AspectTuningLoader.get(Aspects.WEAVER);
    }

    /**
     * True when the head-slot item maps to the Mask memory id; this drives the longer mask, the
     * extra slip chance and the faster Debt decay.
     */
    private static boolean masked(ServerPlayer sp) {
        return MASK.equals(MemoryDef.memoryId(sp.m_6844_(EquipmentSlot.HEAD)));
    }

    // ----- abilities ---------------------------------------------------------

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        // An unknown slot, or an ability that fails (Strings with no target), returns false, and
        // then no Debt is added.
        boolean used = switch (slot) {
            case 0 -> glimpse(sp, ability);
            case 1 -> strings(sp, ability);
            case 2 -> misfortune(sp, ability);
            case 3 -> mask(sp, ability);
            case 4 -> loom(sp, ability);
            default -> false;
        };
        // Default Debt grows by 6 per slot: slot 0 costs 5, slot 2 costs 17 and slot 4 costs 29,
        // unless the ability's tuning sets debt.
        if (used) addDebt(sp, ability.getFloat("debt", 5 + slot * 6));
        return used;
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        var tag = persisted(sp);
        // Reads the one-time grant bits; each branch below sets its bit so it does not repeat for
        // this player's persisted data.
        int got = tag.m_128451_(GRANTED);
        // Bit 4 is clear only until the first call, so the secret message and sound play once.
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.weaver.secret");
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_276532_,
                    SoundSource.PLAYERS, 1.2f, 0.6f);
            got |= 4;
        }
        // Grant the Mask of the Weaver once.
        if ((got & 1) == 0 && (Memories.grant(sp, MASK, true) || data.ownedMemory(MASK) != null)) got |= 1;
        // Written back on every call. If neither the grant nor existing ownership succeeds, bit 1
        // stays clear and the grant is tried again next call.
        tag.m_128405_(GRANTED, got);

        // Read once and passed on, so the upkeep effect and the Debt decay below use the same
        // Collected state.
        boolean collecting = Buffs.active(sp, COLLECT);
        // Upkeep: luck, or bad luck while Collected.
        sp.m_7292_(new MobEffectInstance(
                collecting ? MobEffects.f_19590_ : MobEffects.f_19621_, 60, 0, true, false, true));

        // Debt decays and the meter is drawn after the upkeep effect, once per call.
        secondOfDebt(sp, tuning.flaw(), collecting);
    }

    /**
     * Glimpse: nearby foes glow and threads are drawn to the close ones; the
     * next few blows are foreseen and slipped while the glimpse lasts.
     */
    private boolean glimpse(ServerPlayer sp, AspectTuning.Ability a) {
        // Durations are in ticks; the default 400 is twenty seconds.
        int d = a.getInt("duration", 400);
        Buffs.start(sp, GLIMPSE, d);
        // Recasting overwrites the count rather than adding to it, so unused foreseen blows are
        // replaced by the fresh number.
        FORESEEN.put(sp.m_20148_(), a.getInt("foresee", 2));
        // Draws once now; tick() redraws every 40 ticks while the buff lasts.
        showThreads(sp, a.getFloat("radius", 24f));
        sp.m_284548_().m_8767_(THREAD, sp.m_20185_(), sp.m_20188_(), sp.m_20189_(),
                30, 0.5, 0.4, 0.5, 0.0);
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        // Always returns true, so a Glimpse always costs Debt.
        Spell.whisper(sp, "aspect.shadowslave.weaver.glimpse");
        return true;
    }

    /**
     * Every living entity in the search box except the caster gets the 50-tick effect, not only
     * enemies. The box is the player's bounds grown by radius, so it is a cube. Threads go only to
     * entities within 12 blocks (squared distance under 144).
     */
    private static void showThreads(ServerPlayer sp, float radius) {
        ServerLevel level = sp.m_284548_();
        Vec3 from = sp.m_20182_().m_82520_(0, 1.2, 0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(radius), o -> o != sp && o.m_6084_())) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 50, 0, false, false), sp);
            if (e.m_20280_(sp) < 12 * 12)
                Ascended.line(level, from, e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0), THREAD);
        }
    }

    /** Strings of Fate: a single bond. The target takes a share of the damage the Weaver takes. */
    private boolean strings(ServerPlayer sp, AspectTuning.Ability a) {
        // A null look target fails the ability, so use() adds no Debt.
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 20f));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.weaver.no_target");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        int d = a.getInt("duration", 200);
        // Replaces any earlier tie, so only one foe can be bound at a time. Expiry is stored as an
        // absolute game time that tied() compares against.
        TIES.put(sp.m_20148_(), new Tie(target.m_20148_(), level.m_46467_() + d));
        // Both effects on the target last as long as the tie itself.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, d, 0), sp);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19619_, d, 0, false, false), sp);
        Ascended.line(level, sp.m_20182_().m_82520_(0, 1.2, 0),
                target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0), GOLD);
        level.m_5594_(null, target.m_20183_(),
                SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.5f, 1.2f);
        Spell.whisper(sp, "aspect.shadowslave.weaver.strings");
        return true;
    }

    /**
     * Resolves the tie to a live entity, or returns null. It also prunes: a tie that is past its
     * end time, whose entity is missing, not living, dead, or more than 32 blocks away (squared
     * 1024), is removed for good.
     */
    private static LivingEntity tied(ServerPlayer sp) {
        Tie t = TIES.get(sp.m_20148_());
        if (t == null) return null;
        Entity e = sp.m_284548_().m_8791_(t.target());
        if (sp.m_284548_().m_46467_() > t.until() || !(e instanceof LivingEntity le)
                || !le.m_6084_() || le.m_20280_(sp) > 32 * 32) {
            TIES.remove(sp.m_20148_());
            return null;
        }
        return le;
    }

    /** Misfortune: nearby foes are tangled - they may miss their attacks and take more damage. */
    private boolean misfortune(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float radius = a.getFloat("radius", 10f);
        int d = a.getInt("duration", 200);
        // All foes caught by one cast share the same end time.
        long until = level.m_46467_() + d;
        List<LivingEntity> caught = Ascended.enemies(sp, sp.m_20182_(), radius);
        for (LivingEntity e : caught) {
            // Overwrites any earlier end time, so a recast refreshes a tangle rather than stacking
            // it.
            TANGLED.put(e.m_20148_(), until);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19590_, d, 1), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, d, 0, false, false), sp);
            level.m_8767_(THREAD, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2, e.m_20189_(),
                    20, 0.4, 0.5, 0.4, 0.0);
        }
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.3, 0), radius, THREAD, 48);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12049_,
                SoundSource.PLAYERS, 1.2f, 0.8f);
        // A cast that catches no one still returns true and costs Debt.
        Spell.whisper(sp, "aspect.shadowslave.weaver.misfortune", caught.size());
        return true;
    }

    /**
     * Expiry is checked lazily: an entry is removed only when it is looked up after its end time.
     * At exactly the end tick the entity still counts as tangled. An empty map returns early.
     */
    private static boolean tangled(Entity e) {
        if (e == null || TANGLED.isEmpty()) return false;
        Long until = TANGLED.get(e.m_20148_());
        if (until == null) return false;
        if (until < e.m_9236_().m_46467_()) {
            TANGLED.remove(e.m_20148_());
            return false;
        }
        return true;
    }

    /** The Mask of the Weaver: foes lose you. A worn Mask lengthens it. */
    private boolean mask(ServerPlayer sp, AspectTuning.Ability a) {
        int d = a.getInt("duration", 200);
        // With the Mask worn, the default 200 ticks becomes round(200 × 1.5) = 300.
        if (masked(sp)) d = Math.round(d * a.getFloat("mask_bonus", 1.5f));
        Buffs.start(sp, MASKED, d);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, d, 0, false, false, true));
        // Drops the target of mobs within 32 blocks that are aiming at this player; tick() repeats
        // this every 10 ticks while masked, so mobs that pick the player up again lose them again.
        loseMe(sp, 32);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                30, 0.4, 0.8, 0.4, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        Spell.say(sp, "aspect.shadowslave.weaver.mask");
        return true;
    }

    /**
     * Only mobs whose current target is this player are changed; others keep their target.
     */
    private static void loseMe(ServerPlayer sp, double radius) {
        for (Mob m : sp.m_284548_().m_6443_(
                Mob.class, sp.m_20191_().m_82400_(radius),
                o -> o.m_5448_() == sp)) m.m_6710_(null);
    }

    /** Ends the mask buff and its invisibility. */
    private static void unmask(ServerPlayer sp) {
        // Called when a masked melee hit lands and on logout. It removes the invisibility effect
        // type outright.
        Buffs.end(sp, MASKED);
        sp.m_21195_(MobEffects.f_19609_);
    }

    /**
     * Loom: foes below the health threshold are felled, the rest take a capped
     * share of their health and are slowed; harmful effects are removed from
     * the Weaver, who heals, and a re-weave is held to cancel death.
     */
    private boolean loom(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float radius = a.getFloat("radius", 16f);
        float threshold = a.getFloat("threshold", 0.40f);
        float cap = a.getFloat("cap", 50f);
        float bossCap = a.getFloat("boss_cap", 25f);
        // hold is how long, in ticks, the foes that survive are slowed.
        int hold = a.getInt("hold_ticks", 60);

        Vec3 vfrom = sp.m_20182_().m_82520_(0, 1.2, 0);
        // For each foe a thread is drawn, then it is either felled or takes min(cap, maxHealth ×
        // share). With defaults, 300 max health gives 60, cut to 50 (or 25 if mighty); 100 max
        // health gives 20.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            Ascended.line(level, vfrom, e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0), THREAD);
            // With the default 0.40, a non-mighty foe with 40 max health is felled at 16 health or
            // less. Mighty foes always take the capped branch instead.
            if (!Hellbreaker.mighty(e) && e.m_21223_() <= e.m_21233_() * threshold) {
                // The hit is set to current health plus 20, so it exceeds what the foe has left.
                Ascended.hit(sp, e, e.m_21223_() + 20f); // guaranteed fells
                level.m_8767_(GOLD, e.m_20185_(), e.m_20186_() + e.m_20206_(), e.m_20189_(),
                        12, 0.2, 0.2, 0.2, 0.0);
                level.m_5594_(null, e.m_20183_(), SoundEvents.f_12344_,
                        SoundSource.PLAYERS, 1.5f, 0.5f);
            } else {
                // Capped share of max health; mighty foes have a lower cap.
                Ascended.hit(sp, e, Math.min(Hellbreaker.mighty(e) ? bossCap : cap,
                        e.m_21233_() * a.getFloat("share", 0.20f)));
                // Only foes that were not felled are slowed, at amplifier 9, for hold ticks.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, hold, 9), sp);
            }
        }
        // Remove all harmful effects from the Weaver.
        List<MobEffectInstance> bad = new ArrayList<>();
        // Harmful effects are gathered into a list first and removed afterwards, since removing
        // them while iterating the live effect collection could raise a concurrent modification
        // error.
        for (MobEffectInstance mei : sp.m_21220_())
            if (mei.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                bad.add(mei);
        bad.forEach(mei -> sp.m_21195_(mei.m_19544_()));
        // Heals a share of max health: 0.30 of 20 is 6.
        sp.m_5634_(sp.m_21233_() * a.getFloat("heal", 0.30f));
        // Rewoven lasts 600 ticks by default; onDeath uses it up, and collect() removes it.
        Buffs.start(sp, REWOVEN, a.getInt("rewoven_ticks", 600));
        // One ring every 2 blocks out to the radius, with more particles as the rings widen:
        // radius 16 gives 8 rings of 14 to 56 particles.
        for (int r = 2; r <= (int) radius; r += 2)
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), r, THREAD, 8 + r * 3);
        level.m_8767_(GOLD, sp.m_20185_(), sp.m_20186_() + 2.5, sp.m_20189_(),
                60, 3.0, 0.5, 3.0, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 2.0f, 0.5f);
        Spell.say(sp, "aspect.shadowslave.weaver.loom");
        return true;
    }

    // ----- tick --------------------------------------------------------------

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The player's tick counter spaces out the work: threads every 40 ticks, mob target
        // clearing and the tie line every 10, and re-weave sparkles every 8.
        if (sp.f_19797_ % 40 == 0 && Buffs.active(sp, GLIMPSE))
            showThreads(sp, tuning.primary().getFloat("radius", 24f));
        if (sp.f_19797_ % 10 == 0 && Buffs.active(sp, MASKED))
            loseMe(sp, 32);
        if (sp.f_19797_ % 10 == 0) {
            // Calling tied() here also breaks expired or distant ties even when no damage is
            // taken.
            LivingEntity t = tied(sp);
            if (t != null) Ascended.line(sp.m_284548_(), sp.m_20182_().m_82520_(0, 1.2, 0),
                    t.m_20182_().m_82520_(0, t.m_20206_() / 2, 0), GOLD);
        }
        if (Buffs.active(sp, REWOVEN) && sp.f_19797_ % 8 == 0)
            sp.m_284548_().m_8767_(THREAD, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                    2, 0.4, 0.6, 0.4, 0.0);
    }

    // ----- defence -----------------------------------------------------------

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // Only blows with a living attacker can slip; damage with no attacker or a non-living one
        // never does.
        if (!(source.m_7639_() instanceof LivingEntity)) return false;
        // Sources carrying this damage-type tag are never slipped.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        // No slip while the invulnerability timer is above 10.
        if (sp.f_19802_ > 10) return false;
        if (Buffs.active(sp, COLLECT)) return false; // Collected: no slipping

        AspectTuning.Params flaw = tuning().flaw();
        Integer left = FORESEEN.get(sp.m_20148_());
        boolean slip;
        // Foreseen blows are spent first, and only while the Glimpse buff is active. Once they run
        // out or the buff ends, slipping falls back to chance.
        if (left != null && left > 0 && Buffs.active(sp, GLIMPSE)) {
            FORESEEN.put(sp.m_20148_(), left - 1); // one foreseen blow used
            slip = true;
        } else {
            // Default chance 0.10, or 0.15 with the Mask worn.
            float chance = flaw.getFloat("slip_chance", 0.10f)
                    + (masked(sp) ? flaw.getFloat("mask_slip", 0.05f) : 0f);
            slip = sp.m_217043_().m_188501_() < chance;
        }
        if (!slip) return false;

        // A slip sets the player's invulnerability timer to 10.
        sp.f_19802_ = 10;
        sp.m_284548_().m_8767_(THREAD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                12, 0.4, 0.6, 0.4, 0.01);
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.8f, 1.6f);
        // Each slip costs Debt (default 6), so a run of slips can itself lead to being Collected,
        // after which slipping stops.
        addDebt(sp, flaw.getFloat("debt_slip", 6f));
        return true;
    }

    /**
     * Collected multiplies first, then the tie takes its share of the raised amount: 10 damage
     * becomes 15, the tied foe is hit for 7.5 and the Weaver keeps 7.5.
     */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                              AspectTuning tuning) {
        if (Buffs.active(sp, COLLECT))
            amount *= tuning.flaw().getFloat("collect_damage", 1.5f);
        LivingEntity t = tied(sp);
        // Zero or negative amounts are not shared.
        if (t != null && amount > 0) {
            float shared = amount * tuning.secondary().getFloat("share", 0.5f);
            Ascended.hit(sp, t, shared); // the foe feels the strings as pain
            sp.m_284548_().m_8767_(GOLD, t.m_20185_(), t.m_20186_() + t.m_20206_() / 2, t.m_20189_(),
                    6, 0.2, 0.3, 0.2, 0.0);
            amount -= shared;
        }
        return amount;
    }

    // ----- offense -----------------------------------------------------------

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount,
                            AspectTuning tuning) {
        // Hits made while not masked pass through unchanged.
        if (!Buffs.active(sp, MASKED)) return amount;
        unmask(sp); // the foe you couldn't find is the foe you couldn't see
        sp.m_284548_().m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2,
                target.m_20189_(), 20, 0.3, 0.4, 0.3, 0.2);
        Spell.whisper(sp, "aspect.shadowslave.weaver.unforeseen");
        // Only the hit that breaks the mask is multiplied, by 2 by default.
        return amount * tuning.fourth().getFloat("unforeseen", 2.0f);
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        // Heals only when the victim is the currently tied foe, and the kill uses up the tie.
        Tie t = TIES.get(sp.m_20148_());
        if (t != null && t.target().equals(victim.m_20148_())) {
            TIES.remove(sp.m_20148_());
            sp.m_5634_(tuning.secondary().getFloat("heal", 6f));
        }
    }

    // ----- lifecycle ---------------------------------------------------------

    @Override
    public void onLogout(ServerPlayer sp) {
        // remove() both fetches and evicts the live value. If Debt was never loaded this session,
        // nothing is written, and any earlier saved value stays in the tag.
        Float d = DEBT.remove(sp.m_20148_());
        // Being Collected ends at logout below, so a Collected Weaver is saved at 99 instead of
        // the reset 0, and returns one step from the cap.
        if (d != null)
            persisted(sp).m_128350_(SAVED_DEBT,
                    Buffs.active(sp, COLLECT) ? 99f : d);
        // The tie, the foreseen blows and all four buffs are dropped; tangles this Weaver placed
        // stay in TANGLED until they expire.
        TIES.remove(sp.m_20148_());
        FORESEEN.remove(sp.m_20148_());
        unmask(sp);
        Buffs.end(sp, GLIMPSE);
        Buffs.end(sp, REWOVEN);
        Buffs.end(sp, COLLECT);
    }

    /** Attacks by a tangled entity may miss. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Runs for every attack; it checks the attacker of the source, not the victim.
        Entity src = event.getSource().m_7639_();
        // Skips client-side levels and sources with no attacker; tangled() also prunes an expired
        // entry here.
        if (src == null || event.getEntity().m_9236_().m_5776_() || !tangled(src)) return;
        // By default a tangled attacker has a 40% chance to have the attack cancelled.
        if (src.m_9236_().m_213780_().m_188501_() < tuning().tertiary().getFloat("miss", 0.40f)) {
            event.setCanceled(true);
            if (src.m_9236_() instanceof ServerLevel sl)
                sl.m_8767_(THREAD, src.m_20185_(), src.m_20186_() + src.m_20206_() / 2, src.m_20189_(),
                        6, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /**
     * Any damage a tangled entity takes is raised, whoever deals it: with the default 0.25, 8
     * becomes 10.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (tangled(event.getEntity()))
            event.setAmount(event.getAmount() * (1.0f + tuning().tertiary().getFloat("bonus", 0.25f)));
    }

    /**
     * While {@code Rewoven} holds, a Weaver's death is cancelled: the Weaver
     * returns with part of its health, at a Debt cost. Otherwise dying clears
     * the Debt and the tie.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // The dying entity's tangle is cleared first, whether it is a player or not.
        UUID id = event.getEntity().m_20148_();
        TANGLED.remove(id);
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // is(sp) limits the save to players who hold this aspect at the needed rank; the tagged
        // damage types are never cancelled.
        if (Buffs.active(sp, REWOVEN)
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_) && is(sp)) {
            // Cancelling the event stops the death. At HIGH priority this happens before
            // normal-priority handlers, which skip cancelled events unless they opt in.
            event.setCanceled(true);
            Buffs.end(sp, REWOVEN);
            // Health is set rather than healed: 0.30 of 20 max health sets it to 6.
            sp.m_21153_(sp.m_21233_() * tuning().fifth().getFloat("rewoven_health", 0.30f));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 1));
            sp.m_284548_().m_8767_(GOLD, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                    40, 0.5, 0.9, 0.5, 0.05);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12513_,
                    SoundSource.PLAYERS, 0.8f, 1.3f);
            Spell.say(sp, "aspect.shadowslave.weaver.rewoven");
            // A re-weave costs 25 Debt by default, which can call collect() at once.
            addDebt(sp, tuning().flaw().getFloat("debt_rewoven", 25f));
            return;
        }
        // A death that is not re-woven wipes the live and saved Debt and the tie; the foreseen
        // count is not touched here.
        DEBT.remove(id);
        TIES.remove(id);
        persisted(sp).m_128473_(SAVED_DEBT);
    }

    // ----- debt --------------------------------------------------------------

    private static float debt(ServerPlayer sp) {
        // Lazy load: the first read after login takes the saved value, caps it at 99 and removes
        // the key so it is not loaded twice. With no saved key the read yields 0.
        return DEBT.computeIfAbsent(sp.m_20148_(), id -> {
            var tag = persisted(sp);
            float saved = Math.min(MAX_DEBT - 1, tag.m_128457_(SAVED_DEBT));
            tag.m_128473_(SAVED_DEBT);
            return saved;
        });
    }

    private static void addDebt(ServerPlayer sp, float amount) {
        // Nothing builds up while Collected, and zero or negative amounts are ignored.
        if (amount <= 0 || Buffs.active(sp, COLLECT)) return;
        // Clamped to the cap: at 95, adding 17 stores 100 and collects.
        float d = Math.min(MAX_DEBT, debt(sp) + amount);
        DEBT.put(sp.m_20148_(), d);
        if (d >= MAX_DEBT) collect(sp);
    }

    /**
     * The Flaw: the Weaver is Collected for a span - unlucky, unable to slip
     * blows and taking more damage. The re-weave and foreseen blows are lost
     * and the Debt is reset.
     */
    private static void collect(ServerPlayer sp) {
        AspectTuning.Params flaw = tuning().flaw();
        int d = flaw.getInt("collect_ticks", 300);
        Buffs.start(sp, COLLECT, d);
        DEBT.put(sp.m_20148_(), 0f); // spent - the debt starts fresh
        // Removes any held re-weave and the foreseen blows that are left.
        Buffs.end(sp, REWOVEN);
        FORESEEN.remove(sp.m_20148_());
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19590_, d, 1));
        sp.m_284548_().m_8767_(ParticleTypes.f_123762_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                40, 0.4, 0.8, 0.4, 0.02);
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11700_,
                SoundSource.PLAYERS, 1.2f, 0.5f);
        Spell.say(sp, "aspect.shadowslave.weaver.collect");
    }

    /**
     * Decay runs first, then the action-bar display. During a Transformation, decay still happens
     * but nothing is shown.
     */
    private static void secondOfDebt(ServerPlayer sp, AspectTuning.Params flaw, boolean collecting) {
        float d = debt(sp);
        if (!collecting && d > 0) {
            // Default 0.5 per call, doubled to 1.0 with the Mask: 40 Debt drains in 80 calls, or
            // 40 when masked.
            d = Math.max(0f, d - flaw.getFloat("decay", 0.5f)
                    * (masked(sp) ? flaw.getFloat("mask_decay", 2f) : 1f));
            DEBT.put(sp.m_20148_(), d);
        }
        if (Transformations.active(sp)) return;
        if (collecting) {
            // Remaining ticks are converted to seconds plus one, so the count never shows 0: 45
            // ticks shows 3.
            int s = Buffs.remaining(sp, COLLECT) / 20 + 1;
            sp.m_5661_(Component.m_237110_(
                            "aspect.shadowslave.weaver.collecting", s)
                    .m_130940_(ChatFormatting.DARK_RED), true);
            return;
        }
        // Below 1 Debt no meter is shown.
        if (d < 1) return;
        // Ten-cell meter with 10 Debt per cell, rounded: 47 gives 5 filled and 5 empty cells. At
        // 75 or more the text turns gold.
        int bars = Math.round(d / 10f);
        String meter = "\u25A0".repeat(bars) + "\u25A1".repeat(10 - bars);
        sp.m_5661_(Component.m_237110_(
                        "aspect.shadowslave.weaver.meter", meter, (int) d)
                .m_130940_(d >= 75 ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
    }

    /**
     * Returns the PlayerPersisted sub-tag of the player's persistent data, creating it if absent.
     * Forge copies this sub-tag to the new player entity on respawn, so the grant bits and saved
     * Debt survive death.
     */
    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
}
