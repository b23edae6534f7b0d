/*
 * Holds the fixed catalogue of aspect ids and turns it into a two-stage weighted roll. First a
 * rank tier is drawn from per-tier chances, taken from config or from RANK_CHANCES. Then an aspect
 * of that tier is drawn from POOL, using live weights from AspectTuningLoader. POOL, DEFAULTS,
 * ABILITIES and RANKS are built once at class load by passing literal tables through RiftHooks, so
 * the roll and the lookups see whatever those hooks return. rank() decides which tier each POOL
 * entry belongs to, and both rankWeight and the second stage of roll call it for every entry they
 * walk. The other static methods turn ids into lang keys and tuning fallbacks.
 */
package com.talnolix.aspect;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.Origin;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.trait.Traits;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * The aspect registry: ids, the roll pool, default tunings, ability names and ranks.
 */
public final class Aspects {

    /**
     * One pool entry. Order in POOL is the order the roll walks.
     */
    public record Entry(ResourceLocation id, int weight, boolean rare) {}

    /**
     * Each id's path string, not the Java field name, is what translationKey and abilityKey put
     * into lang keys. Every map and set below is keyed by these ResourceLocation values, so two
     * fields that built the same path would collide as map keys.
     */
    public static final ResourceLocation SHADOW_WALKER       = TalnoLix.id("shadow_walker");
    public static final ResourceLocation EMBER_HEART         = TalnoLix.id("ember_heart");
    public static final ResourceLocation IRON_OATH           = TalnoLix.id("iron_oath");
    public static final ResourceLocation BEAST_SPEAKER       = TalnoLix.id("beast_speaker");
    public static final ResourceLocation BLOOD_WEAVER        = TalnoLix.id("blood_weaver");
    public static final ResourceLocation ECLIPSE_SOVEREIGN   = TalnoLix.id("eclipse_sovereign");
    public static final ResourceLocation MEMORY_CRAFTER      = TalnoLix.id("memory_crafter");
    public static final ResourceLocation SHADOW_SLAVE        = TalnoLix.id("shadow_slave");
    public static final ResourceLocation LIGHT_BRINGER       = TalnoLix.id("light_bringer");
    /**
     * The field name and the id path differ here: translationKey yields
     * "aspect.<namespace>.swiftness" for this aspect, and the maps are keyed by that id.
     */
    public static final ResourceLocation CASTER              = TalnoLix.id("swiftness");
    public static final ResourceLocation SOUL_REAPER         = TalnoLix.id("soul_reaper");
    /**
     * As with CASTER, the path is "reflection", so lang keys and any lookups by path use that
     * string rather than the field name.
     */
    public static final ResourceLocation MIRROR_PRINCE       = TalnoLix.id("reflection");
    public static final ResourceLocation FRENZY_HERALD       = TalnoLix.id("frenzy_herald");
    public static final ResourceLocation CONDUIT             = TalnoLix.id("conduit");
    public static final ResourceLocation SIPHON              = TalnoLix.id("siphon");
    public static final ResourceLocation SINGULARITY         = TalnoLix.id("singularity");
    public static final ResourceLocation TIDECALLER          = TalnoLix.id("tidecaller");
    public static final ResourceLocation CHAIN_WARDEN        = TalnoLix.id("chain_warden");
    public static final ResourceLocation GRAVECALLER         = TalnoLix.id("gravecaller");
    public static final ResourceLocation CHRONARCH           = TalnoLix.id("chronarch");
    public static final ResourceLocation HELLBREAKER         = TalnoLix.id("hellbreaker");
    public static final ResourceLocation VERMILION_EMPEROR   = TalnoLix.id("vermilion_emperor");
    public static final ResourceLocation ARGENT_EMPEROR      = TalnoLix.id("argent_emperor");
    public static final ResourceLocation SKYBORN             = TalnoLix.id("skyborn");
    public static final ResourceLocation MEMORY_ARTISAN      = TalnoLix.id("memory_artisan");
    public static final ResourceLocation TWINBOUND           = TalnoLix.id("twinbound");
    public static final ResourceLocation JESTER              = TalnoLix.id("jester");
    public static final ResourceLocation SKY_TIDE            = TalnoLix.id("sky_tide");
    public static final ResourceLocation ANUBIS              = TalnoLix.id("anubis");
    public static final ResourceLocation WEREWOLF            = TalnoLix.id("werewolf");
    public static final ResourceLocation WEAVER              = TalnoLix.id("weaver");
    public static final ResourceLocation EXCALIBUR           = TalnoLix.id("excalibur");
    public static final ResourceLocation BLIZZARD_OWL        = TalnoLix.id("blizzard_owl");
    public static final ResourceLocation SHADOW_KING         = TalnoLix.id("shadow_king");
    public static final ResourceLocation AZURE_DRAGOON       = TalnoLix.id("azure_dragoon");
    public static final ResourceLocation WITCHBANE           = TalnoLix.id("witchbane");
    public static final ResourceLocation DEMON_KING          = TalnoLix.id("demon_king");
    public static final ResourceLocation GOD_INCARNATE       = TalnoLix.id("god_incarnate");
    public static final ResourceLocation MONSTER_ZERO        = TalnoLix.id("monster_zero");
    public static final ResourceLocation STORMWRIGHT         = TalnoLix.id("stormwright");
    public static final ResourceLocation SHIRYU              = TalnoLix.id("shiryu");
    public static final ResourceLocation HERALD_OF_THE_GRANDFATHER = TalnoLix.id("herald_of_the_grandfather");
    public static final ResourceLocation EMINENCE             = TalnoLix.id("eminence");
    public static final ResourceLocation SNOW_QUEEN               = TalnoLix.id("snow_queen");
    public static final ResourceLocation EARTHWARDEN              = TalnoLix.id("earthwarden");
    public static final ResourceLocation RADIANT_QUEEN            = TalnoLix.id("radiant_queen");
    public static final ResourceLocation THUNDERKIN               = TalnoLix.id("thunderkin");

