/*
 * Declares the Dream Realm's server settings as one Forge config spec, built once in the class's
 * static initializer. A single Builder walks through nested sections (dream, tide, creatures,
 * expansion, building, trips and secondNightmare, which holds scaling, raid and
 * overworldGateways), and each define call returns a typed handle stored in a public static final
 * field. Other code reads those handles through their getters, and SPEC is the finished spec that
 * ties them together. Every key carries its default, and each numeric key a closed range that the
 * spec checks file values against.
 */
package com.talnolix.dream;

import net.minecraftforge.common.ForgeConfigSpec;

/** Config for the Dream Realm, the Shore, the trips back and the Nightmares past the First. */
public final class DreamConfig {
    /**
     * Built last in the static initializer, after every define call, so it describes each key
     * below; a value defined after build would not be part of it.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle is assigned exactly once in the static block, as Java requires of a static final
     * field; declaration order here does not match the order keys are defined, so find a field's
     * section by its assignment, not its position.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue DAYS_BEFORE_SHORE;
    public static final ForgeConfigSpec.BooleanValue PULL_SLEEPERS;
    public static final ForgeConfigSpec.DoubleValue GATEWAY_CORE_FILL;
    /**
     * Integer from 0 to 7 under dream.requiredShards; the default of 7 asks for every shrine's
     * shard, and 0 asks for none.
     */
    public static final ForgeConfigSpec.IntValue REQUIRED_SHARDS;
    public static final ForgeConfigSpec.BooleanValue GUARDIANS;
    /**
     * Defined last in the dream section although declared mid-list; a share from 0.0 to 1.0 of the
     * core's capacity, default 0.1.
     */
    public static final ForgeConfigSpec.DoubleValue SHARD_FRAGMENTS;
    public static final ForgeConfigSpec.DoubleValue GUARDIAN_HEALTH;
    public static final ForgeConfigSpec.DoubleValue GUARDIAN_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue SHARD_PARTY;
    /**
     * Probability from 0.0 to 1.0 under dream.guardianSupremeChance; the default 0.01 is one in a
     * hundred per credited player.
     */
    public static final ForgeConfigSpec.DoubleValue GUARDIAN_SUPREME_CHANCE;
    public static final ForgeConfigSpec.BooleanValue FLOODING;
    /**
     * Whole seconds from 1 to 120, default 12, under tide.floodAirSeconds.
     */
    public static final ForgeConfigSpec.IntValue FLOOD_AIR_SECONDS;
    public static final ForgeConfigSpec.BooleanValue REAL_FLOOD;
    /**
     * Chunk count from 1 to 64 per tick, default 4, under tide.floodChunksPerTick.
     */
    public static final ForgeConfigSpec.IntValue FLOOD_CHUNKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue DAY_CREATURES;
    public static final ForgeConfigSpec.IntValue NIGHT_CREATURES;
    public static final ForgeConfigSpec.IntValue BUILD_RADIUS;
    /**
     * Rows per tick from 1 to 32, default 4, under building.rowsPerTick; the floor of 1 means a
     * config file cannot set it to zero.
     */
    public static final ForgeConfigSpec.IntValue BUILD_ROWS_PER_TICK;
    public static final ForgeConfigSpec.DoubleValue BLOOD_TIDE_CHANCE;
    public static final ForgeConfigSpec.BooleanValue RETURN_TRIPS;
    /**
     * Milliseconds as a double from 0.5 to 40.0, default 3.0, under building.budgetMs; fractional
     * budgets such as 1.5 are allowed.
     */
    public static final ForgeConfigSpec.DoubleValue BUILD_BUDGET_MS;
    /**
     * Stored under trips.enabled; the same short key name also appears as dream.enabled,
     * secondNightmare.enabled and secondNightmare.overworldGateways.enabled, kept apart only by
     * their pushed section paths.
     */
    public static final ForgeConfigSpec.BooleanValue TRIPS;
    public static final ForgeConfigSpec.BooleanValue TRIP_KEEPS_INVENTORY;
    public static final ForgeConfigSpec.BooleanValue SIGIL_ON_ESCAPE;
    public static final ForgeConfigSpec.BooleanValue VILLAGE_SAINT;
    public static final ForgeConfigSpec.BooleanValue SAINT_CHOICE;
    /**
     * Seconds from 0 to 3600 under trips.sigilCooldown, default 120 (two minutes); 0 is a valid
     * setting.
     */
    public static final ForgeConfigSpec.IntValue SIGIL_COOLDOWN;
    public static final ForgeConfigSpec.BooleanValue WHITEWIND;
    /**
     * Seconds from 0 to 120, default 8, under trips.whitewindGrace.
     */
    public static final ForgeConfigSpec.IntValue WHITEWIND_GRACE;
    public static final ForgeConfigSpec.BooleanValue SKY_BELOW;

