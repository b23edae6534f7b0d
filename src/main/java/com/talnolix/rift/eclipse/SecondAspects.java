/*
 * A fixed table of fourteen bindable aspects. Each Def record ties an id and key to ability names,
 * a behaviour singleton and a rank. Every Def is built through def, which derives the id from the
 * key with Riftbound.id. defaultTuning gives every Def the same cost and cooldown pattern. ALL
 * holds the Defs in a fixed order, and get scans it to turn an id back into a Def.
 */
package com.talnolix.rift.eclipse;

import com.google.gson.JsonObject;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.rift.Riftbound;
import com.talnolix.soul.Rank;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** The second aspects a player can bind. */
public final class SecondAspects {
    /**
     * The private constructor prevents instances, so only the static members are used.
     */
    private SecondAspects() {}

    /** A bindable aspect: identity + ability names + behaviour + rank. */
    public record Def(ResourceLocation id, String key, String[] abilities,
                      AspectBehavior behavior, Rank rank) {
        /** Default costs and cooldowns for the abilities. */
        public AspectTuning defaultTuning() {
            // The argument order mixes three abilities, an empty Params, then two more abilities.
            // In the order passed, costs rise 20, 40, 70, 100, 150 and cooldowns rise 100, 300,
            // 900, 1800, 3600. Each call builds new JsonObjects, so separate tunings never share a
            // params object.
            return new AspectTuning(0, false,
                    ab(20f, 100), ab(40f, 300), ab(70f, 900),
                    new AspectTuning.Params(new JsonObject()),
                    ab(100f, 1800), ab(150f, 3600));
        }
    }

    /**
     * Builds an Ability with the given mana and cooldown and an empty JsonObject for its params.
     */
    private static AspectTuning.Ability ab(float mana, int cd) {
        return new AspectTuning.Ability(mana, cd, new JsonObject());
    }

    /**
     * The key serves both as the source of the id and as the stored key, which keeps the two in
     * step.
     */
    private static Def def(String key, String[] a, AspectBehavior b, Rank r) {
        return new Def(Riftbound.id(key), key, a, b, r);
    }

    /**
     * This is the only Def that takes its ability names from another class, and the only one at
     * SACRED rank.
     */
    public static final Def ECLIPSE = def("bleeding_eclipse",
            EclipseAspect.ABILITIES, EclipseBehavior.INSTANCE, Rank.SACRED);

    public static final Def THORNWARDEN = def("thornwarden",
            new String[]{"briar_snare", "sporebloom", "heartwood_bark", "rootquake", "wild_rebirth"},
            ThornwardenBehavior.INSTANCE, Rank.SUPREME);
    public static final Def TEMPEST = def("tempest_vow",
            new String[]{"arc_strike", "static_veil", "thunderstep", "stormfront", "eye_of_the_storm"},
            TempestBehavior.INSTANCE, Rank.SUPREME);
    public static final Def DUNE = def("dune_revenant",
            new String[]{"sandspout", "mirage", "quicksand", "sunscour", "sandstorm"},
            DuneBehavior.INSTANCE, Rank.SUPREME);
    public static final Def CHOIR = def("hollow_choir",
            new String[]{"shriek", "dirge", "harmony", "resonance", "requiem"},
            ChoirBehavior.INSTANCE, Rank.SUPREME);
    public static final Def ASHEN = def("ashen_wanderer",
            new String[]{"ash_cloud", "cinder_step", "smoke_shroud", "pyre_ward", "ashfall"},
            AshenBehavior.INSTANCE, Rank.AWAKENED);
    public static final Def FORTUNE = def("gilded_fortune",
            new String[]{"lucky_strike", "coin_flip", "fools_gold", "windfall", "jackpot"},
            FortuneBehavior.INSTANCE, Rank.ASCENDED);
    public static final Def OSSUARY = def("ossuary_keeper",
            new String[]{"bone_spikes", "marrow_mend", "ribcage_ward", "grave_chill", "danse_macabre"},
            OssuaryBehavior.INSTANCE, Rank.TRANSCENDENT);
    public static final Def COIL = def("stormscale_coil",
            new String[]{"venom_fang", "coil_constrict", "scale_storm", "serpent_dash", "ouroboros_storm"},
            CoilBehavior.INSTANCE, Rank.SUPREME);
    public static final Def PREDATOR = def("veilwing_predator",
            new String[]{"dusk_slash", "gloom_veil", "glide_dive", "predators_mark", "nightfall_descent"},
            PredatorBehavior.INSTANCE, Rank.SUPREME);
    public static final Def GRAVEMANTLE = def("gravemantle",
            new String[]{"gravity_well", "stone_skin", "boulder_hurl", "quake_stomp", "collapse"},
            GravemantleBehavior.INSTANCE, Rank.SUPREME);
    public static final Def SQUALL = def("squall_regent",
            new String[]{"gale_slash", "updraft", "wind_wall", "tailwind", "skyfall"},
            SquallBehavior.INSTANCE, Rank.SUPREME);
    public static final Def BLIGHTBONE = def("blightbone",
            new String[]{"thorn_lash", "bone_carapace", "grasping_ribs", "marrow_rot", "ossify"},
            BlightboneBehavior.INSTANCE, Rank.SUPREME);
    public static final Def REAPER = def("crimson_harvest",
            new String[]{"reaping_arc", "blood_veil", "soul_harvest", "dread_mark", "crimson_hour"},
            ReaperBehavior.INSTANCE, Rank.SUPREME);

    /**
     * The order of this list is get's search order. A Def missing from this list cannot be found
     * by get, even though its field exists.
     */
    public static final List<Def> ALL = List.of(ECLIPSE, THORNWARDEN, TEMPEST, DUNE, CHOIR,
            ASHEN, FORTUNE, OSSUARY, COIL, PREDATOR, GRAVEMANTLE, SQUALL, BLIGHTBONE, REAPER);

    /**
     * Scans ALL for a Def whose id equals the argument. A null or unknown id returns null, so
     * callers must check the result. If ids repeat, the earliest entry in ALL wins.
     */
    public static Def get(ResourceLocation id) {
        if (id == null) return null;
        for (Def d : ALL) if (d.id().equals(id)) return d;
        return null;
    }
}