    /**
     * Every id in this group is listed in LOST, and THING_THAT_WEARS is also in SECRET. It
     * therefore rolls at a quarter weight and also counts as lost.
     */
    public static final ResourceLocation DREAMREAPER      = TalnoLix.id("dreamreaper");
    public static final ResourceLocation THE_RELENTLESS   = TalnoLix.id("the_relentless");
    public static final ResourceLocation SEVENTH_NIGHT    = TalnoLix.id("seventh_night");
    public static final ResourceLocation THE_UNDERSIDE    = TalnoLix.id("the_underside");
    public static final ResourceLocation PERFECT_ORGANISM = TalnoLix.id("perfect_organism");
    public static final ResourceLocation SILENT_HUNTER    = TalnoLix.id("silent_hunter");
    public static final ResourceLocation THING_THAT_WEARS = TalnoLix.id("thing_that_wears");

    // Aspects with tunings and abilities but no place in POOL
    public static final ResourceLocation DAWNBEARER       = TalnoLix.id("dawnbearer");
    /**
     * This group has DEFAULTS entries with weight 0 and ability names, but no RANKS entry. rank()
     * therefore gives them whatever RiftHooks.rankFallback returns, or SLEEPER if that is null.
     */
    public static final ResourceLocation OATHBLADE        = TalnoLix.id("oathblade");
    public static final ResourceLocation TEMPESTBORN      = TalnoLix.id("tempestborn");
    public static final ResourceLocation SOULHUNGER       = TalnoLix.id("soulhunger");
    public static final ResourceLocation WILDHEART        = TalnoLix.id("wildheart");
    public static final ResourceLocation SHADEBOUND       = TalnoLix.id("shadebound");
    public static final ResourceLocation THREADWOVEN      = TalnoLix.id("threadwoven");
    public static final ResourceLocation CROSSROADS       = TalnoLix.id("crossroads");
    public static final ResourceLocation BRIGHT_CHAINS    = TalnoLix.id("bright_chains");
    public static final ResourceLocation UNREMEMBERED     = TalnoLix.id("unremembered");
    public static final ResourceLocation DREADMANTLE      = TalnoLix.id("dreadmantle");
    public static final ResourceLocation DAYDREAM         = TalnoLix.id("daydream");
    public static final ResourceLocation STILLWINTER      = TalnoLix.id("stillwinter");

    /**
     * Secrets roll at a quarter of their weight.
     */
    public static final Set<ResourceLocation> SECRET = Set.of(
            JESTER, ANUBIS, WEREWOLF, WEAVER, SHADOW_KING, DEMON_KING, EMINENCE, THING_THAT_WEARS);

    /**
     * Static fields initialise in textual order, so this must stay above LOST and POOL. If it were
     * declared later, those initialisers would see null, and Set.of and List.of reject null
     * elements.
     */
    public static final ResourceLocation LIGHTS_BEYOND    = TalnoLix.id("lights_beyond");

    /**
     * Lost aspects.
     */
    public static final Set<ResourceLocation> LOST = Set.of(
            LIGHTS_BEYOND, DREAMREAPER, THE_RELENTLESS, SEVENTH_NIGHT, THE_UNDERSIDE,
            PERFECT_ORGANISM, SILENT_HUNTER, THING_THAT_WEARS);

    /** Display colour of lost aspects. */
    public static final int LOST_COLOR = 14715438;

    /**
     * Plain membership in LOST. An id that appears in both LOST and SECRET, such as
     * THING_THAT_WEARS, answers true here and is still quartered by weightIn.
     */
    public static boolean isLost(ResourceLocation id) {
        return LOST.contains(id);
    }

    /**
     * Rollable aspects, in the order the roll walks them.
     *   "rare_aspect": raises the chance to roll an Ascended-or-higher rank.
     */
    public static final List<Entry> POOL = RiftHooks.pool(List.of(
        new Entry(SHADOW_WALKER,     5, true),
        new Entry(EMBER_HEART,       25, false),
        new Entry(IRON_OATH,         25, false),
        new Entry(BEAST_SPEAKER,     25, false),
        new Entry(BLOOD_WEAVER,      20, false),

        new Entry(ECLIPSE_SOVEREIGN, 1, true),
        new Entry(MEMORY_CRAFTER,   10, true),
        new Entry(SHADOW_SLAVE,      3, true),
        new Entry(LIGHT_BRINGER,     3, true),
        new Entry(CASTER,            8, true),
        new Entry(SOUL_REAPER,       8, true),
        new Entry(MIRROR_PRINCE,     6, true),
        new Entry(FRENZY_HERALD,      1, true),

        new Entry(CONDUIT,           2, true),
        new Entry(SIPHON,            2, true),
        new Entry(SINGULARITY,       2, true),
        new Entry(TIDECALLER,       10, false),
        new Entry(CHAIN_WARDEN,     10, false),
        new Entry(GRAVECALLER,       8, true),
        new Entry(CHRONARCH,         1, true),
        new Entry(HELLBREAKER,       3, true),

        new Entry(VERMILION_EMPEROR, 1, true),
        new Entry(ARGENT_EMPEROR,    1, true),

        new Entry(SKYBORN,          8, true),
        new Entry(MEMORY_ARTISAN,   10, true),
        new Entry(TWINBOUND,         6, true),

        new Entry(JESTER,           1, true),
        new Entry(SKY_TIDE,          3, true),
        new Entry(ANUBIS,           1, true),
        new Entry(WEREWOLF,          1, true),
        new Entry(WEAVER,            1, true),

        new Entry(EXCALIBUR,         3, true),
        new Entry(BLIZZARD_OWL,      2, true),
        new Entry(SHADOW_KING,       1, true),

        new Entry(AZURE_DRAGOON,     1, true),
        new Entry(WITCHBANE,       2, true),
        new Entry(DEMON_KING,       1, true),
        new Entry(GOD_INCARNATE,     1, true),
        new Entry(MONSTER_ZERO,      1, true),

        new Entry(STORMWRIGHT,      2, true),
        new Entry(SHIRYU,           2, true),
        new Entry(HERALD_OF_THE_GRANDFATHER, 2, true),
        new Entry(EMINENCE,         1, true),

        new Entry(SNOW_QUEEN,         2, true),

        new Entry(LIGHTS_BEYOND,    1, true),
        new Entry(DREAMREAPER,       1, true),
        new Entry(THE_RELENTLESS,    1, true),
        new Entry(SEVENTH_NIGHT,     1, true),
        new Entry(THE_UNDERSIDE,     1, true),
        new Entry(PERFECT_ORGANISM,  1, true),
        new Entry(SILENT_HUNTER,     1, true),
        new Entry(THING_THAT_WEARS,  1, true),

        new Entry(EARTHWARDEN,        1, true),
        new Entry(RADIANT_QUEEN,      1, true),

        new Entry(THUNDERKIN,         3, false)
    ));