    public static final ForgeConfigSpec.BooleanValue SN_ENABLED;
    /**
     * Seeds per region from 0 to 8, default 2, under secondNightmare.seedsPerRegion; the deeper
     * tiers have their own counts in SN_SEEDS_T3 and SN_SEEDS_T4.
     */
    public static final ForgeConfigSpec.IntValue SN_SEEDS;
    public static final ForgeConfigSpec.IntValue SN_ROOMS;
    public static final ForgeConfigSpec.IntValue SN_GROUP_RANGE;
    /**
     * Players from 1 to 16, default 5, under secondNightmare.groupMax; its key comment counts the
     * opener, so 5 means the opener plus four others.
     */
    public static final ForgeConfigSpec.IntValue SN_GROUP_MAX;
    /**
     * Seconds from 5 to 120, default 30, under secondNightmare.groupWaitSeconds.
     */
    public static final ForgeConfigSpec.IntValue SN_GROUP_WAIT;
    /**
     * A string in the file, but the validator where it is defined accepts only four exact values
     * (raid, raid_and_reroll, reroll, none); the spec treats any other string as invalid.
     */
    public static final ForgeConfigSpec.ConfigValue<String> SN_FAIL_PENALTY;
    // What follows a failed Nightmare home with you (failPenalty "raid").
    public static final ForgeConfigSpec.IntValue RAID_DELAY;
    /**
     * Waves from 1 to 10, default 3, under secondNightmare.raid.waves.
     */
    public static final ForgeConfigSpec.IntValue RAID_WAVES;
    /**
     * Creatures from 1 to 30, default 4, under secondNightmare.raid.creaturesPerWave.
     */
    public static final ForgeConfigSpec.IntValue RAID_CREATURES;
    /**
     * Share from 0.1 to 2.0, default 0.75; values above 1.0 are within range.
     */
    public static final ForgeConfigSpec.DoubleValue RAID_BOSS_HEALTH;
    /**
     * Seconds from 0 to 120, default 10, under secondNightmare.raid.pauseSeconds.
     */
    public static final ForgeConfigSpec.IntValue RAID_PAUSE;
    public static final ForgeConfigSpec.BooleanValue RAID_LIFTS_COOLDOWN;
    /**
     * Measured in minutes (0 to 1440, default 30, key failCooldownMinutes), unlike the raid's
     * timings, which are in seconds; 1440 minutes is one full day.
     */
    public static final ForgeConfigSpec.IntValue SN_FAIL_COOLDOWN;
    /**
     * Scaling shares such as this one live under secondNightmare.scaling; this one ranges from 0.0
     * to 3.0 with default 0.5.
     */
    public static final ForgeConfigSpec.DoubleValue SN_HEALTH_PER_PLAYER;
    public static final ForgeConfigSpec.DoubleValue SN_DAMAGE_PER_PLAYER;
    public static final ForgeConfigSpec.DoubleValue SN_CREATURES_PER_PLAYER;
    /**
     * Armor points rather than a share: 0.0 to 10.0 per additional player, default 1.0, key
     * secondNightmare.scaling.bossArmorPerExtraPlayer.
     */
    public static final ForgeConfigSpec.DoubleValue SN_ARMOR_PER_PLAYER;
    /**
     * The health and damage multipliers for the deeper tiers all have a floor of 1.0, so a file
     * cannot set any of them below one; health defaults rise 1.8, 3.0, 3.5 from the third to the
     * fifth.
     */
    public static final ForgeConfigSpec.DoubleValue SN_T3_HEALTH;
    public static final ForgeConfigSpec.DoubleValue SN_T4_HEALTH;
    public static final ForgeConfigSpec.DoubleValue SN_T5_HEALTH;
    /**
     * Damage defaults rise 1.25, 1.5, 1.8 from the third to the fifth, each capped at 10.0.
     */
    public static final ForgeConfigSpec.DoubleValue SN_T5_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue SN_T3_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue SN_T4_DAMAGE;
    /**
     * Shards from 0 to 64, default 2; defined directly in secondNightmare, after the raid
     * subsection closes.
     */
    public static final ForgeConfigSpec.IntValue SN_FALLEN_SHARDS;
    /**
     * Probability from 0.0 to 1.0, default 0.25, under secondNightmare.rerollItemChance.
     */
    public static final ForgeConfigSpec.DoubleValue SN_REROLL_CHANCE;
    public static final ForgeConfigSpec.IntValue SN_SEEDS_T3;
    public static final ForgeConfigSpec.IntValue SN_SEEDS_T4;
    /**
     * Minutes from 0 to 1440, default 10, under secondNightmare.guardianCooldownMinutes.
     */
    public static final ForgeConfigSpec.IntValue SN_GUARDIAN_COOLDOWN;
    /**
     * Share of the soul core from 0.0 to 1.0, default 1.0 (full), under
     * secondNightmare.coreFillToAdvance; 0 is within range.
     */
    public static final ForgeConfigSpec.DoubleValue SN_CORE_FILL;
    // Nightmare gateways in the Overworld.
    public static final ForgeConfigSpec.BooleanValue OW_GATES;
    /**
     * Gateway counts from 0 to 16 each: default 3 for the third tier and 2 for the fourth, under
     * secondNightmare.overworldGateways.
     */
    public static final ForgeConfigSpec.IntValue OW_GATES_T3;
    public static final ForgeConfigSpec.IntValue OW_GATES_T4;
    /**
     * Distances from world spawn in blocks, defaults 400 and 2500; the minimum may be 0, the
     * maximum no lower than 64, and both top out at 100000.
     */
    public static final ForgeConfigSpec.IntValue OW_MIN_DISTANCE;
    public static final ForgeConfigSpec.IntValue OW_MAX_DISTANCE;
    /**
     * Minutes from 0 to 1440, default 20, under secondNightmare.overworldGateways.callMinutes.
     */
    public static final ForgeConfigSpec.IntValue OW_CALL_MINUTES;

