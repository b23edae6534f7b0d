/*
 * Runs the server side of casting an Aspect's slotted abilities. A static map pairs each Aspect id
 * with its behavior, and tryUse walks a fixed chain of refusals before asking that behavior to
 * act. Only a successful act spends essence, sets that slot's cooldown in SoulData and pushes
 * fresh state. Essence cost and ceiling come from tuned values scaled by trait multipliers, with
 * cost also scaled by transformation, behavior and belt factors. sync builds the client snapshot
 * and caches the last one per player UUID, so unforced repeats send nothing. changeAspect and
 * refill reset essence and cooldowns and force a send.
 */
package com.talnolix.aspect;

import static java.util.Map.entry;

import com.talnolix.aspect.behavior.Anubis;
import com.talnolix.aspect.behavior.Argent;
import com.talnolix.aspect.behavior.Ascended;
import com.talnolix.aspect.behavior.AzureDragoon;
import com.talnolix.aspect.behavior.BeastSpeaker;
import com.talnolix.aspect.behavior.BlizzardOwl;
import com.talnolix.aspect.behavior.BloodWeaver;
import com.talnolix.aspect.behavior.Caster;
import com.talnolix.aspect.behavior.ChainWarden;
import com.talnolix.aspect.behavior.Chronarch;
import com.talnolix.aspect.behavior.Conduit;
import com.talnolix.aspect.behavior.DemonKing;
import com.talnolix.aspect.behavior.Dreamreaper;
import com.talnolix.aspect.behavior.Earthwarden;
import com.talnolix.aspect.behavior.EclipseSovereign;
import com.talnolix.aspect.behavior.EmberHeart;
import com.talnolix.aspect.behavior.Eminence;
import com.talnolix.aspect.behavior.Excalibur;
import com.talnolix.aspect.behavior.FrenzyHerald;
import com.talnolix.aspect.behavior.GodIncarnate;
import com.talnolix.aspect.behavior.Gravecaller;
import com.talnolix.aspect.behavior.Hellbreaker;
import com.talnolix.aspect.behavior.HeraldOfTheGrandfather;
import com.talnolix.aspect.behavior.IronOath;
import com.talnolix.aspect.behavior.Jester;
import com.talnolix.aspect.behavior.LightBringer;
import com.talnolix.aspect.behavior.LightsBeyond;
import com.talnolix.aspect.behavior.MemoryArtisan;
import com.talnolix.aspect.behavior.MemoryCrafter;
import com.talnolix.aspect.behavior.MirrorPrince;
import com.talnolix.aspect.behavior.MonsterZero;
import com.talnolix.aspect.behavior.PerfectOrganism;
import com.talnolix.aspect.behavior.RadiantQueen;
import com.talnolix.aspect.behavior.SeventhNight;
import com.talnolix.aspect.behavior.ShadowKing;
import com.talnolix.aspect.behavior.ShadowSlave;
import com.talnolix.aspect.behavior.ShadowWalker;
import com.talnolix.aspect.behavior.Shiryu;
import com.talnolix.aspect.behavior.SilentHunter;
import com.talnolix.aspect.behavior.Singularity;
import com.talnolix.aspect.behavior.Siphon;
import com.talnolix.aspect.behavior.SkyTide;
import com.talnolix.aspect.behavior.Skyborn;
import com.talnolix.aspect.behavior.SnowQueen;
import com.talnolix.aspect.behavior.SoulReaper;
import com.talnolix.aspect.behavior.Stormwright;
import com.talnolix.aspect.behavior.Supreme;
import com.talnolix.aspect.behavior.TheRelentless;
import com.talnolix.aspect.behavior.TheUnderside;
import com.talnolix.aspect.behavior.ThingThatWears;
import com.talnolix.aspect.behavior.Thunderkin;
import com.talnolix.aspect.behavior.Tidecaller;
import com.talnolix.aspect.behavior.Transcendent;
import com.talnolix.aspect.behavior.Twinbound;
import com.talnolix.aspect.behavior.Vermilion;
import com.talnolix.aspect.behavior.Weaver;
import com.talnolix.aspect.behavior.Werewolf;
import com.talnolix.aspect.behavior.Witchbane;
import com.talnolix.booktwo.NightmareSeal;
import com.talnolix.memory.BeltImprints;
import com.talnolix.network.AbilityStatePacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Spell;
import com.talnolix.trait.Traits;
import com.talnolix.untethered.paths.BrightChains;
import com.talnolix.untethered.paths.Crossroads;
import com.talnolix.untethered.paths.Dawnbearer;
import com.talnolix.untethered.paths.Daydream;
import com.talnolix.untethered.paths.Dreadmantle;
import com.talnolix.untethered.paths.Oathblade;
import com.talnolix.untethered.paths.Shadebound;
import com.talnolix.untethered.paths.Soulhunger;
import com.talnolix.untethered.paths.Stillwinter;
import com.talnolix.untethered.paths.Tempestborn;
import com.talnolix.untethered.paths.Threadwoven;
import com.talnolix.untethered.paths.Unremembered;
import com.talnolix.untethered.paths.Wildheart;
import com.talnolix.util.Guide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The active-ability spine: five abilities per Aspect, rank-gated (I at Sleeper … V at Supreme).
 * Each use spends essence and starts a cooldown, then its effect fires.
 *
 * <p>The server owns all of it: {@link #tryUse} validates rank/cooldown/essence and dispatches to the
 * Aspect's {@link AspectBehavior}; {@link #sync} pushes the essence/cooldown block back to the client,
 * skipping unchanged state unless forced. Aspects register behaviors in {@link #BEHAVIORS}; an Aspect
 * without one casts nothing, loudly.
 */
public final class Abilities {

    /**
     * Built once at class load with Map.ofEntries, which rejects duplicate keys, so two entries
     * for the same Aspect id would fail class initialization. The map is passed through
     * RiftHooks.behaviors, and its result is what every lookup uses. Some entries wrap a base
     * behavior with three extra objects via Ascended.with, while the rest register a single
     * behavior.
     */
    private static final Map<ResourceLocation, AspectBehavior> BEHAVIORS = RiftHooks.behaviors(Map.ofEntries(
            entry(Aspects.SHADOW_WALKER, Ascended.with(new ShadowWalker(),
                    new Ascended.UmbralDomain(), new Transcendent.ShadowLegion(), new Supreme.NightAbsolute())),
            entry(Aspects.EMBER_HEART, Ascended.with(new EmberHeart(),
                    new Ascended.Inferno(), new Transcendent.PhoenixHeart(), new Supreme.Sunfall())),
            entry(Aspects.IRON_OATH, Ascended.with(new IronOath(),
                    new Ascended.Unbreakable(), new Transcendent.AegisWall(), new Supreme.OathboundJudgment())),
            entry(Aspects.BEAST_SPEAKER, Ascended.with(new BeastSpeaker(),
                    new Ascended.CallOfTheWild(), new Transcendent.AlphasCall(), new Supreme.PrimalAvatar())),
            entry(Aspects.BLOOD_WEAVER, Ascended.with(new BloodWeaver(),
                    new Ascended.Hemorrhage(), new Transcendent.SanguineSpear(), new Supreme.BloodMoon())),
            entry(Aspects.ECLIPSE_SOVEREIGN, Ascended.with(new EclipseSovereign(),
                    new Ascended.TotalEclipse(), new Transcendent.TwinFlame(), new Supreme.Cataclysm())),
            entry(Aspects.MEMORY_CRAFTER, Ascended.with(new MemoryCrafter(),
                    new Ascended.ArmoryOfSouls(), new Transcendent.MemoryStorm(), new Supreme.GrandArsenal())),
            entry(Aspects.SHADOW_SLAVE, Ascended.with(new ShadowSlave(),
                    new Ascended.ShadowAvatar(), new Transcendent.ShadowManifestation(), new Supreme.ShadowDominion())),
            entry(Aspects.LIGHT_BRINGER, Ascended.with(new LightBringer(),
                    new Ascended.RadiantDawn(), new Transcendent.ChangingStar(), new Supreme.Supernova())),
            entry(Aspects.CASTER, Ascended.with(new Caster(),
                    new Ascended.TimeSlip(), new Transcendent.ThousandCuts(), new Supreme.Afterimage())),
            entry(Aspects.SOUL_REAPER, Ascended.with(new SoulReaper(),
                    new Ascended.Harvest(), new Transcendent.SoulChain(), new Supreme.ReapersToll())),
            entry(Aspects.MIRROR_PRINCE, Ascended.with(new MirrorPrince(),
                    new Ascended.HallOfMirrors(), new Transcendent.ShatteredGlass(), new Supreme.KingdomOfMirrors())),
            entry(Aspects.FRENZY_HERALD, Ascended.with(new FrenzyHerald(),
                    new Ascended.GoldenPlague(), new Transcendent.Maddening(), new Supreme.HeraldsWrath())),
            entry(Aspects.CONDUIT, new Conduit()),
            entry(Aspects.SIPHON, new Siphon()),
            entry(Aspects.SINGULARITY, new Singularity()),
            entry(Aspects.TIDECALLER, new Tidecaller()),
            entry(Aspects.CHAIN_WARDEN, new ChainWarden()),
            entry(Aspects.GRAVECALLER, new Gravecaller()),
            entry(Aspects.CHRONARCH, new Chronarch()),
            entry(Aspects.HELLBREAKER, new Hellbreaker()),
            entry(Aspects.VERMILION_EMPEROR, new Vermilion()),
            entry(Aspects.ARGENT_EMPEROR, new Argent()),
            entry(Aspects.SKYBORN, new Skyborn()),
            entry(Aspects.MEMORY_ARTISAN, new MemoryArtisan()),
            entry(Aspects.TWINBOUND, new Twinbound()),
            entry(Aspects.JESTER, new Jester()),
            entry(Aspects.SKY_TIDE, new SkyTide()),
            entry(Aspects.ANUBIS, new Anubis()),
            entry(Aspects.WEREWOLF, new Werewolf()),
            entry(Aspects.WEAVER, new Weaver()),
            entry(Aspects.EXCALIBUR, new Excalibur()),
            entry(Aspects.BLIZZARD_OWL, new BlizzardOwl()),
            entry(Aspects.SHADOW_KING, new ShadowKing()),
            entry(Aspects.AZURE_DRAGOON, new AzureDragoon()),
            entry(Aspects.WITCHBANE, new Witchbane()),
            entry(Aspects.DEMON_KING, new DemonKing()),
            entry(Aspects.GOD_INCARNATE, new GodIncarnate()),
            entry(Aspects.MONSTER_ZERO, new MonsterZero()),
            entry(Aspects.STORMWRIGHT, new Stormwright()),
            entry(Aspects.DAWNBEARER, new Dawnbearer()),
            entry(Aspects.OATHBLADE, new Oathblade()),
            entry(Aspects.TEMPESTBORN, new Tempestborn()),
            entry(Aspects.SOULHUNGER, new Soulhunger()),
            entry(Aspects.WILDHEART, new Wildheart()),
            entry(Aspects.SHADEBOUND, new Shadebound()),
            entry(Aspects.THREADWOVEN, new Threadwoven()),
            entry(Aspects.CROSSROADS, new Crossroads()),
            entry(Aspects.BRIGHT_CHAINS, new BrightChains()),
            entry(Aspects.UNREMEMBERED, new Unremembered()),
            entry(Aspects.DREADMANTLE, new Dreadmantle()),
            entry(Aspects.DAYDREAM, new Daydream()),
            entry(Aspects.STILLWINTER, new Stillwinter()),
            entry(Aspects.SHIRYU, new Shiryu()),
            entry(Aspects.HERALD_OF_THE_GRANDFATHER, new HeraldOfTheGrandfather()),
            entry(Aspects.EMINENCE, new Eminence()),
            entry(Aspects.SNOW_QUEEN, new SnowQueen()),
            entry(Aspects.LIGHTS_BEYOND, new LightsBeyond()),
            entry(Aspects.DREAMREAPER, new Dreamreaper()),
            entry(Aspects.THE_RELENTLESS, new TheRelentless()),
            entry(Aspects.SEVENTH_NIGHT, new SeventhNight()),
            entry(Aspects.THE_UNDERSIDE, new TheUnderside()),
            entry(Aspects.PERFECT_ORGANISM, new PerfectOrganism()),
            entry(Aspects.SILENT_HUNTER, new SilentHunter()),
            entry(Aspects.THING_THAT_WEARS, new ThingThatWears()),
            entry(Aspects.EARTHWARDEN, new Earthwarden()),
            entry(Aspects.RADIANT_QUEEN, new RadiantQueen()),
            entry(Aspects.THUNDERKIN, new Thunderkin())
    ));

    /**
     * The behavior that runs a bearer's ability, from {@link #BEHAVIORS}; null without an Aspect
     * or below Sleeper.
     */
    @Nullable
    public static AspectBehavior active(SoulData data) {
        // Rank is only checked against Sleeper here; the per-slot rank gate is applied later in
        // tryUse.
        if (data.getAspect() == null || !data.getRank().atLeast(Rank.SLEEPER)) return null;
        // An Aspect id with no entry in the map also yields null, which tryUse reports the same
        // way as having no Aspect.
        return BEHAVIORS.get(data.getAspect());
    }

    /**
     * Unlike active, this skips the rank check, so changeAspect can reach the outgoing behavior
     * whatever the player's rank.
     */
    @Nullable
    public static AspectBehavior behavior(@Nullable ResourceLocation aspect) {
        return aspect == null ? null : BEHAVIORS.get(aspect);
    }

    /** Slot → the rank that unlocks it (I = Sleeper … V = Supreme). */
    public static Rank requiredRank(int slot) {
        // The cases match the five slots that tryUse and sync iterate over.
        return switch (slot) {
            case 0 -> Rank.SLEEPER;
            case 1 -> Rank.AWAKENED;
            case 2 -> Rank.ASCENDED;
            case 3 -> Rank.TRANSCENDENT;
            // Covers slot 4 and every other value, negatives included; tryUse only passes 0 to 4.
            default -> Rank.SUPREME;
        };
    }

    /** Validate and fire {@code slot}. Refusals are whispered; success docks essence and starts the cooldown. */
    public static void tryUse(ServerPlayer sp, int slot) {
        // Out-of-range slots are dropped silently, with no whisper.
        if (slot < 0 || slot >= 5) return;
        // A player without soul data is also ignored silently.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // Resolved before the seal check but tested after it, so a sealed player hears the seal
        // message even without an Aspect.
        AspectBehavior behavior = active(data);

        // The order of these checks decides which refusal the player hears when several apply;
        // each one returns before anything is spent.
        if (Dreamreaper.sealed(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.dreamreaper.sealed");
            return;
        }
        if (behavior == null) {
            Spell.whisper(sp, "ability.shadowslave.no_aspect");
            return;
        }
        if (Earthwarden.silenced(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.earthwarden.silenced");
            return;
        }
        if (NightmareSeal.blocks(sp, slot)) {
            Spell.whisper(sp, "booktwo.shadowslave.seal.held");
            return;
        }
        // Example: a player at Awakened using slot 2 needs Ascended, so the whisper names that
        // rank's translation key.
        if (!data.getRank().atLeast(requiredRank(slot))) {
            Spell.whisper(sp, "ability.shadowslave.locked",
                    Component.m_237115_(requiredRank(slot).translationKey()));
            return;
        }
        int cooldown = data.getCooldown(slot);
        if (cooldown > 0) {
            // Example at 20 ticks per second: 21 ticks left gives (21+19)/20 = 2, 20 gives 1 and 1
            // gives 1, so the player never sees zero.
            Spell.whisper(sp, "ability.shadowslave.cooldown", (cooldown + 19) / 20);   // whole seconds, rounded up
            return;
        }

        // Reaching this line means behavior is non-null, which requires a non-null Aspect, so the
        // lookup always has an id.
        AspectTuning tuning = AspectTuningLoader.get(data.getAspect());
        AspectTuning.Ability ability = tuning.ability(slot);
        if (ability == null) {
            Spell.whisper(sp, "ability.shadowslave.no_ascended");   // no tuned ability for this slot
            return;
        }

        // Belt imprint scale for this slot, folded into both the cost and the cooldown below.
        float belt = BeltImprints.ownScale(sp, data.getAspect(), slot);
        // Five factors multiply together. Example: tuned cost 20, trait 1.0, transformation 1.0,
        // behavior 1.5 and belt 0.8 give 20 × 1.5 × 0.8 = 24 essence.
        float cost = cost(data, ability) * Transformations.costScale(sp)
                * behavior.costMultiplier(sp, data, slot) * belt;
        // The check is strict, so exactly enough essence passes.
        if (data.getEssence() < cost) {
            // The cost is rounded up and the essence truncated for display. Example: cost 24.2
            // against 23.7 essence shows 25 needed and 23 held.
            Spell.whisper(sp, "ability.shadowslave.no_essence", (int) Math.ceil(cost), (int) data.getEssence());
            return;
        }

        // The capture runs even when use later returns false; in that case it is simply dropped.
        AbilityFx.Cast cast = AbilityFx.capture(sp);   // captured before the behavior runs
        // A true return is the only commit point: the effect packet, the step hooks, the guide
        // grant, the essence charge and the cooldown all follow it, in that order.
        if (behavior.use(sp, data, slot, ability, tuning)) {
            AbilityFx.ability(sp, cast, data.getAspect(), slot, ability);
            // SacredSteps fires only when DivineSteps returns false, so at most one of the two
            // chains reacts to a cast.
            if (!DivineSteps.fire(sp, data, slot)) {
                SacredSteps.fire(sp, data, slot);
            }
            Guide.grant(sp, "aspect");
            // The charge is the cost checked before the cast, not recomputed after the behavior
            // has run.
            data.setEssence(data.getEssence() - cost);
            // Cooldown is the tuned ticks scaled by transformation and belt, without the trait or
            // behavior factors that cost uses. Example: 100 × 0.5 × 0.8 = 40 ticks. A tuned value
            // of 1 with scale 0.3 rounds to 0 and is lifted to 1, so the cooldown check in tryUse
            // still sees a positive value on the next tick.
            data.setCooldown(slot, Math.max(1, Math.round(
                    ability.cooldown() * Transformations.cooldownScale(sp) * belt)));
            // Forced because essence and cooldown were just written and the client must see them
            // at once.
            sync(sp, true);
        }
        // A false return commits nothing — no essence, no cooldown.
    }

    /** The spend formula: the tuned cost scaled by the ability-cost trait. */
    public static float cost(SoulData data, AspectTuning.Ability ability) {
        // Only the trait factor is applied here; sync displays this value rounded up, so the shown
        // slot cost leaves out the transformation, behavior and belt scaling that tryUse charges.
        return ability.cost() * Traits.multiplier(data, "ability_cost");
    }

    /** The full-essence ceiling — rank base plus the fragment fill, scaled by the max-essence trait. */
    public static float maxEssence(SoulData data) {
        // The fill is derived from the stored fragments measured against the capacity of the
        // current rank.
        double fill = SoulStats.fill(data.getFragments(), SoulStats.capacity(data.getRank()));
        // The trait multiplier scales the whole ceiling, base and fill together.
        return SoulStats.maxEssence(data.getRank(), fill) * Traits.multiplier(data, "max_essence");
    }

    /** Regain essence up to the ceiling. */
    public static void giveEssence(ServerPlayer sp, SoulData data, float amount) {
        // If essence already sits above the ceiling, for example after the ceiling dropped, any
        // gain clamps it down to the ceiling. A negative amount lowers essence with no floor at
        // zero.
        data.setEssence(Math.min(maxEssence(data), data.getEssence() + amount));
    }

    /**
     * The one way an Aspect changes hands: the outgoing behavior gets {@code onLogout}, the new
     * Aspect is set, the capability data is refreshed, essence and cooldowns refill and the state
     * is synced. Null leaves the player Aspectless.
     */
    public static void changeAspect(ServerPlayer sp, @Nullable ResourceLocation aspect) {
        // Read before the Aspect is replaced, so the outgoing behavior is the one that gets
        // onLogout.
        SoulData before = SoulDataHelper.get(sp).orElse(null);
        AspectBehavior old = before == null ? null : behavior(before.getAspect());
        // Passing the same Aspect still runs onLogout and then refills, so it acts as a reset.
        if (old != null) old.onLogout(sp);
        // The Aspect is set even when onLogout was skipped because the player had no soul data or
        // no behavior.
        SoulDataHelper.modify(sp, d -> d.setAspect(aspect));
        SoulDataHelper.refresh(sp);
        // Refill runs after the refresh, so the new ceiling reflects the new Aspect.
        refill(sp);
        sync(sp, true);
    }

    /** Full essence, every cooldown reset. */
    public static void refill(ServerPlayer sp) {
        // Without soul data nothing is reset and nothing is sent.
        SoulDataHelper.get(sp).ifPresent(data -> {
            data.setEssence(maxEssence(data));
            // All five slots are cleared, covering the same range that tryUse accepts.
            for (int i = 0; i < 5; i++) data.setCooldown(i, 0);
            sync(sp, true);
        });
    }

    /**
     * Push essence/cooldowns to the client if they changed since the last push ({@code force}
     * always sends).
     */
    public static void sync(ServerPlayer sp, boolean force) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // With no Aspect, tuning stays null and every slot reports a max cooldown of 0, a cost of
        // 0 and an unfilled bit.
        AspectTuning tuning = data.getAspect() == null ? null : AspectTuningLoader.get(data.getAspect());
        List<Integer> cooldowns = new ArrayList<>();
        List<Integer> cooldownMax = new ArrayList<>();
        List<Integer> slotCosts = new ArrayList<>();
        int filled = 0;
        for (int i = 0; i < 5; i++) {
            AspectTuning.Ability ability = tuning == null ? null : tuning.ability(i);
            cooldowns.add(data.getCooldown(i));
            // This is the unscaled tuned cooldown, so it can differ from the scaled value that
            // tryUse actually stored.
            cooldownMax.add(ability == null ? 0 : ability.cooldown());
            // Shows the trait-scaled cost only, rounded up; 12.1 is sent as 13.
            slotCosts.add(ability == null ? 0 : (int) Math.ceil(cost(data, ability)));
            // Bit i marks a slot that has both a tuned ability and an ability key. Example: slots
            // 0, 1 and 2 give 0b00111 = 7. A non-null ability implies a non-null Aspect, so the
            // key lookup never gets a null id.
            if (ability != null && Aspects.abilityKey(data.getAspect(), i) != null) filled |= 1 << i;
        }
        // Essence and its ceiling are truncated to whole numbers, so a change from 10.2 to 10.8
        // yields an equal packet, and an unforced sync skips it.
        AbilityStatePacket packet = new AbilityStatePacket(
                (int) data.getEssence(), (int) maxEssence(data),
                List.copyOf(cooldowns), List.copyOf(cooldownMax), List.copyOf(slotCosts), filled);
        // For a player with no cached packet, the lookup returns null and equals is false, so
        // their first sync always sends.
        if (!force && packet.equals(LAST_SENT.get(sp.m_20148_()))) return;
        // The cache is updated before sending, so the next comparison is against what was just
        // shipped.
        LAST_SENT.put(sp.m_20148_(), packet);
        ModNetwork.sendToPlayer(packet, sp);
    }

    /**
     * Dropping the entry makes the next unforced sync for this UUID send, instead of comparing
     * against a stale packet from an earlier session.
     */
    static void forget(ServerPlayer sp) {
        LAST_SENT.remove(sp.m_20148_());
    }

    /**
     * Holds one last-sent packet per player UUID, written by sync and cleared only by forget.
     */
    private static final Map<UUID, AbilityStatePacket> LAST_SENT = new HashMap<>();

    /**
     * Every member is static, so no instance is ever needed.
     */
    private Abilities() {}
}