    /**
     * Default tunables per aspect; use Aspects.defaultTuning(id) for a code fallback.
     */
    private static final Map<ResourceLocation, AspectTuning> DEFAULTS = RiftHooks.tunings(Map.ofEntries(
        Map.entry(SHADOW_WALKER,     AspectTuning.defaults(5, true, 25f, 120, 60f, 900, 60f, 1200)),
        Map.entry(EMBER_HEART,       AspectTuning.defaults(25, false, 30f, 300, 35f, 160, 60f, 900)),
        Map.entry(IRON_OATH,         AspectTuning.defaults(25, false, 25f, 400, 45f, 500, 60f, 1200)),
        Map.entry(BEAST_SPEAKER,     AspectTuning.defaults(25, false, 35f, 400, 40f, 600, 60f, 1200)),
        Map.entry(BLOOD_WEAVER,      AspectTuning.defaults(20, false, 25f, 400, 20f, 60,  40f, 900)),
        Map.entry(ECLIPSE_SOVEREIGN, AspectTuning.defaults(1, true, 30f, 100, 120f, 1200, 80f, 1200)),
        Map.entry(MEMORY_CRAFTER,    AspectTuning.defaults(10, true, 40f, 400, 60f, 900, 60f, 1000)),
        Map.entry(SHADOW_SLAVE,      AspectTuning.defaults(3, true, 25f, 140, 50f, 900, 60f, 1200)),
        Map.entry(LIGHT_BRINGER,     AspectTuning.defaults(3, true, 30f, 400, 50f, 600, 60f, 1000)),
        Map.entry(CASTER,            AspectTuning.defaults(8, true, 20f, 240, 40f, 400, 50f, 1000)),
        Map.entry(SOUL_REAPER,       AspectTuning.defaults(8, true, 15f, 160, 35f, 500, 50f, 900)),
        Map.entry(MIRROR_PRINCE,     AspectTuning.defaults(6, true, 20f, 200, 40f, 600, 55f, 1000)),
        Map.entry(FRENZY_HERALD,     AspectTuning.defaults(1, true, 30f, 300, 60f, 900, 70f, 1200)),
        Map.entry(CONDUIT,           AspectTuning.defaults(2, true, 15f, 40, 30f, 240, 70f, 1200)),
        Map.entry(SIPHON,            AspectTuning.defaults(2, true, 15f, 40, 30f, 240, 70f, 1200)),
        Map.entry(SINGULARITY,       AspectTuning.defaults(2, true, 20f, 100, 40f, 400, 80f, 1500)),
        Map.entry(TIDECALLER,        AspectTuning.defaults(10, false, 15f, 60, 35f, 300, 70f, 1200)),
        Map.entry(CHAIN_WARDEN,      AspectTuning.defaults(10, false, 15f, 80, 35f, 400, 70f, 1200)),
        Map.entry(GRAVECALLER,       AspectTuning.defaults(8, true, 25f, 400, 30f, 300, 80f, 1800)),
        Map.entry(CHRONARCH,         AspectTuning.defaults(1, true, 25f, 300, 40f, 500, 90f, 1800)),
        Map.entry(HELLBREAKER,       AspectTuning.defaults(3, true, 20f, 100, 30f, 240, 50f, 900)),
        Map.entry(VERMILION_EMPEROR, AspectTuning.defaults(1, true, 25f, 100, 35f, 240, 60f, 900)),
        Map.entry(ARGENT_EMPEROR,    AspectTuning.defaults(1, true, 25f, 120, 40f, 400, 45f, 500)),
        Map.entry(SKYBORN,           AspectTuning.defaults(8, true, 5f, 20, 20f, 120, 35f, 300)),
        Map.entry(MEMORY_ARTISAN,    AspectTuning.defaults(10, true, 35f, 300, 30f, 600, 45f, 900)),
        Map.entry(TWINBOUND,         AspectTuning.defaults(6, true, 15f, 100, 25f, 240, 40f, 700)),
        Map.entry(JESTER,            AspectTuning.defaults(1, true, 15f, 120, 30f, 300, 45f, 900)),
        Map.entry(SKY_TIDE,          AspectTuning.defaults(3, true, 15f, 100, 30f, 240, 50f, 900)),
        Map.entry(ANUBIS,            AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 50f, 900)),
        Map.entry(WEREWOLF,          AspectTuning.defaults(1, true, 15f, 200, 30f, 240, 40f, 500)),
        Map.entry(WEAVER,            AspectTuning.defaults(1, true, 20f, 300, 30f, 300, 45f, 500)),
        Map.entry(EXCALIBUR,         AspectTuning.defaults(3, true, 20f, 40, 35f, 400, 45f, 500)),
        Map.entry(BLIZZARD_OWL,      AspectTuning.defaults(2, true, 20f, 120, 35f, 400, 45f, 500)),
        Map.entry(SHADOW_KING,       AspectTuning.defaults(1, true, 15f, 40, 25f, 160, 30f, 200)),
        Map.entry(AZURE_DRAGOON,     AspectTuning.defaults(1, true, 15f, 100, 25f, 200, 40f, 400)),
        Map.entry(WITCHBANE,         AspectTuning.defaults(2, true, 15f, 200, 25f, 160, 35f, 400)),
        Map.entry(DEMON_KING,        AspectTuning.defaults(1, true, 15f, 120, 25f, 600, 35f, 400)),
        Map.entry(GOD_INCARNATE,     AspectTuning.defaults(1, true, 20f, 200, 30f, 400, 40f, 800)),
        Map.entry(MONSTER_ZERO,      AspectTuning.defaults(1, true, 20f, 200, 30f, 500, 40f, 600)),
        Map.entry(STORMWRIGHT,       AspectTuning.defaults(2, true, 15f, 60, 25f, 400, 35f, 500)),
        Map.entry(DAWNBEARER,        AspectTuning.defaults(0, true, 25f, 300, 40f, 400, 60f, 900)),
        Map.entry(OATHBLADE,         AspectTuning.defaults(0, true, 5f, 40, 40f, 1200, 50f, 900)),
        Map.entry(TEMPESTBORN,       AspectTuning.defaults(0, true, 20f, 100, 35f, 300, 50f, 1200)),
        Map.entry(SOULHUNGER,        AspectTuning.defaults(0, true, 20f, 300, 30f, 400, 45f, 300)),
        Map.entry(WILDHEART,         AspectTuning.defaults(0, true, 30f, 900, 25f, 300, 60f, 900)),
        Map.entry(SHADEBOUND,        AspectTuning.defaults(0, true, 20f, 100, 40f, 600, 40f, 400)),
        Map.entry(THREADWOVEN,       AspectTuning.defaults(0, true, 20f, 300, 30f, 600, 40f, 400)),
        Map.entry(CROSSROADS,        AspectTuning.defaults(0, true, 15f, 100, 0f, 300, 50f, 900)),
        Map.entry(BRIGHT_CHAINS,     AspectTuning.defaults(0, true, 25f, 900, 25f, 300, 40f, 400)),
        Map.entry(UNREMEMBERED,      AspectTuning.defaults(0, true, 20f, 300, 25f, 200, 45f, 900)),
        Map.entry(DREADMANTLE,       AspectTuning.defaults(0, true, 20f, 200, 25f, 400, 40f, 400)),
        Map.entry(DAYDREAM,          AspectTuning.defaults(0, true, 20f, 400, 30f, 400, 50f, 900)),
        Map.entry(STILLWINTER,       AspectTuning.defaults(0, true, 20f, 160, 30f, 300, 40f, 600)),
        Map.entry(SHIRYU,            AspectTuning.defaults(2, true, 15f, 60, 25f, 160, 35f, 500)),
        Map.entry(HERALD_OF_THE_GRANDFATHER,         AspectTuning.defaults(2, true, 20f, 200, 30f, 500, 40f, 500)),
        Map.entry(EMINENCE,          AspectTuning.defaults(1, true, 15f, 100, 25f, 600, 40f, 1200)),
        Map.entry(SNOW_QUEEN,        AspectTuning.defaults(2, true, 15f, 60, 25f, 300, 40f, 1200)),

        Map.entry(LIGHTS_BEYOND,  AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 35f, 400)),
        Map.entry(DREAMREAPER,        AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 35f, 400)),
        Map.entry(THE_RELENTLESS,   AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 35f, 400)),
        Map.entry(SEVENTH_NIGHT,    AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 35f, 400)),
        Map.entry(THE_UNDERSIDE,    AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 35f, 400)),
        Map.entry(PERFECT_ORGANISM, AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 20f, 40)),
        Map.entry(SILENT_HUNTER,    AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 35f, 400)),
        Map.entry(THING_THAT_WEARS, AspectTuning.defaults(1, true, 20f, 140, 30f, 300, 35f, 400)),

        Map.entry(EARTHWARDEN,       AspectTuning.defaults(1, true, 15f, 120, 25f, 200, 50f, 800)),
        Map.entry(RADIANT_QUEEN,     AspectTuning.defaults(1, true, 15f, 160, 30f, 240, 45f, 300)),

        Map.entry(THUNDERKIN,        AspectTuning.defaults(3, false, 12f, 40, 25f, 160, 40f, 280))
    ));

    // Five ability names per aspect, by slot
    private static final Map<ResourceLocation, String[]> ABILITIES = RiftHooks.abilities(Map.ofEntries(
        Map.entry(SHADOW_WALKER,     new String[]{"shadow_step", "shadow_companion", "umbral_domain",
            "shadow_legion", "night_absolute"}),
        Map.entry(EMBER_HEART,       new String[]{"kindle", "flare_dash", "inferno", "phoenix_heart", "sunfall"}),
        Map.entry(IRON_OATH,         new String[]{"bulwark", "retribution", "unbreakable", "aegis_wall", "oathbound_judgment"}),
        Map.entry(BEAST_SPEAKER,     new String[]{"command", "pack_bond", "call_of_the_wild", "alphas_call", "primal_avatar"}),
        Map.entry(BLOOD_WEAVER,      new String[]{"crimson_draw", "blood_lances", "hemorrhage", "sanguine_spear", "blood_moon"}),
        Map.entry(ECLIPSE_SOVEREIGN, new String[]{"elemental_shift", "judgment", "total_eclipse", "twin_flame", "cataclysm"}),
        Map.entry(MEMORY_CRAFTER,    new String[]{"forge_memory", "soul_arsenal", "armory_of_souls",
            "memory_storm", "grand_arsenal"}),
        Map.entry(SHADOW_SLAVE,      new String[]{"shadow_lash", "shadow_shroud", "shadow_avatar",
            "shadow_manifestation", "shadow_dominion"}),
        Map.entry(LIGHT_BRINGER,     new String[]{"soul_flame", "flare", "radiant_dawn", "changing_star", "supernova"}),
        Map.entry(CASTER,            new String[]{"haste_burst", "blur", "time_slip", "thousand_cuts", "afterimage"}),
        Map.entry(SOUL_REAPER,       new String[]{"reaping_strike", "soul_drain", "harvest", "soul_chain", "reapers_toll"}),
        Map.entry(MIRROR_PRINCE,     new String[]{"mirror_step", "mirror_swap", "hall_of_mirrors", "shattered_glass", "kingdom_of_mirrors"}),
        Map.entry(FRENZY_HERALD,     new String[]{"frenzy_bloom", "frenzy_nova", "golden_plague", "maddening", "heralds_wrath"}),
        Map.entry(CONDUIT,           new String[]{"conduit_bolt", "conduit_surge", "conduit_overload",
            "conduit_rider", "conduit_tempest"}),
        Map.entry(SIPHON,            new String[]{"siphon_bolt", "siphon_surge", "siphon_overload",
            "siphon_rider", "siphon_tempest"}),
        Map.entry(SINGULARITY,       new String[]{"graviton_pull", "crushing_weight", "black_hole",
            "event_horizon", "supermassive"}),
        Map.entry(TIDECALLER,        new String[]{"riptide_lash", "undertow", "tidal_wave", "maelstrom", "deluge"}),
        Map.entry(CHAIN_WARDEN,      new String[]{"chain_hook", "shackle", "chains_of_judgment", "chain_prison", "chains_of_the_abyss"}),
        Map.entry(GRAVECALLER,       new String[]{"raise_dead", "grave_pact", "army_of_the_damned",
            "lich_form", "grave_tide"}),
        Map.entry(CHRONARCH,         new String[]{"rewind", "stasis", "stop_time", "accelerate", "paradox"}),
        Map.entry(HELLBREAKER,       new String[]{"blood_punch", "shield_throw", "flame_belch", "rending_saw", "berserk"}),
        Map.entry(VERMILION_EMPEROR, new String[]{"vermilion_shot", "dragon_rush", "overdrive", "ruin_breath", "vermilion_mantle"}),
        Map.entry(ARGENT_EMPEROR,    new String[]{"light_lance", "waning_field", "moonstep", "halving_moon", "argent_mantle"}),
        Map.entry(SKYBORN,           new String[]{"take_wing", "gale_dash", "skyfall", "updraft", "tempest_wings"}),
        Map.entry(MEMORY_ARTISAN,    new String[]{"provision", "inscribe", "banquet", "masterwork", "grand_feast"}),
        Map.entry(TWINBOUND,         new String[]{"arrow_waltz", "hounds_dread", "last_respite", "hunters_mark", "twin_descent"}),
        Map.entry(JESTER,            new String[]{"sleight_of_hand", "punchline", "deal_of_fate", "masquerade", "last_laugh"}),
        Map.entry(SKY_TIDE,          new String[]{"gale_talon", "skys_judgment", "sky_tide_surge", "eye_of_the_storm", "storm_raptor"}),
        Map.entry(ANUBIS,            new String[]{"weighing_of_the_heart", "embalm", "gates_of_the_duat", "guide_of_souls", "judgment_of_osiris"}),
        Map.entry(WEREWOLF,          new String[]{"predators_senses", "rending_strike", "dominance_howl", "moonfang_transformation", "lunar_overlord"}),
        Map.entry(WEAVER,            new String[]{"glimpse_the_threads", "strings_of_fate", "weave_of_misfortune", "mask_of_weaver", "loom_of_fate"}),
        Map.entry(EXCALIBUR,         new String[]{"slash_dash", "radial_blind", "radial_javelin",
            "exalted_blade", "rhino_stomp"}),
        Map.entry(BLIZZARD_OWL,      new String[]{"frost_talons", "whiteout", "hailstorm", "thundersnow", "eye_of_the_blizzard"}),
        Map.entry(SHADOW_KING,       new String[]{"arise", "rulers_authority", "shadow_exchange", "kings_domain", "army_of_shadows"}),
        Map.entry(AZURE_DRAGOON,     new String[]{"dragoon_jump", "spineshatter_dive", "geirskogul",
            "stardiver", "wyrmwind_thrust"}),
        Map.entry(WITCHBANE,         new String[]{"scent_of_magic", "brute_force", "ashafs_aid", "witchs_kiss", "true_form"}),
        Map.entry(DEMON_KING,        new String[]{"flesh_whips", "shapeshift", "demons_blood", "thousand_fragments", "demon_kings_form"}),
        Map.entry(GOD_INCARNATE,     new String[]{"atomic_breath", "dorsal_beams", "rapid_evolution", "tail_beam", "full_discharge"}),
        Map.entry(MONSTER_ZERO,      new String[]{"gravity_beams", "storm_wings", "siphon_bite", "storm_crown", "usurpers_call"}),
        Map.entry(STORMWRIGHT,       new String[]{"squall_bolt", "tempest_ring", "stormfront", "storm_cell", "convergence"}),
        Map.entry(DAWNBEARER,        new String[]{"sunbrand", "solar_flare", "lightforged_blade", "dawns_mercy", "day_of_wrath"}),
        Map.entry(OATHBLADE,         new String[]{"oath_stance", "mend_arms", "whetstone", "war_cry", "endless_battle"}),
        Map.entry(TEMPESTBORN,       new String[]{"thunderclap", "path_undertow", "star_mark", "squall", "path_maelstrom"}),
        Map.entry(SOULHUNGER,        new String[]{"feast", "sense_hearts", "soul_rend", "resonance", "insatiable"}),
        Map.entry(WILDHEART,         new String[]{"wolf_form", "hunters_mark_path", "bear_form", "hawk_form", "moonblood"}),
        Map.entry(SHADEBOUND,        new String[]{"shadowstep", "peace", "last_rite", "unveil", "final_peace"}),
        Map.entry(THREADWOVEN,       new String[]{"twist_fate", "thread_of_fortune", "false_copy", "severed_thread", "weave_of_lies"}),
        Map.entry(CROSSROADS,        new String[]{"underhand", "the_toll", "servants_below", "crossroad_ward", "gate_below"}),
        Map.entry(BRIGHT_CHAINS,     new String[]{"borrowed_strength", "want", "chains_of_light", "promise", "granted_wish"}),
        Map.entry(UNREMEMBERED,      new String[]{"forget_me", "erase", "no_trace", "oblivion_field", "unmade"}),
        Map.entry(DREADMANTLE,       new String[]{"dread_gaze", "truth_sight", "terror", "feast_of_dread", "night_terror"}),
        Map.entry(DAYDREAM,          new String[]{"imagined_blade", "dream_wall", "figments", "mirage", "waking_dream"}),
        Map.entry(STILLWINTER,       new String[]{"frostbite", "hush", "still_air", "long_sleep", "endless_winter"}),
        Map.entry(SHIRYU,            new String[]{"lightning_draw", "crossing_fangs", "smiths_grief", "chrysalis_arm", "shoguns_end"}),
        Map.entry(HERALD_OF_THE_GRANDFATHER,         new String[]{"plague_call", "plague_chorus", "swell", "blighted_rising", "endless_flock"}),
        Map.entry(EMINENCE,          new String[]{"slime_sword", "mob_character", "shadow_garden", "grand_entrance", "i_am_atomic"}),
        Map.entry(SNOW_QUEEN,        new String[]{"ice_blast", "ice_stairs", "living_snow", "frozen_heart", "let_it_go"}),
        Map.entry(LIGHTS_BEYOND, new String[]{"hollow_gaze", "shape_of_dread", "they_all_drift",
            "feast_of_fear", "the_lights_beyond"}),
        Map.entry(DREAMREAPER, new String[]{"razor_glove", "lullaby", "dream_step", "waking_terror",
            "the_long_dream"}),
        Map.entry(THE_RELENTLESS, new String[]{"stalk", "cleave", "behind_you", "cannot_die",
            "the_night_he_came"}),
        Map.entry(SEVENTH_NIGHT, new String[]{"drowned_grasp", "static_veil", "from_the_well",
            "pass_it_on", "seven_days"}),
        Map.entry(THE_UNDERSIDE, new String[]{"rift_tear", "creeping_vine", "spore_cloud",
            "mind_hive", "flower_face"}),
        Map.entry(PERFECT_ORGANISM, new String[]{"inner_jaw", "tail_lance", "wallcrawl",
            "implant", "the_hive_queen"}),
        Map.entry(SILENT_HUNTER, new String[]{"listen", "sonic_shriek", "pounce", "armored_hide",
            "dead_silence"}),
        Map.entry(THING_THAT_WEARS, new String[]{"tendril_lash", "assimilate", "wear_skin",
            "split_off", "the_whole_thing"}),

        Map.entry(EARTHWARDEN,       new String[]{"silk_spray", "antenna_sparks", "scale_storm",
            "prism_beam", "guardians_hymn"}),
        Map.entry(RADIANT_QUEEN,     new String[]{"glow_pulse", "wing_gale", "stinger_lance",
            "aurora_veil", "last_light"}),
        Map.entry(THUNDERKIN,        new String[]{"cheek_spark", "zigzag_dash", "steel_tail",
            "sky_call", "thunder_charge"})
    ));

    /**
     * Explicit tier per aspect, consulted first by rank(). DEFAULTS is passed to the hook, so this
     * must stay below DEFAULTS in the file. With the code default weights, the Sleeper tier holds
     * EMBER_HEART, IRON_OATH and BEAST_SPEAKER at 25 each, so each gets a third of Sleeper's
     * share. The Sacred tier holds only the two emperors at weight 1 each.
     */
    private static final Map<ResourceLocation, Rank> RANKS = RiftHooks.ranks(Map.ofEntries(
        Map.entry(EMBER_HEART, Rank.SLEEPER),
        Map.entry(IRON_OATH, Rank.SLEEPER),
        Map.entry(BEAST_SPEAKER, Rank.SLEEPER),
        Map.entry(BLOOD_WEAVER, Rank.AWAKENED),
        Map.entry(TIDECALLER, Rank.AWAKENED),
        Map.entry(CHAIN_WARDEN, Rank.AWAKENED),
        Map.entry(SHADOW_WALKER, Rank.ASCENDED),
        Map.entry(MEMORY_CRAFTER, Rank.ASCENDED),
        Map.entry(MEMORY_ARTISAN, Rank.ASCENDED),
        Map.entry(GRAVECALLER, Rank.ASCENDED),
        Map.entry(SKYBORN, Rank.ASCENDED),
        Map.entry(CASTER, Rank.TRANSCENDENT),
        Map.entry(SOUL_REAPER, Rank.TRANSCENDENT),
        Map.entry(HELLBREAKER, Rank.TRANSCENDENT),
        Map.entry(TWINBOUND, Rank.DIVINE),
        Map.entry(SKY_TIDE, Rank.SUPREME),
        Map.entry(CONDUIT, Rank.SUPREME),
        Map.entry(SIPHON, Rank.SUPREME),
        Map.entry(SINGULARITY, Rank.DIVINE),
        Map.entry(FRENZY_HERALD, Rank.SUPREME),
        Map.entry(JESTER, Rank.SUPREME),
        Map.entry(VERMILION_EMPEROR, Rank.SACRED),
        Map.entry(ARGENT_EMPEROR, Rank.SACRED),
        Map.entry(ANUBIS, Rank.DIVINE),
        Map.entry(WEREWOLF, Rank.SUPREME),
        Map.entry(WEAVER, Rank.DIVINE),
        Map.entry(EXCALIBUR, Rank.TRANSCENDENT),
        Map.entry(BLIZZARD_OWL, Rank.SUPREME),
        Map.entry(SHADOW_KING, Rank.SUPREME),
        Map.entry(AZURE_DRAGOON, Rank.DIVINE),
        Map.entry(WITCHBANE, Rank.SUPREME),
        Map.entry(DEMON_KING, Rank.SUPREME),
        Map.entry(GOD_INCARNATE, Rank.DIVINE),
        Map.entry(MONSTER_ZERO, Rank.DIVINE),
        Map.entry(STORMWRIGHT, Rank.SUPREME),
        Map.entry(SHIRYU, Rank.SUPREME),
        Map.entry(HERALD_OF_THE_GRANDFATHER, Rank.SUPREME),
        Map.entry(EMINENCE, Rank.SUPREME),
        Map.entry(SNOW_QUEEN, Rank.SUPREME),
        Map.entry(SHADOW_SLAVE, Rank.DIVINE),
        Map.entry(LIGHT_BRINGER, Rank.DIVINE),
        Map.entry(MIRROR_PRINCE, Rank.DIVINE),
        Map.entry(ECLIPSE_SOVEREIGN, Rank.DIVINE),
        Map.entry(CHRONARCH, Rank.DIVINE),
        Map.entry(LIGHTS_BEYOND, Rank.DIVINE),
        Map.entry(DREAMREAPER, Rank.DIVINE),
        Map.entry(THE_RELENTLESS, Rank.DIVINE),
        Map.entry(SEVENTH_NIGHT, Rank.DIVINE),
        Map.entry(THE_UNDERSIDE, Rank.DIVINE),
        Map.entry(PERFECT_ORGANISM, Rank.DIVINE),
        Map.entry(SILENT_HUNTER, Rank.DIVINE),
        Map.entry(THING_THAT_WEARS, Rank.DIVINE),
        Map.entry(EARTHWARDEN, Rank.DIVINE),
        Map.entry(RADIANT_QUEEN, Rank.DIVINE),
        Map.entry(THUNDERKIN, Rank.TRANSCENDENT)
    ), DEFAULTS);

    /**
     * Lookup order matters: an explicit RANKS entry always wins over the hook fallback, and an id
     * known to neither lands in SLEEPER. roll and rankWeight call this for every POOL entry on
     * each roll, so a change here moves aspects between tiers and shifts both stages of the roll.
     */
    public static Rank rank(ResourceLocation id) {
        Rank r = RANKS.get(id); // 1) explicit
        if (r != null) return r;
        // Reached only for ids without an explicit rank; DEFAULTS is handed over so the fallback
        // can see the code tunings.
        r = RiftHooks.rankFallback(id, DEFAULTS); // 2) hook fallback
        // A null from the hook becomes SLEEPER, so this method never returns null, and rankKey
        // always has a tier to format.
        return r != null ? r : Rank.SLEEPER; // 3) default
    }

    /** Lang key for the aspect's rank: "aspect_rank.shadowslave.divine". */
    public static String rankKey(ResourceLocation id) {
        // Goes through rank(), so an id missing from RANKS gets the fallback tier's key, or the
        // Sleeper key.
        return "aspect_rank.shadowslave." + rank(id).id();
    }

    /** Weighted roll from POOL with no rare bonus. */
    public static ResourceLocation roll(RandomSource random, Origin origin) {
        // With a bonus of 0, the factor (1 + max(0, rareBonus)) is 1, so only the Commoner
        // doubling can change the tier chances.
        return roll(random, origin, 0f);
    }

    /**
     * Reads the soul's rare_aspect stat once and hands the plain float to roll.
     */
    public static ResourceLocation roll(RandomSource random, SoulData data) {
        // The stat is passed unclamped; roll clamps negative values to 0, so a negative
        // rare_aspect never lowers the rare tiers below their base chance.
        return roll(random, data.getOrigin(), Traits.stat(data, "rare_aspect"));
    }

    /**
     * Weighted RANK lottery. Normal souls: Sleeper 40 / Awakened
     * 25 / Ascended 15 / Transcendent 10 / Supreme 6 / Sacred 3 / Divine 1 %.
     * Commoners roll the rare tiers at twice the odds, and a positive
     * {@code rareBonus} scales every rank at or above Ascended. Then a weighted
     * pick among POOL aspects of that rank; a rank with no rollable aspects is
     * skipped.
     */
    public static final double[] RANK_CHANCES = {40, 25, 15, 10, 6, 3, 1};
    /**
     * Index-aligned with RANK_CHANCES and with the configured list: chance[i] always weights
     * ASPECT_RANKS[i]. Reordering one without the others would give one tier's odds to another,
     * and rankChances only accepts a config list of exactly this length (7).
     */
    private static final Rank[] ASPECT_RANKS = {Rank.SLEEPER, Rank.AWAKENED, Rank.ASCENDED,
        Rank.TRANSCENDENT, Rank.SUPREME, Rank.SACRED, Rank.DIVINE};

    /**
     * The live rank-roll weights: the configured {@code aspect_rank_chances}
     * when it has the right length, else the {@link #RANK_CHANCES} fallback.
     * Read fresh each roll.
     */
    public static double[] rankChances() {
        // Only IllegalStateException is caught; any other exception from the config read
        // propagates to the roll.
        try {
            // Elements are read as Object because the list is typed List<?>, and each one is
            // checked for Number below.
            List<?> c = SoulConfig.ASPECT_RANK_CHANCES.get();
            // A list of the wrong length is ignored as a whole. For example, six entries fall back
            // to all seven built-in values rather than filling in a gap.
            if (c.size() == RANK_CHANCES.length) {
                double[] out = new double[c.size()];
                // Per element: a Number is clamped to at least 0, so -5 becomes 0. A non-numeric
                // element takes the built-in value at the same index, so the array always has
                // seven non-negative entries.
                for (int i = 0; i < out.length; i++)
                    out[i] = c.get(i) instanceof Number n ? Math.max(0.0, n.doubleValue()) : RANK_CHANCES[i];
                return out;
            }
        } catch (IllegalStateException ignored) {
            // config not loaded yet: fall through to the array
        }
        // A copy, not the shared array: roll writes into the returned array in place, and
        // returning RANK_CHANCES itself would let one roll overwrite the built-in fallback for all
        // later rolls.
        return RANK_CHANCES.clone();
    }

    /**
     * @param rareBonus factor on the rare tiers (see {@link Traits#stat}) —
     *                  0 for normal. {@code roll(random, origin)} defaults it to 0.
     */
    public static ResourceLocation roll(RandomSource random, Origin origin, float rareBonus) {
        // pick the rank tier by a single roll against per-rank chances
        double[] chance = rankChances();
        // chance is a fresh array from rankChances(), so zeroing and scaling its entries below
        // affects only this roll. total is the sum after those adjustments.
        double total = 0;
        for (int r = 0; r < ASPECT_RANKS.length; r++) {
            // rankWeight walks POOL again for each tier, and both POOL and the live weights are
            // read each roll. A tier whose aspects all have weight 0 (for example, tuned to 0 in
            // config) drops out and its chance is redistributed implicitly through total.
            if (rankWeight(ASPECT_RANKS[r]) <= 0) {
                // nothing here rolls: its chance goes to the others
                chance[r] = 0;
            } else if (ASPECT_RANKS[r].atLeast(Rank.ASCENDED)) {
                // Commoners double the rare tiers; rareBonus scales them further
                chance[r] *= (origin == Origin.COMMONER ? 2 : 1) * (1 + Math.max(0f, rareBonus));
            }
            // Worked example with default chances, every tier populated and rareBonus 0: a normal
            // soul totals 100. A Commoner's Ascended and higher tiers double to 30, 20, 12, 6 and
            // 2, for a total of 135. Divine is then 2/135, about 1.5%, and rareBonus 0.5
            // multiplies those tiers by a further 1.5.
            total += chance[r];
        }
        // Taken only when every tier's chance is 0, either because all configured chances are 0 or
        // because no tier has positive weight. The aspect is then drawn by index from POOL without
        // weights or tiers.
        if (total <= 0) return POOL.get(random.m_188503_(POOL.size())).id(); // empty safety
        // pick is random.m_188500_() scaled by total, so the walk below compares it against
        // cumulative tier chances in ASPECT_RANKS order.
        double pick = random.m_188500_() * total;
        // Defaults to the last tier (Divine) in case subtracting every chance never takes pick
        // below zero, as can happen with rounding at the very end of the range.
        Rank rank = ASPECT_RANKS[ASPECT_RANKS.length - 1];
        // Cumulative walk. With default chances and pick 50: 50 - 40 = 10 (still ≥ 0), 10 - 25 =
        // -15, so AWAKENED is chosen.
        for (int r = 0; r < ASPECT_RANKS.length; r++) {
            pick -= chance[r];
            // The chance > 0 guard stops a tier that was zeroed above from being selected. Its
            // subtraction leaves pick unchanged, so it can only go negative on a tier with real
            // weight.
            if (pick < 0 && chance[r] > 0) { rank = ASPECT_RANKS[r]; break; }
        }
        // then a weighted pick among the pool aspects OF that rank
        double w = random.m_188500_() * rankWeight(rank);
        // last tracks the most recent eligible aspect in the chosen tier; it is the result if
        // rounding leaves w non-negative after the final subtraction. w is random.m_188500_()
        // scaled by that tier's total weight.
        ResourceLocation last = null;
        for (Entry e : POOL) {
            // Only aspects whose rank() equals the chosen tier take part, so the same rank()
            // result used in rankWeight decides the membership here; the two must agree for w to
            // cover the tier.
            if (rank(e.id()) != rank) continue;
            double ew = weightIn(e.id());
            // Non-positive weights are skipped so they are never returned and never become the
            // fallback in last.
            if (ew <= 0) continue;
            // Recorded before the subtraction, so that even when no entry takes w below zero, the
            // last positive-weight entry of the tier is returned.
            last = e.id();
            // POOL order decides ties at boundaries. Example for Sacred with default weights 1 and
            // 1 (rankWeight 2): w = 1.3 gives 1.3 - 1 = 0.3 at VERMILION_EMPEROR, then 0.3 - 1 < 0
            // at ARGENT_EMPEROR, which is returned.
            if ((w -= ew) < 0) return e.id();
        }
        // last is null only when the chosen tier has no positive-weight aspect. That includes the
        // Divine default from the first stage when Divine itself was zeroed, and then the result
        // is drawn by index from POOL, ignoring tiers.
        return last != null ? last : POOL.get(random.m_188503_(POOL.size())).id(); // fp safety
    }

    /**
     * The weighted roll reads the live AspectTuning weight; POOL supplies
     * order only. Secrets roll at 25% of their weight.
     */
    private static double weightIn(ResourceLocation id) {
        // The weight comes from AspectTuningLoader at call time, so config changes take effect on
        // the next roll. Negative tuned weights count as 0.
        double w = Math.max(0, AspectTuningLoader.get(id).weight());
        // Example: JESTER with weight 1 contributes 0.25 to the Supreme tier, while BLIZZARD_OWL
        // at weight 2 contributes the full 2.
        return SECRET.contains(id) ? w * 0.25 : w;
    }

    /**
     * Sums weightIn over POOL entries whose rank() matches, so secrets count at a quarter and
     * aspects outside POOL never count. Each call walks all of POOL and calls rank() for every
     * entry.
     */
    private static double rankWeight(Rank rank) {
        double sum = 0;
        for (Entry e : POOL) if (rank(e.id()) == rank) sum += weightIn(e.id());
        return sum;
    }

    /** The closed set: which aspects have code defaults. */
    public static boolean isKnown(ResourceLocation id) {
        // Membership is decided by the DEFAULTS map as returned by RiftHooks.tunings, so the
        // aspects added outside POOL count as known too.
        return DEFAULTS.containsKey(id);
    }

    /** Code defaults, or a zero-weight placeholder for unknown ids. */
    public static AspectTuning defaultTuning(ResourceLocation id) {
        AspectTuning t = DEFAULTS.get(id);
        // The placeholder uses the six-argument defaults with weight 0 and rare false, so an
        // unknown id given this tuning adds nothing when weightIn reads it.
        return t != null ? t : AspectTuning.defaults(0, false, 0f, 20, 0f, 20);
    }

    /**
     * Unlike rankKey, this never touches rank() or the maps, so it returns a key for any id, known
     * or not.
     */
    public static String translationKey(ResourceLocation id) {
        // Built from the id's namespace and path, so it follows whatever namespace
        // TalnoLix.id gives, unlike rankKey, which always uses "shadowslave".
        return "aspect." + id.m_135827_() + "." + id.m_135815_();
    }

    /** Lang key for one of an aspect's five abilities: "ability.shadowslave.shadow_step", or null. */
    public static String abilityKey(ResourceLocation aspect, int slot) {
        // Returns null when the aspect has no entry in ABILITIES or the slot is outside 0 to
        // length - 1. With the five-name arrays listed above, slot 5 or -1 gives null. Example:
        // EMBER_HEART, slot 2 gives "ability.<namespace>.inferno".
        String[] names = ABILITIES.get(aspect);
        // The namespace comes from the aspect id, while the last segment is the ability name, not
        // the aspect path, so two aspects that share an ability name in the same namespace share
        // the key.
        return (names != null && slot >= 0 && slot < names.length)
                ? "ability." + aspect.m_135827_() + "." + names[slot] : null;
    }

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private Aspects() {}
}