    static {
        // One Builder for the whole spec; its push and pop calls keep a path stack, and every
        // define is placed under the path open at that moment.
        var b = new ForgeConfigSpec.Builder();
        // Opens the dream section; each define until the matching pop is stored as dream.<key>.
        b.comment("The Dream Realm and the Forgotten Shore (Phase 5)").push("dream");
        ENABLED = b.comment("Send new Sleepers to the Dream Realm after the First Nightmare. Off = Phase 4 behaviour (straight home).")
                .define("enabled", true);
        // Each string passed to comment becomes its own comment line above the key in the file,
        // which is why long descriptions are split across arguments.
        DAYS_BEFORE_SHORE = b.comment("In-game days a new Sleeper spends back home before the Dream Realm takes them",
                "(at nightfall on the last day, or earlier if they sleep through it). 0 = straight after the Nightmare.")
                .defineInRange("daysBeforeShore", 7, 0, 100);
        PULL_SLEEPERS = b.comment("Sleepers who never went to the Dream Realm (older saves) get the same countdown, starting when they next play")
                .define("pullOlderSleepers", true);
        GATEWAY_CORE_FILL = b.comment("How full a Sleeper's soul core must be before the Gateway answers (1.0 = saturated)")
                .defineInRange("gatewayCoreFill", 1.0, 0.0, 1.0);
        REQUIRED_SHARDS = b.comment("Shard Memories (of the 7 shrines on the Shore) a Sleeper must hold before the Gate Warden will face them")
                .defineInRange("requiredShards", 7, 0, 7);
        GUARDIANS = b.comment("Each hidden shard room has a guardian that must fall before its shard can be claimed")
                .define("shardGuardians", true);
        GUARDIAN_HEALTH = b.comment("Shard guardians' health, as a multiple of their base (1.1.0-beta.30: 0.6, they were 1.0)")
                .defineInRange("guardianHealth", 0.6, 0.1, 5.0);
        GUARDIAN_DAMAGE = b.comment("Shard guardians' damage (their blows and their powers), as a multiple of their base (1.1.0-beta.30: 0.7)")
                .defineInRange("guardianDamage", 0.7, 0.1, 5.0);
        GUARDIAN_SUPREME_CHANCE = b.comment("Chance each player credited with a guardian's fall gets its Supreme Memory (one of seven, one per",
                "guardian, already at the highest tier). Memory-luck soul Attributes raise it.")
                .defineInRange("guardianSupremeChance", 0.01, 0.0, 1.0);
        SHARD_PARTY = b.comment("A guardian felled or a shard claimed counts for the whole party: every online member on the Shore gets",
                "the shard's Memory too")
                .define("shardsForParty", true);
        SHARD_FRAGMENTS = b.comment("Soul fragments each Shard gives when claimed, as a share of the soul core's capacity")
                .defineInRange("shardFragments", 0.1, 0.0, 1.0);
        // Closes dream so the tide keys land at top-level tide.<key> rather than inside dream.
        b.pop();

        b.comment("The dark sea").push("tide");
        FLOODING = b.comment("At night the dark sea floods the labyrinth below the wall tops").define("flooding", true);
        FLOOD_AIR_SECONDS = b.comment("Seconds a player can stay under the flood before drowning starts")
                .defineInRange("floodAirSeconds", 12, 1, 120);
        REAL_FLOOD = b.comment("The flood is real water: it rises through the labyrinth, beach and ramps at dusk, fills them to the wall tops",
                "through the night and drains before dawn (the city stays dry). The Shore's creatures breathe under it; players",
                "drown as in any water, unless Silent Tide or the Tide Charm spares them. Off: the old invisible flood, which only",
                "drains your air (floodAirSeconds).")
                .define("realFlood", true);
        FLOOD_CHUNKS_PER_TICK = b.comment("How many chunks near players the real flood fills or drains each tick (higher keeps up faster, costs more)")
                .defineInRange("floodChunksPerTick", 4, 1, 64);
        b.pop();

        b.comment("Creatures of the Shore").push("creatures");
        DAY_CREATURES = b.comment("Most Shore creatures near each player by day").defineInRange("dayCap", 5, 0, 40);
        NIGHT_CREATURES = b.comment("Most Shore creatures near each player at night").defineInRange("nightCap", 9, 0, 40);
        b.pop();

        b.comment("1.1: the Shore after you escape it").push("expansion");
        BLOOD_TIDE_CHANCE = b.comment("Chance that a night on the Shore is a blood tide: stronger Wretches, more creatures, double soul shards")
                .defineInRange("bloodTideChance", 0.15, 0.0, 1.0);
        RETURN_TRIPS = b.comment("Awakened players who escaped the Shore can go back to it (/shore visit, /shore return) to farm and help Sleepers.",
                "Keeps their own inventory; they arrive in the castle. (The Saints of a later update take over the first trip.)")
                .define("returnTrips", true);
        b.pop();

        b.comment("Building the Shore around players as they explore").push("building");
        BUILD_RADIUS = b.comment("Blocks around each player that are kept built").defineInRange("radius", 96, 48, 256);
        BUILD_ROWS_PER_TICK = b.comment("Most rows of 32 columns built per tick (at least one always is, however slow the server)")
                .defineInRange("rowsPerTick", 4, 1, 32);
        BUILD_BUDGET_MS = b.comment("Milliseconds per tick building may use, shared by every region with players in it.",
                "With hazards and spawning the Dream Realm aims to stay under 5 ms a tick with four players; see /ss dream perf")
                .defineInRange("budgetMs", 3.0, 0.5, 40.0);
        // Every section from tide through trips is opened and closed in turn, so each sits
        // directly under the root.
        b.pop();

        b.comment("Awakened trips back to the Dream Realm (Phase 4): Saints, the Pale Steppe, Bastion and the Chained Isles").push("trips");
        TRIPS = b.comment("Saints take Awakened players who escaped the Shore back to the Dream Realm").define("enabled", true);
        TRIP_KEEPS_INVENTORY = b.comment("Awakened keep their whole inventory on a trip. Off (default): like the Shore, only Memories",
                "come along, the rest waits at home; soul shards and Dream Realm keepsakes come back with you")
                .define("keepInventory", false);
        SIGIL_ON_ESCAPE = b.comment("Escaping the Shore gives a Saint's Sigil (summons a Saint; after the first trip, takes you straight back)")
                .define("sigilOnEscape", true);
        VILLAGE_SAINT = b.comment("A Saint keeps watch in the clan village square").define("villageSaint", true);
        SAINT_CHOICE = b.comment("Once the way is open, a Saint (or the Sigil) asks where to go: your camp, Lantern Hold, or any region",
                "you have reached through a waygate. Off: always straight back to your camp")
                .define("saintChoice", true);
        SIGIL_COOLDOWN = b.comment("Seconds between uses of a Saint's Sigil").defineInRange("sigilCooldown", 120, 0, 3600);
        WHITEWIND = b.comment("The Pale Steppe's Whitewind: gales that push and chill anyone caught under the open sky").define("whitewind", true);
        WHITEWIND_GRACE = b.comment("Seconds under the open sky in a gale before the cold starts to hurt").defineInRange("whitewindGrace", 8, 0, 120);
        SKY_BELOW = b.comment("Falling off the Chained Isles: on, the Sky Below returns you to your last chain anchor, hurt; off, you simply die")
                .define("skyBelowCatches", true);
        b.pop();

        // Opens secondNightmare, which stays open until the last pop before build and encloses the
        // scaling, raid and overworldGateways subsections.
        b.comment("Nightmare Seeds and the Nightmares past the First: the Second (to Ascended), Third (to Transcendent) and",
                "Fourth (to Supreme). Each needs the one before it conquered.").push("secondNightmare");
        SN_ENABLED = b.comment("Nightmare Seeds appear in the Pale Steppe, Bastion and the Chained Isles, and open Second Nightmares")
                .define("enabled", true);
        SN_SEEDS = b.comment("Seeds per region at any one time. A cleared seed crumbles and grows again somewhere else in its region.")
                .defineInRange("seedsPerRegion", 2, 0, 8);
        SN_ROOMS = b.comment("Rooms in each Second Nightmare before its arena").defineInRange("rooms", 5, 2, 8);
        SN_GROUP_RANGE = b.comment("Using a seed or gateway sends a popup to every eligible player within this many blocks of it, party or not")
                .defineInRange("groupRange", 48, 0, 128);
        SN_GROUP_MAX = b.comment("The most players who can enter one Nightmare together, counting whoever opened it. 1 turns the popup off.")
                .defineInRange("groupMax", 5, 1, 16);
        SN_GROUP_WAIT = b.comment("Seconds the popup waits for answers before the group goes in. It goes sooner if everyone has answered, the",
                "group is full, or the player who opened it uses the seed again.")
                .defineInRange("groupWaitSeconds", 30, 5, 120);
        SN_FAIL_PENALTY = b.comment("Failing a Nightmare past the First (falling in battle, falling out, or leaving):",
                "\"raid\" (the default): the Nightmare follows you out and raids you where you wake, wave after wave of its",
                "creatures and then its boss (see the raid section); \"raid_and_reroll\": the raid and your Aspect rerolled;",
                "\"reroll\": only your Aspect rerolled (the old rule); \"none\": you're only sent back.",
                "(Replaces 1.1's failRule, so older configs pick up the raid.)")
                .define("failPenalty", "raid", v -> "raid".equals(v) || "raid_and_reroll".equals(v)
                        || "reroll".equals(v) || "none".equals(v));
        SN_FAIL_COOLDOWN = b.comment("Minutes after a failure before you can enter another Second Nightmare")
                .defineInRange("failCooldownMinutes", 30, 0, 1440);
        SN_GUARDIAN_COOLDOWN = b.comment("Minutes before a seed's guardians rise again").defineInRange("guardianCooldownMinutes", 10, 0, 1440);
        SN_SEEDS_T3 = b.comment("Third Nightmare seeds per Dream Realm region (they glow crimson)").defineInRange("thirdSeedsPerRegion", 1, 0, 8);
        SN_SEEDS_T4 = b.comment("Fourth Nightmare seeds per Dream Realm region (they glow white-gold)").defineInRange("fourthSeedsPerRegion", 1, 0, 8);
        SN_CORE_FILL = b.comment("How full your soul core must be to enter the Nightmare that would raise your rank (1.0 = saturated, like the",
                "Shore's Gateway; 0 turns it off). Going back into a Nightmare you've already conquered never needs it.")
                .defineInRange("coreFillToAdvance", 1.0, 0.0, 1.0);
        // Nested push: the keys until the next pop sit at secondNightmare.scaling.<key>.
        b.comment("Difficulty scaling: per additional player in the party, and for the deeper Nightmares").push("scaling");
        SN_HEALTH_PER_PLAYER = b.comment("Extra health for the boss and the Nightmare's creatures per additional player, as a share of base")
                .defineInRange("healthPerExtraPlayer", 0.5, 0.0, 3.0);
        SN_DAMAGE_PER_PLAYER = b.comment("Extra damage from the boss and the creatures per additional player, as a share of base")
                .defineInRange("damagePerExtraPlayer", 0.1, 0.0, 2.0);
        SN_CREATURES_PER_PLAYER = b.comment("Extra creatures in every room and every wave per additional player, as a share of the room's count")
                .defineInRange("creaturesPerExtraPlayer", 0.35, 0.0, 2.0);
        SN_ARMOR_PER_PLAYER = b.comment("Extra boss armor per additional player").defineInRange("bossArmorPerExtraPlayer", 1.0, 0.0, 10.0);
        SN_T3_HEALTH = b.comment("Third Nightmare: boss health multiplier (its creatures are also one rank higher)")
                .defineInRange("thirdBossHealth", 1.8, 1.0, 20.0);
        SN_T4_HEALTH = b.comment("Fourth Nightmare: boss health multiplier (its creatures are also two ranks higher)")
                .defineInRange("fourthBossHealth", 3.0, 1.0, 20.0);
        SN_T3_DAMAGE = b.comment("Third Nightmare: damage multiplier for everything in it").defineInRange("thirdDamage", 1.25, 1.0, 10.0);
        SN_T5_HEALTH = b.comment("Fifth Nightmare: boss health multiplier (2.1.0-beta.7; its creatures are also three ranks higher)")
                .defineInRange("fifthBossHealth", 3.5, 1.0, 20.0);
        SN_T5_DAMAGE = b.comment("Fifth Nightmare: damage multiplier for everything in it").defineInRange("fifthDamage", 1.8, 1.0, 10.0);
        SN_T4_DAMAGE = b.comment("Fourth Nightmare: damage multiplier for everything in it").defineInRange("fourthDamage", 1.5, 1.0, 10.0);
        // Closes only scaling, leaving secondNightmare open for the raid subsection.
        b.pop();
        // The raid that follows a failed Nightmare home.
        b.comment("The raid that follows a failed Nightmare home (failPenalty \"raid\"). It comes for the player who failed, wherever",
                "they are (it waits while they're offline or inside another Nightmare), and ends when its boss dies or they do.")
                .push("raid");
        // Seconds from 5 to 600, default 30, under secondNightmare.raid.delaySeconds; the floor of
        // 5 means a file cannot set a zero delay.
        RAID_DELAY = b.comment("Seconds after waking before the first wave comes").defineInRange("delaySeconds", 30, 5, 600);
        RAID_WAVES = b.comment("Waves of creatures before the boss in the Second Nightmare's raid; one more for each Nightmare deeper")
                .defineInRange("waves", 3, 1, 10);
        RAID_CREATURES = b.comment("Creatures in the first wave of the Second Nightmare's raid; each later wave and each deeper Nightmare",
                "adds one, and other players nearby add more (creaturesPerExtraPlayer)")
                .defineInRange("creaturesPerWave", 4, 1, 30);
        RAID_BOSS_HEALTH = b.comment("The raid's boss has this share of the health it has in its Nightmare (depth and party scaling included)")
                .defineInRange("bossHealthShare", 0.75, 0.1, 2.0);
        RAID_PAUSE = b.comment("Seconds between a cleared wave and the next").defineInRange("pauseSeconds", 10, 0, 120);
        RAID_LIFTS_COOLDOWN = b.comment("Killing the raid's boss lifts the wait before you can enter another Nightmare (failCooldownMinutes)")
                .define("winLiftsCooldown", true);
        // Closes raid; the two keys that follow sit directly in secondNightmare, after its
        // subsections in the file.
        b.pop();

        SN_FALLEN_SHARDS = b.comment("Fallen soul shards each survivor takes home").defineInRange("fallenShards", 2, 0, 64);
        SN_REROLL_CHANCE = b.comment("Chance each survivor also finds a Severed Thread (rerolls your Aspect); +15% in the Third, +30% in the Fourth")
                .defineInRange("rerollItemChance", 0.25, 0.0, 1.0);

        // Opens overworldGateways inside secondNightmare, so its enabled key does not clash with
        // secondNightmare.enabled.
        b.comment("Gateways to the Third and Fourth Nightmares out in the Overworld, at random places around spawn.",
                "Each appears once someone loads its land, with a small shrine and guardians; the Spell tells eligible players roughly where.")
                .push("overworldGateways");
        // Defined without a comment call, so the file shows no description above this key.
        OW_GATES = b.define("enabled", true);
        OW_GATES_T3 = b.comment("Third Nightmare gateways in the Overworld at any one time").defineInRange("third", 3, 0, 16);
        OW_GATES_T4 = b.comment("Fourth Nightmare gateways in the Overworld at any one time").defineInRange("fourth", 2, 0, 16);
        OW_MIN_DISTANCE = b.comment("Nearest a gateway can be to world spawn, in blocks").defineInRange("minDistance", 400, 0, 100000);
        OW_MAX_DISTANCE = b.comment("Furthest a gateway can be from world spawn, in blocks").defineInRange("maxDistance", 2500, 64, 100000);
        OW_CALL_MINUTES = b.comment("Minutes between the Spell's reminders of where your next gateway lies (0 = only when you first qualify)")
                .defineInRange("callMinutes", 20, 0, 1440);
        // Closes overworldGateways.
        b.pop();
        // Closes secondNightmare, leaving the path stack empty before build.
        b.pop();

        SPEC = b.build();
    }

    /**
     * Private and never called, so no instance exists; every member is reached statically.
     */
    private DreamConfig() {
    }
}
