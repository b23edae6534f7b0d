package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.duel.Duels;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.party.Parties;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.worldboss.FearDreadSync;
import com.talnolix.worldboss.LanternHostCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Five abilities built around FEAR, a stack count laid on entities that decays over time:
 * slot 0 gazes at one target (or a cone while sneaking), slot 1 spreads dread around the caster,
 * slot 2 lifts enemies into the air ({@code drift}) and, while sneaking, slams them down,
 * slot 3 feasts on the fear of nearby entities, slot 4 channels a pulling beam.
 *
 * <p>The drawback is hunger: it rises over time and with each use; at the maximum the player
 * falls into {@code slumber} for {@code slumber_ticks}, blinded and slowed, and takes
 * {@code slumber_damage} times the damage while asleep.
 *
 * <p>{@link #tickSecond} grants the {@link #LANTERN} memory once, raises hunger, shows the hunger
 * bar and spawns the fear particles.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class LightsBeyond implements AspectBehavior {

    /** The signature memory; carrying it makes hunger rise slower and the gaze reach further. */
    public static final ResourceLocation LANTERN = TalnoLix.id("drifting_lantern");

    private static final String GRANTED = "shadowslave_lights_beyond"; // 1=lantern · 2=welcomed
    private static final String HUNGER = "shadowslave_lights_beyond_hunger";
    private static final String FEAR_STACKS = "shadowslave_fear";
    private static final String FEAR_SINCE = "shadowslave_fear_since";
    private static final String CHANNEL = "lights_beyond_channel";
    private static final String SLUMBER = "lights_beyond_slumber";
    private static final int FORM_SLOT = 2;

    private static final DustParticleOptions GLOW =
            new DustParticleOptions(new Vector3f(1F, 0.55F, 0.12F), 1.3F);
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(0.75F, 0.28F, 0.05F), 1.0F);

    // ── server-wide state (cleared on server stop) ─────────────────────────────────────────
    /** Gazed mobs held in place until {@code until} (game time). */
    private record Held(Mob mob, long until) {}

    private static final Map<UUID, Held> HELD = new HashMap<>();

    /** Mobs driven off by dread: fleeing the caster until {@code until} (game time). */
    private record Fleeing(Mob mob, UUID from, long until) {}

    private static final Map<UUID, Fleeing> FLEEING = new HashMap<>();

    /** A player's active drift: the lifted entities, the server tick it expires, and whether the
     *  slam slot's cooldown has already been cleared. */
    private static final class Drift {
        final List<LivingEntity> floating;
        final int until;
        boolean armed;

        Drift(List<LivingEntity> floating, int until) {
            this.floating = floating;
            this.until = until;
        }
    }

    private static final Map<UUID, Drift> DRIFT = new HashMap<>();

    /** Slumbering players (mirrors their {@link Buffs buff}). */
    private static final Set<UUID> SLUMBERING = new HashSet<>();

    /** Players already warned about starving this stretch (the whisper fires once per stretch). */
    private static final Set<UUID> WARNED = new HashSet<>();

    // ── input ───────────────────────────────────────────────────────────────────────────────
    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning t) {
        if (Buffs.active(sp, SLUMBER)) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.slumbering",
                    (Buffs.remaining(sp, SLUMBER) + 19) / 20);
            return false;
        }
        if (Buffs.active(sp, CHANNEL)) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.channelling");
            return false;
        }
        // With shift held, the form slot slams instead of drifting. The flag is also needed after
        // the switch, to skip hunger for the slam.
        boolean hammer = slot == FORM_SLOT && sp.m_6144_();
        boolean ok = switch (slot) {
            case 0 -> sp.m_6144_() ? gazeCone(sp, data, ability, t) : gaze(sp, data, ability, t);
            case 1 -> dread(sp, ability);
            case 2 -> hammer ? slam(sp, data, ability) : drift(sp, ability);
            case 3 -> feast(sp, data, ability, t);
            case 4 -> lights(sp, ability);
            default -> false;
        };
        // the slam adds no hunger, and a refused cast adds none either
        if (ok && !hammer) feed(sp, t.flaw(), t.flaw().getFloat("hunger_per_use", 5f));
        return ok;
    }

    // ── FEAR ────────────────────────────────────────────────────────────────────────────────

    /**
     * An entity's current fear stacks; one stack is lost per {@code fear_decay_ticks} since the
     * last update.
     */
    public static int fear(LivingEntity e) {
        CompoundTag tag = e.getPersistentData();
        int stacks = tag.m_128451_(FEAR_STACKS);
        if (stacks <= 0) return 0;
        int every = Math.max(1, AspectTuningLoader.get(Aspects.LIGHTS_BEYOND).flaw()
                .getInt("fear_decay_ticks", 80));
        long since = tag.m_128454_(FEAR_SINCE);
        // Whole decay steps since the last update; integer division drops the remainder, so a
        // partial step still counts. Example: with every=80, 200 ticks since and 3 stacks, lost is
        // 2, leaving 1 stack.
        long lost = (e.m_9236_().m_46467_() - since) / every;
        if (lost <= 0) return stacks;
        // When every stack has decayed, both tags are removed rather than left at zero, so the
        // next addFear restarts the clock.
        if (lost >= stacks) {
            clearFear(e);
            return 0;
        }
        stacks -= (int) lost;
        tag.m_128405_(FEAR_STACKS, stacks);
        // FEAR_SINCE only moves forward by whole steps (since + lost * every), so the leftover
        // ticks still count toward the next decay. Example: since=1000, every=80, lost=2 gives
        // 1160, not the current time.
        tag.m_128356_(FEAR_SINCE, since + lost * every);
        return stacks;
    }

    /** Lays {@code stacks} of fear onto an entity, capped by {@code fear_max}. */
    public static void addFear(LivingEntity e, int stacks) {
        if (stacks <= 0) return;
        // players in a duel arena take no fear
        if (e instanceof ServerPlayer p && Duels.inArena(p.m_20148_())) return;
        // fear(e) is read first so that decay is applied before the new stacks are added.
        // Otherwise expired stacks would count against fear_max.
        int before = fear(e);
        int max = AspectTuningLoader.get(Aspects.LIGHTS_BEYOND).flaw().getInt("fear_max", 5);
        CompoundTag tag = e.getPersistentData();
        // The decay clock starts only when the entity had no fear. Adding to existing stacks keeps
        // the old start, so the new stacks decay on the running schedule.
        if (before <= 0) tag.m_128356_(FEAR_SINCE, e.m_9236_().m_46467_());
        // The total is capped at fear_max, but LanternHostCycle below and the particle count still
        // receive the requested stacks, not the amount actually added.
        tag.m_128405_(FEAR_STACKS, Math.min(max, before + stacks));
        if (e instanceof ServerPlayer victim) LanternHostCycle.onFearReceived(victim, stacks);
        if (e.m_9236_() instanceof ServerLevel level) {
            FearDreadSync.marked(e);
            level.m_8767_(GLOW, e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.2,
                    e.m_20189_(), 4 + stacks * 2, 0.2, 0.15, 0.2, 0.0);
        }
    }

    private static void clearFear(LivingEntity e) {
        e.getPersistentData().m_128473_(FEAR_STACKS);
        e.getPersistentData().m_128473_(FEAR_SINCE);
    }

    // ── the carried memory + hunger + slumber ───────────────────────────────────────────────
    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning t) {
        CompoundTag per = persisted(sp);
        int got = per.m_128451_(GRANTED);

        // first welcome, once
        if ((got & 2) == 0) {
            Spell.say(sp, "aspect.shadowslave.lights_beyond.granted");
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11737_, SoundSource.PLAYERS, 1.4f, 0.5f);
            got |= 2;
        }

        // the lantern memory: retried until granted or already owned
        if ((got & 1) == 0) {
            // Bit 1 is only set when the grant succeeds or the memory is already owned, so a
            // failed grant is retried every second.
            if (Memories.grant(sp, LANTERN, true) || data.ownedMemory(LANTERN) != null) got |= 1;
        }
        per.m_128405_(GRANTED, got);

        // ── hunger ──────────────────────────────────────────────────────────────────────────
        AspectTuning.Params f = t.flaw();
        boolean dreaming = Buffs.active(sp, SLUMBER);
        // blindness is only kept while slumbering; darkness and nausea are always cleared
        if (!dreaming) sp.m_21195_(MobEffects.f_19610_);
        sp.m_21195_(MobEffects.f_216964_);
        sp.m_21195_(MobEffects.f_19604_);
        // Called once a second, so hunger_per_30s / 30 per call adds hunger_per_30s every 30
        // seconds. Example: the default 1 adds about 0.033 per second. Hunger does not rise while
        // asleep.
        if (!dreaming) feed(sp, f, f.getFloat("hunger_per_30s", 1f) / 30f);

        float hunger = hunger(sp);
        if (hunger < f.getFloat("hunger_starving", 70f)) {
            WARNED.remove(sp.m_20148_());
        } else if (WARNED.add(sp.m_20148_())) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.starving");
        }

        if (hunger >= f.getFloat("hunger_shown_from", 30f)) {
            // The bar has ten cells of 10 hunger each. Example: hunger 64 rounds to 6 filled cells
            // and 4 dots. Values above 100 would make 10 - bars negative and throw in repeat, so
            // this assumes hunger_max stays at 100 or below.
            int bars = Math.round(hunger / 10f);
            Component bar = Component.m_237113_("✦".repeat(bars) + "·".repeat(10 - bars))
                    .m_130940_(hunger >= f.getFloat("hunger_starving", 70f)
                            ? ChatFormatting.RED : ChatFormatting.GOLD);
            sp.m_5661_(Component.m_237110_("aspect.shadowslave.lights_beyond.hunger", bar), true);
        }

        // ── fear particles over the feared around the player ────────────────────────────────
        float seen = f.getFloat("fear_seen_radius", 16f);

        // Deadglow: while transformed, every few seconds enemies in the radius gain fear
        boolean glow = Transformations.active(sp)
                && sp.f_19797_ % (20 * Math.max(1, f.getInt("deadglow_every", 2))) == 0;
        float dg = f.getFloat("deadglow_radius", 8f);
        if (glow) for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), dg)) {
            addFear(e, f.getInt("deadglow_fear", 1));
        }

        for (LivingEntity e : feared(sp, seen)) {
            sp.m_284548_().m_8767_(GLOW, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.7,
                    e.m_20189_(), fear(e) * 2, e.m_20205_() / 2, e.m_20206_() / 3, e.m_20205_() / 2, 0.0);
        }
    }

    private static List<LivingEntity> feared(ServerPlayer sp, double radius) {
        return sp.m_284548_().m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(radius),
                e -> e != sp && e.m_6084_() && e.m_20270_(sp) <= radius && fear(e) > 0);
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
        UUID id = sp.m_20148_();
        AspectTuning.Params f = t.flaw();

        // waking once the slumber buff runs out, or falling asleep at full hunger
        if (SLUMBERING.contains(id) && !Buffs.active(sp, SLUMBER)) {
            wake(sp, f);
        } else if (hunger(sp) >= f.getFloat("hunger_max", 100f) && !Buffs.active(sp, SLUMBER)) {
            slumber(sp, f);
        }

        // Called every tick, even with no drift active; tickDrift returns early when there is
        // nothing to do.
        tickDrift(sp, data, t.ability(FORM_SLOT));

        if (Buffs.active(sp, CHANNEL) && sp.m_6084_()) tickChannel(sp, t.fifth());
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning t) {
        // feared targets take bonus damage
        return fear(target) >= 1 ? amount * (1f + t.flaw().getFloat("eater_bonus", 0.25f)) : amount;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                              AspectTuning t) {
        // a slumbering player takes extra damage
        return Buffs.active(sp, SLUMBER) ? amount * t.flaw().getFloat("slumber_damage", 1.5f) : amount;
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning t) {
        // a starving player regenerates essence slower
        AspectTuning.Params f = t.flaw();
        return hunger(sp) >= f.getFloat("hunger_starving", 70f)
                ? f.getFloat("starving_regen", 0.5f) : 1f;
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning t) {
        // killing a feared entity lowers hunger by its stacks
        int fear = fear(victim);
        if (fear > 0) {
            // setHunger clamps to [0, hunger_max], so a large fear kill cannot drive hunger
            // negative. Example: 3 stacks at 5 each lowers hunger by 15.
            setHunger(sp, t.flaw(), hunger(sp) - fear
                    * t.flaw().getFloat("hunger_per_fear_kill", 5f));
        }
        if (!Buffs.active(sp, CHANNEL)) return;
        // kills during the channel refund essence
        Abilities.giveEssence(sp, data, t.fifth().getFloat("kill_essence", 20f));
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, victim.m_20185_(),
                victim.m_20186_() + victim.m_20206_() / 2, victim.m_20189_(), 12, 0.3, 0.4, 0.3, 0.03);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    // ── hunger plumbing ─────────────────────────────────────────────────────────────────────
    private static float hunger(ServerPlayer sp) {
        return persisted(sp).m_128457_(HUNGER);
    }

    private static void setHunger(ServerPlayer sp, AspectTuning.Params f, float value) {
        // Every write goes through this clamp to [0, hunger_max].
        persisted(sp).m_128350_(HUNGER, Math.max(0f, Math.min(f.getFloat("hunger_max", 100f), value)));
    }

    /** Adds rising hunger — reduced by a carried lantern. */
    private static void feed(ServerPlayer sp, AspectTuning.Params f, float rise) {
        setHunger(sp, f, hunger(sp) + rise
                * (carrying(sp) ? f.getFloat("lantern_hunger", 0.5f) : 1f));
    }

    private static boolean carrying(ServerPlayer sp) {
        // Held counts first. Otherwise the owned entry must also be present on the player.
        if (Memories.isHeld(sp, LANTERN)) return true;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        MemoryEntry own = data == null ? null : data.ownedMemory(LANTERN);
        return own != null && Memories.isPresent(sp, own);
    }

    /** The player sleeps where it stands: blinded, slowed and unable to jump. */
    private static void slumber(ServerPlayer sp, AspectTuning.Params f) {
        int ticks = f.getInt("slumber_ticks", 200);
        // The channel is ended before the slumber buff starts. use() refuses while channelling, so
        // a running beam would otherwise carry on through sleep.
        Buffs.end(sp, CHANNEL); // sleep ends the beam
        Buffs.start(sp, SLUMBER, ticks);
        // SLUMBERING mirrors the buff, so that tick() can tell when the buff has just expired and
        // call wake exactly once.
        SLUMBERING.add(sp.m_20148_());
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19610_, ticks, 0, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9, false, false, true));
        // Jump boost at amplifier 128 is used to keep the player from jumping, as this method's
        // doc describes.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 128, false, false, false));
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_175827_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                40, 0.5, 0.8, 0.5, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.2f, 0.5f);
        AbilityFx.event(sp, Aspects.LIGHTS_BEYOND, "slumber");
        Spell.whisper(sp, "aspect.shadowslave.lights_beyond.slumber");
    }

    private static void wake(ServerPlayer sp, AspectTuning.Params f) {
        SLUMBERING.remove(sp.m_20148_());
        endSlumberEffects(sp);
        // Waking sets hunger to a fixed value rather than lowering it by an amount.
        setHunger(sp, f, f.getFloat("hunger_after", 40f));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 0.6f);
        Spell.whisper(sp, "aspect.shadowslave.lights_beyond.woke");
    }

    /** Removes the effects applied by {@link #slumber}. */
    private static void endSlumberEffects(ServerPlayer sp) {
        sp.m_21195_(MobEffects.f_19610_);
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_21195_(MobEffects.f_19603_);
    }

    private static float rankScale(SoulData data, AspectTuning.Ability a) {
        return 1f + a.getFloat("rank_bonus", 0.1f)
                * Math.max(0, data.getRank().ordinal() - Rank.SLEEPER.ordinal());
    }

    // ── 1 · Gaze ────────────────────────────────────────────────────────────────────────────

    /** Gazes at the looked-at entity: a beam of light, then {@link #lost} on the target. */
    private boolean gaze(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
        float range = a.getFloat("range", 24f)
                * (carrying(sp) ? t.flaw().getFloat("lantern_range", 1.5f) : 1f);
        LivingEntity target = Targeting.lookTarget(sp, range);
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.no_gaze");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        Ascended.line(level, sp.m_146892_().m_82520_(0, -0.1, 0),
                target.m_20182_().m_82520_(0, target.m_20206_() * 0.7, 0), GLOW);
        float dmg = a.getFloat("damage", 8f) * rankScale(data, a);
        lost(sp, target, a.getInt("ticks", 60), a.getInt("slowness", 3),
                a.getInt("fear", 2), dmg);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.4f, 0.5f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.6f);
        return true;
    }

    /**
     * Gazes at every enemy inside a cone in front of the player, applying
     * {@link #lost(ServerPlayer, LivingEntity, int, int, int, float) the short stare} to each;
     * the cone is shown with GLOW particles.
     */
    private boolean gazeCone(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
        float range = a.getFloat("cone_radius", 10f)
                * (carrying(sp) ? t.flaw().getFloat("lantern_range", 1.5f) : 1f);
        // cone_angle is the half-angle. Example: 45 means a 90-degree cone, and entities pass if
        // the dot product with the look direction is at least about 0.707.
        double cosHalf = Math.cos(Math.toRadians(a.getFloat("cone_angle", 45f)));
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        int struck = 0;
        for (LivingEntity e : Ascended.enemies(sp, eye, range)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye);
            // Entities at the eye point are skipped, because normalising a near-zero vector gives
            // no usable direction.
            if (to.m_82556_() < 1e-4 || to.m_82541_().m_82526_(look) < cosHalf) continue;
            lost(sp, e, a.getInt("cone_ticks", 40), a.getInt("cone_slowness", 1),
                    a.getInt("cone_fear", 1), a.getFloat("cone_damage", 4f) * rankScale(data, a));
            struck++;
        }
        ServerLevel level = sp.m_284548_();
        for (int i = 0; i < 24; i++) { // particles scattered through the cone
            // Particle distances run from 2 up to range, and the spread widens with distance to
            // sketch the cone.
            double t0 = 2 + sp.m_217043_().m_188500_() * (range - 2);
            double spread = t0 * 0.6;
            Vec3 p = eye.m_82549_(look.m_82490_(t0)).m_82520_(
                    (sp.m_217043_().m_188500_() - 0.5) * spread,
                    (sp.m_217043_().m_188500_() - 0.5) * spread,
                    (sp.m_217043_().m_188500_() - 0.5) * spread);
            level.m_8767_(GLOW, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
        // Particles are shown even when nothing was struck; the cast is still refused and adds no
        // hunger.
        if (struck == 0) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.no_gaze");
            return false;
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.2f, 0.7f);
        return true;
    }

    /** One gazed entity: fear, levitation and slowness, darkness for players, a held pose for
     *  non-mighty mobs, then damage — shared by {@code gaze} and {@code gaze_cone}. */
    private static void lost(ServerPlayer sp, LivingEntity e, int ticks, int slowness, int fear,
                             float dmg) {
        addFear(e, fear);
        // Players are always lifted and slowed, while mighty mobs are spared the control effects
        // but still take fear and damage.
        if (e instanceof Player || !Hellbreaker.mighty(e)) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19620_, ticks, 0), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, slowness), sp);
        }
        if (e instanceof ServerPlayer sv) {
            // Darkness lasts 40 ticks longer than the stare. A target of this same aspect at
            // Sleeper rank or above has it denied by onEffectApplicable.
            sv.m_147207_(new MobEffectInstance(MobEffects.f_216964_, ticks + 40, 0), sp);
            Spell.whisper(sv, "aspect.shadowslave.lights_beyond.lost_you", sp.m_5446_());
        } else if (e instanceof Mob mob && !Hellbreaker.mighty(mob)) {
            // held in place, without a target, until the hold expires
            HELD.put(mob.m_20148_(), new Held(mob, mob.m_9236_().m_46467_() + ticks));
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
        Ascended.hit(sp, e, dmg);
        sp.m_284548_().m_8767_(ParticleTypes.f_175827_, e.m_20185_(), e.m_20186_()
                + e.m_20206_() / 2, e.m_20189_(), 14, 0.3, 0.4, 0.3, 0.02);
    }

    // ── 2 · Dread ───────────────────────────────────────────────────────────────────────────

    /**
     * Every enemy in the radius gains fear, slowness and weakness; all but the mighty are pushed
     * away from the caster, and mobs among them drop their target and flee for the duration.
     */
    private boolean dread(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float r = a.getFloat("radius", 10f);
        int ticks = a.getInt("ticks", 120);
        List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(), r);
        for (LivingEntity e : near) {
            addFear(e, a.getInt("fear", 1));
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, a.getInt("slowness", 0)), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks, a.getInt("weakness", 0)), sp);
            if (Hellbreaker.mighty(e)) continue; // mighty entities hold their ground
            Ascended.push(e, sp.m_20182_(), a.getFloat("push", 1.1f));
            // pushing alone doesn't stop a mob's AI: drop its target and make it flee
            if (e instanceof Mob mob) {
                mob.m_6710_(null);
                // A second dread on the same mob replaces its entry, which resets the timer and
                // the caster it flees from.
                FLEEING.put(mob.m_20148_(), new Fleeing(mob, sp.m_20148_(),
                        mob.m_9236_().m_46467_() + ticks));
            }
        }
        Vec3 c = sp.m_20182_().m_82520_(0, 1, 0);
        Ascended.ring(level, c, r * 0.5, GLOW, 28);
        Ascended.ring(level, c, r, EMBER, 48);
        level.m_8767_(ParticleTypes.f_175827_, c.f_82479_, c.f_82480_, c.f_82481_, 30,
                1.2, 1.0, 1.2, 0.08);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.5f, 0.5f);
        return true;
    }

    // ── 3 · Drift → Slam ────────────────────────────────────────────────────────────────────

    /**
     * Lifts every enemy in the radius (players included, mighty non-players excluded) with
     * levitation and remembers them for the slam until the drift expires.
     */
    private boolean drift(ServerPlayer sp, AspectTuning.Ability a) {
        // Only one drift per player at a time; the slam consumes it.
        if (DRIFT.containsKey(sp.m_20148_())) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.already_drifting");
            return false;
        }
        int ticks = a.getInt("ticks", 80);
        List<LivingEntity> floating = new ArrayList<>();
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), a.getFloat("radius", 10f))) {
            // Mighty non-players are skipped. Players are always lifted.
            if (!(e instanceof Player) && Hellbreaker.mighty(e)) continue;
            e.m_147207_(new MobEffectInstance(MobEffects.f_19620_, ticks, a.getInt("levitation", 1)), sp);
            floating.add(e);
            sp.m_284548_().m_8767_(ParticleTypes.f_123810_, e.m_20185_(), e.m_20186_(),
                    e.m_20189_(), 10, 0.3, 0.1, 0.3, 0.03);
        }
        if (floating.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.none_drift");
            return false;
        }
        // The expiry is measured in server ticks, not level game time, and tickDrift compares
        // against the same counter.
        DRIFT.put(sp.m_20148_(), new Drift(floating, sp.f_8924_.m_129921_() + ticks));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 1.6f, 1.4f);
        return true;
    }

    /**
     * Slams every still-levitating drifted entity in the caster's level downward, adds fall
     * distance and damage, and refunds the slam's essence cost.
     */
    private boolean slam(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        // Removing the drift here means a second slam finds nothing, and tickDrift will not later
        // put the slot on cooldown.
        Drift d = DRIFT.remove(sp.m_20148_());
        if (d == null) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.none_floating");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        for (LivingEntity e : d.floating) {
            // Entities are skipped if they are dead, have changed level, or have already lost
            // levitation (for example, it wore off or was removed).
            if (!e.m_6084_() || e.m_9236_() != sp.m_9236_() || !e.m_21023_(MobEffects.f_19620_)) continue;
            // end the levitation, then drive it down with extra fall distance
            e.m_21195_(MobEffects.f_19620_);
            e.m_20334_(0, a.getFloat("slam_speed", -2.5f), 0);
            // Marking the entity as hurt makes the server send the new velocity to clients.
            e.f_19864_ = true;
            e.f_19789_ += a.getFloat("slam_fall", 8f);
            Ascended.hit(sp, e, a.getFloat("slam_damage", 6f));
            level.m_8767_(GLOW, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2, e.m_20189_(),
                    20, 0.3, 0.6, 0.3, 0.0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.8f, 0.5f);
        // the slam itself is free: give back the essence charged for this cast
        data.setEssence(data.getEssence() + Abilities.cost(data, a) * Transformations.costScale(sp));
        return true;
    }

    /**
     * Ticks the live {@code drift}: on the first tick the slot's cooldown is cleared so the slam
     * is ready, and when the drift expires unslammed the slot gets its full (scaled) cooldown.
     */
    private static void tickDrift(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        Drift d = DRIFT.get(sp.m_20148_());
        if (d == null) return;
        // On the first tick after drifting, the form slot's cooldown is cleared so that shift and
        // the same slot can slam.
        if (!d.armed) {
            data.setCooldown(FORM_SLOT, 0);
            d.armed = true;
            Abilities.sync(sp, true);
        }
        if (sp.f_8924_.m_129921_() < d.until) return; // still aloft
        DRIFT.remove(sp.m_20148_());
        if (a != null) {
            // An unslammed drift gets the full cooldown, scaled by the transformation, and at
            // least 1 tick.
            data.setCooldown(FORM_SLOT, Math.max(1, Math.round(
                    a.cooldown() * Transformations.cooldownScale(sp))));
        }
        Abilities.sync(sp, true);
    }

    // ── 4 · Feast ───────────────────────────────────────────────────────────────────────────

    /** Consumes the fear of every feared entity in the radius; the total heals, gives essence,
     *  lowers hunger and, past {@code strength_at}, grants strength. Nothing feared → no cast. */
    private boolean feast(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
        ServerLevel level = sp.m_284548_();
        int eaten = 0;
        Vec3 chest = sp.m_20182_().m_82520_(0, 1, 0);
        for (LivingEntity e : feared(sp, a.getFloat("radius", 16f))) {
            int stacks = fear(e);
            // Stacks are read before clearing, because clearFear removes them. Each entity's fear
            // is only counted once.
            clearFear(e);
            eaten += stacks;
            // a line of particles from the entity to the caster's chest
            Vec3 from = e.m_20182_().m_82520_(0, e.m_20206_() * 0.7, 0);
            Vec3 dir = chest.m_82546_(from);
            // At least two segments, so even a very close entity draws a short line.
            int n = Math.max(2, (int) dir.m_82553_());
            for (int i = 0; i <= n; i++) {
                Vec3 p = from.m_82549_(dir.m_82490_((double) i / n));
                level.m_8767_(ParticleTypes.f_123746_, p.f_82479_, p.f_82480_, p.f_82481_,
                        1, 0.05, 0.05, 0.05, 0.01);
            }
        }
        if (eaten == 0) {
            Spell.whisper(sp, "aspect.shadowslave.lights_beyond.no_fear");
            return false;
        }
        sp.m_5634_(eaten * a.getFloat("heal", 1f));
        Abilities.giveEssence(sp, data, eaten * a.getFloat("essence", 4f));
        // The threshold compares total stacks eaten across all entities. Example: 2 entities with
        // 3 stacks each give 6 and qualify at the default 5.
        if (eaten >= a.getInt("strength_at", 5)) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, a.getInt("strength_ticks", 160),
                    a.getInt("strength", 0)));
        }
        setHunger(sp, t.flaw(), hunger(sp) - eaten * a.getFloat("hunger", 10f));

        level.m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                10 + eaten * 3, 0.4, 0.6, 0.4, 0.04);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.6f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12321_, SoundSource.PLAYERS, 0.6f, 0.5f);
        Spell.whisper(sp, "aspect.shadowslave.lights_beyond.fed", eaten);
        return true;
    }

    // ── 5 · Lights Beyond ───────────────────────────────────────────────────────────────────

    /** Starts the channelled beam for {@code duration} ticks; {@link #tickChannel} runs it. */
    private boolean lights(ServerPlayer sp, AspectTuning.Ability a) {
        Buffs.start(sp, CHANNEL, a.getInt("duration", 80));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0f, 0.5f);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 1.5f, 0.6f);
        return true;
    }

    /** While channelling: pulls and periodically damages enemies along the beam up to the first
     *  wall; damage grows from {@code start_dps} to {@code end_dps} over the channel. */
    private static void tickChannel(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int total = Math.max(1, a.getInt("duration", 80));
        // Ticks elapsed since the channel started, derived from the buff's remaining time.
        int age = total - Buffs.remaining(sp, CHANNEL);
        float range = a.getFloat("range", 30f);

        // slowed while channelling
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5,
                a.getInt("channel_slowness", 2), false, false, false));

        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        BlockHitResult wall = level.m_45547_(new ClipContext(eye,
                eye.m_82549_(look.m_82490_(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        // The beam stops at the first colliding block. With no hit, it runs the full range.
        double reach = wall.m_6662_() == HitResult.Type.MISS
                ? range : wall.m_82450_().m_82554_(eye);

        int every = Math.max(1, a.getInt("damage_every", 10));
        boolean pulse = age % every == 0;
        float dps = a.getFloat("start_dps", 3f)
                + (a.getFloat("end_dps", 12f) - a.getFloat("start_dps", 3f)) * age / total;
        float width = a.getFloat("width", 1.2f);
        float pull = a.getFloat("pull", 0.22f);

        for (LivingEntity e : Ascended.enemies(sp, eye, range + 1)) {
            // party members are never touched by the beam
            if (e instanceof Player && Parties.sameParty(sp.m_20148_(), e.m_20148_())) continue;
            Vec3 middle = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            Vec3 to = middle.m_82546_(eye);
            // Projects the entity centre onto the look direction to get its distance along the
            // beam.
            double t = to.m_82526_(look);
            if (t < 0 || t > reach) continue; // behind the caster or past the wall
            // Perpendicular distance from the beam axis, widened by half the entity's width so
            // large entities are caught by their edge.
            if (to.m_82546_(look.m_82490_(t)).m_82553_() > width + e.m_20205_() / 2) continue;
            // the pull: mighty non-players are not pulled, but still take the damage
            if (e instanceof Player || !Hellbreaker.mighty(e)) {
                Vec3 home = eye.m_82546_(middle);
                if (home.m_82553_() > a.getFloat("pull_stop", 2.5f)) {
                    Vec3 v = home.m_82541_().m_82490_(pull);
                    e.m_20334_(v.f_82479_, Math.max(v.f_82480_, 0.05), v.f_82481_); // a little lift
                } else { // close enough: held hovering in front of the caster
                    e.m_20334_(0, 0.02, 0);
                }
                // Fall distance is reset each tick while pulled, so being dragged through the air
                // causes no fall damage.
                e.f_19789_ = 0f;
                e.f_19864_ = true;
            }
            if (pulse) {
                // Damage is applied in pulses every "every" ticks, each worth dps * every / 20.
                // Example: dps 6 with every=10 hits for 3 twice a second.
                Ascended.hit(sp, e, dps * every / 20f);
            }
        }

        // the beam's particles along the sightline
        if (age % 2 == 0) {
            Vec3 start = eye.m_82549_(look.m_82490_(0.6)).m_82520_(0, -0.1, 0);
            for (double t = 0; t <= reach; t += 0.8) {
                Vec3 p = start.m_82549_(look.m_82490_(t));
                level.m_8767_(GLOW, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.06, 0.06, 0.06, 0);
                if (sp.m_217043_().m_188503_(5) == 0) {
                    level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_,
                            1, 0.1, 0.1, 0.1, 0.01);
                }
            }
        }
        if (age % 20 == 0) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS,
                    2.0f, 0.6f + (float) age / total);
        }
    }

    // ── lifecycle ───────────────────────────────────────────────────────────────────────────
    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        // an unfinished drift puts the slot on its full cooldown
        if (DRIFT.remove(id) != null) {
            SoulDataHelper.get(sp).ifPresent(data -> {
                AspectTuning.Ability ab = AspectTuningLoader.get(Aspects.LIGHTS_BEYOND).ability(FORM_SLOT);
                // Unlike tickDrift, this cooldown is not scaled by the transformation.
                if (ab != null) data.setCooldown(FORM_SLOT, Math.max(1, ab.cooldown()));
            });
        }
        // Effects are only stripped if the player was actually slumbering, so an unrelated
        // blindness is not removed.
        if (SLUMBERING.remove(id)) endSlumberEffects(sp);
        WARNED.remove(id);
        Buffs.end(sp, CHANNEL);
        Buffs.end(sp, SLUMBER);
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        // A sub-tag with this name is created on first use so that later reads never return a
        // detached empty tag.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    // ── effect immunity ─────────────────────────────────────────────────────────────────────

    /** Players of this aspect (Sleeper or above) are immune to blindness, darkness and nausea;
     *  only the slumber may blind them. */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        var effect = event.getEffectInstance().m_19544_();
        if (effect != MobEffects.f_19610_ && effect != MobEffects.f_216964_
                && effect != MobEffects.f_19604_) return;
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !Aspects.LIGHTS_BEYOND.equals(data.getAspect())
                || !data.getRank().atLeast(Rank.SLEEPER)) return;
        // blindness is allowed while slumbering
        if (effect == MobEffects.f_19610_ && Buffs.active(sp, SLUMBER)) return;
        event.setResult(Event.Result.DENY);
    }

    // ── mob control ─────────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        if (!HELD.isEmpty()) tickHeld();
        if (!FLEEING.isEmpty()) tickFleeing();
    }

    /** Re-pins gazed mobs until the hold expires. */
    private static void tickHeld() {
        Iterator<Held> it = HELD.values().iterator();
        while (it.hasNext()) {
            Held h = it.next();
            Mob m = h.mob();
            // Entries for removed, dead or expired mobs are dropped through the iterator, since
            // removing from the map while looping over it would throw.
            if (m.m_213877_() || !m.m_6084_() || m.m_9236_().m_46467_() >= h.until()) {
                it.remove();
                continue;
            }
            m.m_6710_(null);
            m.m_21561_(false);
            m.m_21573_().m_26573_();
            Vec3 v = m.m_20184_();
            // Vertical velocity is kept so a held mob can still fall or float under levitation.
            m.m_20334_(0, v.f_82480_, 0); // no horizontal movement
        }
    }

    /** Keeps dreaded mobs running: drops the caster as target and re-paths away from them every
     *  second, until {@code until} or the caster is gone. */
    private static void tickFleeing() {
        Iterator<Fleeing> it = FLEEING.values().iterator();
        while (it.hasNext()) {
            Fleeing f = it.next();
            Mob m = f.mob();
            // The caster is looked up in the mob's own level. If the caster has left that level or
            // logged out, the flight ends.
            Player from = m.m_9236_().m_46003_(f.from());
            if (m.m_213877_() || !m.m_6084_() || from == null
                    || m.m_9236_().m_46467_() >= f.until()) {
                it.remove();
                continue;
            }
            if (m.m_5448_() == from) m.m_6710_(null);
            // Re-paths once a second, toward a point 8 blocks directly away from the caster.
            if (m.f_19797_ % 20 == 0) {
                Vec3 away = m.m_20182_().m_82546_(from.m_20182_());
                if (away.m_82556_() > 1e-4) {
                    Vec3 to = m.m_20182_().m_82549_(away.m_82541_().m_82490_(8));
                    m.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.3);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        HELD.clear();
        FLEEING.clear();
        DRIFT.clear();
        SLUMBERING.clear();
        WARNED.clear();
    }
}
