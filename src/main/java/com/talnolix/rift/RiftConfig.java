/*
 * Declares the mod's server-wide settings as one Forge config spec. A static initializer walks a
 * single ForgeConfigSpec.Builder through named sections, one after another. Each define call adds
 * a key with its default and comment, and returns the handle stored in one of the static fields.
 * Sections are pushed and popped one at a time, so a key's full path is its section plus its name;
 * that is why several sections can reuse names such as enabled, minRank, cooldownDays or
 * chancePercent. SPEC is built last, once every handle exists, and other code reads a setting
 * through its handle's get().
 */
package com.talnolix.rift;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds only static handles and no instance state. Every field is final and is assigned exactly
 * once in the static block, which Java runs when the class is first used, so the whole spec exists
 * before any handle can be read.
 */
public final class RiftConfig {
    /**
     * Assigned last in the static block, once the builder holds every key below. It is the spec a
     * config file is bound to, which is what gives the handles their loaded values.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue CYCLE_DAYS;
    public static final ForgeConfigSpec.IntValue OPEN_DAYS;
    public static final ForgeConfigSpec.IntValue COOLDOWN_DAYS;
    /**
     * Key minRank under reliquary_gate. The same key name under monarchs, siege and clanVaults is
     * a separate key, because each sits under its own pushed section path.
     */
    public static final ForgeConfigSpec.ConfigValue<String> MIN_RANK;

    public static final ForgeConfigSpec.ConfigValue<String> MONARCH_RANK;
    public static final ForgeConfigSpec.IntValue MONARCH_TRIBUTE;
    public static final ForgeConfigSpec.IntValue MONARCH_COOLDOWN_MINUTES;
    public static final ForgeConfigSpec.IntValue MONARCH_CHANCE;
    public static final ForgeConfigSpec.IntValue MONARCH_LINGER_MINUTES;

    /**
     * A percent, not a fraction, and defined with the double overload so the file takes decimals.
     * The default 0.75 means a drop on about 3 kills in 400, roughly one kill in 133.
     */
    public static final ForgeConfigSpec.DoubleValue CHARM_DROP_PERCENT;
    /**
     * Applies only once a charm has already dropped. With both defaults, a kill yields the
     * killer's own Aspect charm with chance 0.0075 × 0.35, about 0.26 percent.
     */
    public static final ForgeConfigSpec.IntValue CHARM_OWN_ASPECT_PERCENT;

    /**
     * Soul Ranks are stored as plain strings. A define with only a default checks just that the
     * value is a String, so this spec accepts any text, including a rank name that is not in the
     * list given in the comments.
     */
    public static final ForgeConfigSpec.ConfigValue<String> IRONFALL_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> HIVE_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> RIFT_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> WILDHUNT_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> WORMWOOD_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> SCHOOL_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> TOMB_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> BLIGHT_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> MIRROR_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> LIGHT_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> SHADOW_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> DIVINE_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> DEMONIC_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> ATLANTIS_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> VESPER_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> FROST_RANK;
    // Pale Steppe gates.
    public static final ForgeConfigSpec.ConfigValue<String> WILD_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> DRAGON_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> CRYSTAL_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> STONE_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> THRONE_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> OASIS_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> CARAPACE_RANK;

    /**
     * One interval shared by all seven roaming gates named in its key's comment. The default of 50
     * days is 50 × 24000 = 1,200,000 ticks between moves.
     */
    public static final ForgeConfigSpec.IntValue REALM_GATE_MOVE_DAYS;

    public static final ForgeConfigSpec.BooleanValue GATE_COMMAND_OP_ONLY;
    public static final ForgeConfigSpec.BooleanValue ASPECT_CALM;
    public static final ForgeConfigSpec.BooleanValue ASPECT_CALMS_BOSSES;
    public static final ForgeConfigSpec.BooleanValue ASPECT_OPENS_GATES;

    public static final ForgeConfigSpec.BooleanValue BLIGHT_ENABLED;
    public static final ForgeConfigSpec.BooleanValue BLIGHT_SCALING;
    public static final ForgeConfigSpec.BooleanValue DEEP_STORMS;
    public static final ForgeConfigSpec.BooleanValue WORLD_BOSSES;
    public static final ForgeConfigSpec.BooleanValue ROAMING_BOSS;
    public static final ForgeConfigSpec.BooleanValue ABYSS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue SIEGE_ENABLED;
    public static final ForgeConfigSpec.BooleanValue STORY_REQUIRE_THIRD;
    public static final ForgeConfigSpec.BooleanValue STORY_REQUIRE_FOURTH;
    public static final ForgeConfigSpec.BooleanValue NAMES_ENABLED;
    public static final ForgeConfigSpec.BooleanValue ACTIVES_ENABLED;
    /**
     * Percent scales where 100 leaves Memory abilities unchanged. The 10..500 bounds keep the
     * factor between 0.1 and 5.
     */
    public static final ForgeConfigSpec.IntValue ACTIVES_POWER_PERCENT;
    public static final ForgeConfigSpec.IntValue ACTIVES_COOLDOWN_PERCENT;
    public static final ForgeConfigSpec.IntValue NAMES_CHANCE_PERCENT;
    public static final ForgeConfigSpec.BooleanValue SKILLS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue SKILLS_RESPEC;
    public static final ForgeConfigSpec.BooleanValue NAMES_SHOW;
    public static final ForgeConfigSpec.BooleanValue MYTHIC_FRONTS;
    /**
     * Divisor in the fatigue formula given on its key; see the worked numbers where the key is
     * defined.
     */
    public static final ForgeConfigSpec.IntValue SKILLS_SOFT_CAP;
    public static final ForgeConfigSpec.IntValue SKILLS_RECOVERY_PER_MINUTE;

    public static final ForgeConfigSpec.BooleanValue WEAVE_ENABLED;
    public static final ForgeConfigSpec.IntValue WEAVE_POWER_PERCENT;
    public static final ForgeConfigSpec.IntValue WEAVE_COST_PERCENT;
    public static final ForgeConfigSpec.IntValue WEAVE_COOLDOWN_PERCENT;

    public static final ForgeConfigSpec.BooleanValue VAULTS_ENABLED;
    /**
     * Both vault chances are separate percents on the same chest opening, each limited to 0..100.
     */
    public static final ForgeConfigSpec.IntValue VAULT_MEMORY_PERCENT;
    public static final ForgeConfigSpec.IntValue VAULT_ECHO_PERCENT;
    public static final ForgeConfigSpec.ConfigValue<String> VAULT_RANK;

    public static final ForgeConfigSpec.ConfigValue<String> ABYSS_RANK;
    public static final ForgeConfigSpec.ConfigValue<String> SIEGE_RANK;
    public static final ForgeConfigSpec.IntValue ABYSS_DISTANCE;
    public static final ForgeConfigSpec.IntValue ABYSS_COOLDOWN_DAYS;
    public static final ForgeConfigSpec.IntValue ABYSS_RADIUS;
    public static final ForgeConfigSpec.IntValue ABYSS_CONVERT_PER_SECOND;
    public static final ForgeConfigSpec.IntValue ABYSS_WAKE_RANGE;
    public static final ForgeConfigSpec.IntValue ABYSS_SPAWN_CAP;
    public static final ForgeConfigSpec.IntValue SIEGE_CHANCE_PERCENT;
    public static final ForgeConfigSpec.IntValue SEA_GIANT_FIRST_DAY;
    public static final ForgeConfigSpec.IntValue SEA_GIANT_COOLDOWN_DAYS;
    public static final ForgeConfigSpec.IntValue WORLD_BOSS_DAYS;
    public static final ForgeConfigSpec.IntValue WORLD_BOSS_PAIR_PERCENT;
    public static final ForgeConfigSpec.IntValue OSSIFEX_RADIUS;
    public static final ForgeConfigSpec.IntValue ROAMING_BOSS_DELAY;

    // Pale Steppe gate positions (X/Z; height follows the terrain).
    public static final ForgeConfigSpec.IntValue IRONFALL_GATE_X;
    public static final ForgeConfigSpec.IntValue IRONFALL_GATE_Z;
    public static final ForgeConfigSpec.IntValue RIFT_GATE_X;
    public static final ForgeConfigSpec.IntValue RIFT_GATE_Z;
    public static final ForgeConfigSpec.IntValue HIVE_GATE_X;
    public static final ForgeConfigSpec.IntValue HIVE_GATE_Z;
    public static final ForgeConfigSpec.IntValue WILDHUNT_GATE_X;
    public static final ForgeConfigSpec.IntValue WILDHUNT_GATE_Z;
    public static final ForgeConfigSpec.IntValue WORMWOOD_GATE_X;
    public static final ForgeConfigSpec.IntValue WORMWOOD_GATE_Z;
    /**
     * The hub_gates comment names this pair as the gate position in use; it shares its bounds with
     * every other position pair in the section.
     */
    public static final ForgeConfigSpec.IntValue COURT_GATE_X;
    public static final ForgeConfigSpec.IntValue COURT_GATE_Z;

    public static final ForgeConfigSpec.IntValue DRAGON_GATE_X;
    public static final ForgeConfigSpec.IntValue DRAGON_GATE_Z;
    public static final ForgeConfigSpec.IntValue WILD_GATE_X;
    public static final ForgeConfigSpec.IntValue WILD_GATE_Z;
    public static final ForgeConfigSpec.IntValue LANTERN_GATE_X;
    public static final ForgeConfigSpec.IntValue LANTERN_GATE_Z;
    public static final ForgeConfigSpec.IntValue BAZAAR_GATE_X;
    public static final ForgeConfigSpec.IntValue BAZAAR_GATE_Z;
    public static final ForgeConfigSpec.IntValue ANVIL_GATE_X;
    public static final ForgeConfigSpec.IntValue ANVIL_GATE_Z;
    public static final ForgeConfigSpec.IntValue CRYSTAL_GATE_X;
    public static final ForgeConfigSpec.IntValue CRYSTAL_GATE_Z;
    public static final ForgeConfigSpec.IntValue STONE_GATE_X;
    public static final ForgeConfigSpec.IntValue STONE_GATE_Z;
    public static final ForgeConfigSpec.IntValue THRONE_GATE_X;
    public static final ForgeConfigSpec.IntValue THRONE_GATE_Z;
    public static final ForgeConfigSpec.IntValue OASIS_GATE_X;
    public static final ForgeConfigSpec.IntValue OASIS_GATE_Z;
    public static final ForgeConfigSpec.IntValue CARAPACE_GATE_X;
    public static final ForgeConfigSpec.IntValue CARAPACE_GATE_Z;

    public static final ForgeConfigSpec.IntValue BLIGHT_FIRST_DAY;
    public static final ForgeConfigSpec.IntValue BLIGHT_COOLDOWN_DAYS;
    public static final ForgeConfigSpec.IntValue BLIGHT_MAX_RADIUS;
    public static final ForgeConfigSpec.IntValue BLIGHT_OVERRUN_DAYS;
    public static final ForgeConfigSpec.IntValue BLIGHT_DAYS_PER_CHUNK;
    public static final ForgeConfigSpec.DoubleValue BLIGHT_HOLD_PER_RANK;
    public static final ForgeConfigSpec.DoubleValue BLIGHT_HOLD_MAX;
    public static final ForgeConfigSpec.DoubleValue BLIGHT_SCALE_PER_RANK;

    static {
        // One builder collects every key. push and pop change its current path, so each push must
        // be closed by a pop before the next section opens; otherwise later keys would nest inside
        // the previous section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Section names become tables in the file. Renaming a section moves every key under it,
        // and values saved under the old path are no longer matched to these handles.
        b.push("reliquary_gate");
        // Days are converted at the stated 24000 ticks each, so the default of 30 is 720,000 ticks
        // between openings.
        CYCLE_DAYS = b.comment("In-game days between openings of the Cinder Reliquary gateway (24000 ticks per day).")
            .defineInRange("cycleDays", 30, 1, 3650);
        // Bounds are checked for each key on its own, and nothing here keeps openDays below
        // cycleDays. At the defaults, the gateway is open 3 of every 30 days.
        OPEN_DAYS = b.comment("How many in-game days the gateway stays open each cycle.")
            .defineInRange("openDays", 3, 1, 365);
        // 0 is allowed here, while the cycle and open lengths both start at 1.
        COOLDOWN_DAYS = b.comment("Days a player must wait after entering before they may enter again.")
            .defineInRange("playerCooldownDays", 30, 0, 3650);
        // The rank names listed in this comment are text for whoever edits the file; this define
        // accepts any string.
        MIN_RANK = b.comment("Lowest Soul Rank allowed in: aspirant, sleeper, awakened, ascended, transcendent, supreme, sacred, divine.")
            .define("minRank", "ascended");
        b.pop();

        b.push("monarchs");
        // A different key from the reliquary minRank despite the same name, because it sits under
        // monarchs. The defaults differ as well: awakened here, ascended there.
        MONARCH_RANK = b.comment("Lowest Soul Rank a Monarch will speak to (and that can be visited by one): aspirant, sleeper, awakened, ascended, ...")
            .define("minRank", "awakened");
        // 0 is inside the range and, per the comment, makes a covenant free.
        MONARCH_TRIBUTE = b.comment("Awakened Soul Shards a Monarch demands for a covenant. 0 = free.")
            .defineInRange("tributeShards", 6, 0, 64);
        MONARCH_COOLDOWN_MINUTES = b.comment("Real minutes (of play) between Monarch visits for one player.")
            .defineInRange("visitCooldownMinutes", 25, 1, 10000);
        // At the default of 10, each ten-second check succeeds one time in ten once the cooldown
        // is over. 0 stops visits and 100 makes the first check succeed.
        MONARCH_CHANCE = b.comment("Percent chance, checked every 10 seconds once the cooldown is over, that a Monarch appears to a player in the Dream Realm.")
            .defineInRange("visitChancePercent", 10, 0, 100);
        MONARCH_LINGER_MINUTES = b.comment("How long a Monarch stays before it leaves.")
            .defineInRange("lingerMinutes", 10, 1, 120);
        b.pop();

        b.push("charms");
        CHARM_DROP_PERCENT = b.comment("Percent chance that a mob killed by a player drops an Aspect Charm Memory (0 = off).")
            .defineInRange("dropChancePercent", 0.75D, 0D, 100D);
        CHARM_OWN_ASPECT_PERCENT = b.comment("When a charm drops: percent chance it is the charm of the killer's own Aspect (otherwise a random Aspect's).")
            .defineInRange("ownAspectPercent", 35, 0, 100);
        b.pop();

        b.push("hub_gates");
        IRONFALL_RANK = b.comment("Lowest Soul Rank allowed through the Ironfall Front gate in the Pale Steppe hold.")
            .define("ironfallMinRank", "awakened");
        HIVE_RANK = b.comment("Lowest Soul Rank allowed through the Brood Hive gate in the Pale Steppe hold.")
            .define("hiveMinRank", "ascended");
        // Serves two roles under one key, so raising it both closes the gate to lower ranks and
        // stops Rift spawns near them.
        RIFT_RANK = b.comment("Lowest Soul Rank that opens The Rift: it is the gate rank AND the rank a player nearby must have for Rift creatures to spawn.")
            .define("riftMinRank", "transcendent");
        WILDHUNT_RANK = b.comment("Lowest Soul Rank that opens the Wildhunt Reach.")
            .define("wildhuntMinRank", "awakened");
        SCHOOL_RANK = b.comment("Lowest Soul Rank that opens Gloamwick Academy (the hidden gate under the Bastion lake).")
            .define("schoolMinRank", "sleeper");
        TOMB_RANK = b.comment("Lowest Soul Rank that opens the Umbral Sepulchre (the hidden gate under the Chained Isles' centre island).")
            .define("tombMinRank", "awakened");
        MIRROR_RANK = b.comment("Lowest Soul Rank that opens the Looking-Glass (the hidden gates in the Nether and the End).")
            .define("mirrorMinRank", "awakened");
        LIGHT_RANK = b.comment("Lowest Soul Rank that opens the Radiant Expanse (the roaming Light gate).")
            .define("lightMinRank", "awakened");
        SHADOW_RANK = b.comment("Lowest Soul Rank that opens the Umbra Veil (the roaming Shadow gate).")
            .define("shadowMinRank", "awakened");
        DIVINE_RANK = b.comment("Lowest Soul Rank that opens the Celestial Court (the roaming Divine gate).")
            .define("divineMinRank", "ascended");
        DEMONIC_RANK = b.comment("Lowest Soul Rank that opens the Infernal Maw (the roaming Demonic gate).")
            .define("demonicMinRank", "ascended");
        ATLANTIS_RANK = b.comment("Lowest Soul Rank that opens the Sunken Meridian (the roaming Atlantis gate on the ocean floor).")
            .define("atlantisMinRank", "awakened");
        VESPER_RANK = b.comment("Lowest Soul Rank that opens Vesperhold (the roaming gate chapel, open only at night).")
            .define("vesperMinRank", "ascended");
        FROST_RANK = b.comment("Lowest Soul Rank that opens the Frostbound Citadel (the roaming ice-arch gate in the cold lands).")
            .define("frostMinRank", "awakened");
        DRAGON_RANK = b.comment("Lowest Soul Rank that opens Dragon's Roost (the Pale Steppe gate).")
            .define("dragonsRoostMinRank", "ascended");
        WILD_RANK = b.comment("Lowest Soul Rank that opens the Verdant Wildwood (the Pale Steppe gate).")
            .define("wildwoodMinRank", "awakened");
        CRYSTAL_RANK = b.comment("Lowest Soul Rank that opens the Crystal Warrens (the Pale Steppe gate).")
            .define("crystalWarrensMinRank", "awakened");
        STONE_RANK = b.comment("Lowest Soul Rank that opens the Stonebound Deep (the Pale Steppe gate).")
            .define("stoneboundDeepMinRank", "ascended");
        THRONE_RANK = b.comment("Lowest Soul Rank that opens the Shattered Throne (the Pale Steppe gate).")
            .define("shatteredThroneMinRank", "transcendent");
        OASIS_RANK = b.comment("Lowest Soul Rank that opens the Serpent's Oasis (the Pale Steppe gate).")
            .define("serpentsOasisMinRank", "ascended");
        CARAPACE_RANK = b.comment("Lowest Soul Rank that opens the Hollow Carapace (the Pale Steppe gate).")
            .define("hollowCarapaceMinRank", "transcendent");
        REALM_GATE_MOVE_DAYS = b.comment("In-game days between moves of the seven roaming realm gates (Light, Shadow, Divine, Demonic, Atlantis, Vesper, Frost).")
            .defineInRange("gateMoveDays", 50, 1, 3650);
        // This flag covers only the gate list; by its comment, the tp subcommand needs op whatever
        // it is set to.
        GATE_COMMAND_OP_ONLY = b.comment("/riftbound gates (list every gate with coordinates) needs op permission. Set false to let everyone use the list; the tp subcommand always needs op.")
            .define("gateCommandOpOnly", true);
        ASPECT_CALM = b.comment("A player carrying the main mod Aspect linked to a realm (Looking-Glass: Reflection; Radiant Expanse: Light Bringer; Umbra Veil: Shadow Slave or Shadow Walker; Celestial Court: Argent Emperor or Eclipse Sovereign; Infernal Maw: Hellbreaker or Vermilion Emperor; Sunken Meridian: Tidecaller; Vesperhold: Soul Reaper) is ignored by that realm's creatures.")
            .define("aspectCalm", true);
        // Default false, so even with aspectCalm on, realm bosses still fight players who carry
        // the linked Aspect.
        ASPECT_CALMS_BOSSES = b.comment("Whether the realm bosses also ignore players with the linked Aspect (off by default, so the boss fights stay fights).")
            .define("aspectCalmsBosses", false);
        ASPECT_OPENS_GATES = b.comment("A player carrying the main mod Aspect linked to a gate (see GateAspects) may pass it whatever their Soul Rank, and is told where a roaming gate is.")
            .define("aspectOpensGates", true);
        // Defined after the Aspect flags but still before the pop, so it lives in hub_gates like
        // the other gate ranks.
        WORMWOOD_RANK = b.comment("Lowest Soul Rank that opens the Wormwood Quarter.")
            .define("wormwoodMinRank", "ascended");
        // The X bounds 3850..4342 sit 10 blocks inside the Steppe span 3840..4352 given in the
        // comment. The default 4108 lies inside the hold's 4076..4116.
        COURT_GATE_X = b.comment("Where the single Pale Steppe gate into the Gate Court stands. Default: inside the walled spawn hold, beside the arrival point (hold spans x 4076..4116, z -20..20; the Steppe spans x 3840..4352, z -256..256). The per-gate positions below are no longer used.")
            .defineInRange("courtGateX", 4108, 3850, 4342);
        // Has no comment of its own, because a builder comment covers only the next define. The Z
        // bounds -246..246 likewise keep 10 blocks from the Steppe edge, and the default 6 lies
        // inside the hold's -20..20.
        COURT_GATE_Z = b.defineInRange("courtGateZ", 6, -246, 246);
        // This comment reaches only ironfallGateX in the file, although its text describes every
        // position pair that follows.
        IRONFALL_GATE_X = b.comment("(Unused: these gates now stand in the Gate Court.) Old Pale Steppe gate positions (the Steppe spans x 3840..4352, z -256..256). Height follows the terrain.")
            .defineInRange("ironfallGateX", 3940, 3850, 4342);
        IRONFALL_GATE_Z = b.defineInRange("ironfallGateZ", -70, -246, 246);
        // Every remaining pair reuses the 3850..4342 and -246..246 bounds of the court gate, which
        // keeps each position inside the Steppe.
        RIFT_GATE_X = b.defineInRange("riftGateX", 4096, 3850, 4342);
        RIFT_GATE_Z = b.defineInRange("riftGateZ", 150, -246, 246);
        HIVE_GATE_X = b.defineInRange("hiveGateX", 4290, 3850, 4342);
        HIVE_GATE_Z = b.defineInRange("hiveGateZ", 80, -246, 246);
        WILDHUNT_GATE_X = b.defineInRange("wildhuntGateX", 3900, 3850, 4342);
        WILDHUNT_GATE_Z = b.defineInRange("wildhuntGateZ", 160, -246, 246);
        DRAGON_GATE_X = b.defineInRange("dragonsRoostGateX", 4010, 3850, 4342);
        DRAGON_GATE_Z = b.defineInRange("dragonsRoostGateZ", -190, -246, 246);
        WILD_GATE_X = b.defineInRange("verdantWildwoodGateX", 4150, 3850, 4342);
        WILD_GATE_Z = b.defineInRange("verdantWildwoodGateZ", -205, -246, 246);
        CRYSTAL_GATE_X = b.defineInRange("crystalWarrensGateX", 3930, 3850, 4342);
        CRYSTAL_GATE_Z = b.defineInRange("crystalWarrensGateZ", -60, -246, 246);
        STONE_GATE_X = b.defineInRange("stoneboundDeepGateX", 4090, 3850, 4342);
        STONE_GATE_Z = b.defineInRange("stoneboundDeepGateZ", -20, -246, 246);
        THRONE_GATE_X = b.defineInRange("shatteredThroneGateX", 4300, 3850, 4342);
        THRONE_GATE_Z = b.defineInRange("shatteredThroneGateZ", -40, -246, 246);
        OASIS_GATE_X = b.defineInRange("serpentsOasisGateX", 3990, 3850, 4342);
        OASIS_GATE_Z = b.defineInRange("serpentsOasisGateZ", 60, -246, 246);
        CARAPACE_GATE_X = b.defineInRange("hollowCarapaceGateX", 4220, 3850, 4342);
        CARAPACE_GATE_Z = b.defineInRange("hollowCarapaceGateZ", 20, -246, 246);
        WORMWOOD_GATE_X = b.defineInRange("wormwoodGateX", 4290, 3850, 4342);
        WORMWOOD_GATE_Z = b.defineInRange("wormwoodGateZ", -170, -246, 246);
        // Likewise attached only to lanternRestGateX, though it names all three haven gates.
        LANTERN_GATE_X = b.comment("Haven gates (Lantern Rest, The Gilded Bazaar, The Hollow Anvil) on the Pale Steppe.")
            .defineInRange("lanternRestGateX", 4010, 3850, 4342);
        LANTERN_GATE_Z = b.defineInRange("lanternRestGateZ", 20, -246, 246);
        BAZAAR_GATE_X = b.defineInRange("gildedBazaarGateX", 4180, 3850, 4342);
        BAZAAR_GATE_Z = b.defineInRange("gildedBazaarGateZ", -90, -246, 246);
        ANVIL_GATE_X = b.defineInRange("hollowAnvilGateX", 4190, 3850, 4342);
        ANVIL_GATE_Z = b.defineInRange("hollowAnvilGateZ", 190, -246, 246);
        // Closes hub_gates so that the blight keys start from the root path.
        b.pop();

        b.push("blight");
        // Key enabled under blight. The abyss, skills, weave, trueNames, memoryAbilities and
        // clanVaults sections each have their own enabled.
        BLIGHT_ENABLED = b.comment("Set false to turn the overworld Blight Outbreak off entirely (the Rotwake zone stays).")
            .define("enabled", true);
        BLIGHT_RANK = b.comment("Lowest Soul Rank that can enter the Rotwake through the sealed chamber.")
            .define("rotwakeMinRank", "sleeper");
        // 0 is allowed, so the first outbreak can be due from the very first day, provided a
        // player is in the overworld as the comment requires.
        BLIGHT_FIRST_DAY = b.comment("In-game day of the first outbreak (it needs a player in the overworld).")
            .defineInRange("firstOutbreakDay", 3, 0, 3650);
        // Upper bound 36500, ten times the 3650 used by most day settings here.
        BLIGHT_COOLDOWN_DAYS = b.comment("In-game days after the Blightmother dies before the sealed gate cracks open and the blight tries to spread again.")
            .defineInRange("cooldownDays", 200, 1, 36500);
        BLIGHT_MAX_RADIUS = b.comment("How far (blocks) the blight can spread from the fissure before it stops.")
            .defineInRange("maxRadius", 200, 16, 512);
        // Taking the comments at face value, the default 200-block radius is 12.5 chunks, so at 30
        // days per chunk the spread needs about 375 in-game days of nearby presence to reach its
        // limit at normal pace.
        BLIGHT_DAYS_PER_CHUNK = b.comment("In-game days the blight takes to spread one chunk (16 blocks) further. It only spreads while someone is near it.")
            .defineInRange("daysPerChunk", 30, 1, 3650);

        BLIGHT_SCALING = b.comment("Rotwake and Blight creatures scale their health and damage to the average Soul Rank of the players near them when they appear.")
            .define("rotwakeScaling", true);
        DEEP_STORMS = b.comment("The Maelstrom Kraken and the Chain Leviathan bring a thunderstorm with them while they live (telegraphed lightning aimed at nearby players).")
            .define("deepStorms", true);
        // 0 allows natural spawns from the start. Its bound of 36500 differs from the 3650 of the
        // cooldown that follows.
        SEA_GIANT_FIRST_DAY = b.comment("The Maelstrom Kraken and Chain Leviathan do not spawn naturally before this in-game day. Only one exists at a time, and they take turns.")
            .defineInRange("seaGiantFirstDay", 50, 0, 36500);
        SEA_GIANT_COOLDOWN_DAYS = b.comment("In-game days after a Kraken or Leviathan dies before the next one (the other kind) can spawn naturally.")
            .defineInRange("seaGiantCooldownDays", 10, 0, 3650);
        WORLD_BOSSES = b.comment("World bosses (Stormscale Viper, Veilwing Stalker, Gravemantle Colossus, Auric Squall) appear in the overworld on a timer.")
            .define("worldBosses", true);
        // By its comment this is a minimum gap, since a living boss delays the next one. At the
        // default, appearances come at least 10 × 24000 = 240,000 ticks apart.
        WORLD_BOSS_DAYS = b.comment("In-game days between world boss appearances (a boss that is still alive makes the next one wait).")
            .defineInRange("worldBossDays", 10, 1, 3650);
        // At 50, half of all appearances bring two different bosses, so the default averages 1.5
        // bosses per appearance.
        WORLD_BOSS_PAIR_PERCENT = b.comment("Chance (percent) that an appearance brings two different world bosses at once.")
            .defineInRange("worldBossPairPercent", 50, 0, 100);
        // Range 0..24, where 0 disables the bone effect rather than meaning a zero-width area.
        OSSIFEX_RADIUS = b.comment("How far (blocks) around the Ossifex the ground turns to bone as it walks. 0 turns the effect off. Everything is restored when it dies.")
            .defineInRange("ossifexRadius", 7, 0, 24);
        ROAMING_BOSS = b.comment("The Crimson Reaper, a boss that is sent after a player when they kill a boss, and hunts them until one of them dies.")
            .define("roamingBoss", true);
        // 0 is allowed, which by the comment leaves no days for daily taunts before the Reaper
        // rises.
        ROAMING_BOSS_DELAY = b.comment("In-game days between a player killing a boss and the Crimson Reaper rising to hunt them. It taunts them once each day meanwhile.")
            .defineInRange("roamingBossDelayDays", 10, 0, 3650);
        // Factor is 1 + steps × perRank from Sleeper. At 0.35, Ascended (two steps up) gives 1 + 2
        // × 0.35 = 1.70, and Aspirant (one step down) gives 1 − 0.35 = 0.65. At a perRank of 0.6,
        // Aspirant would give 0.40, and the stated floor lifts that to 0.50.
        BLIGHT_SCALE_PER_RANK = b.comment("Strength change per Soul Rank step from Sleeper (1.0 at Sleeper). 0.35 means an Ascended faces creatures 70% stronger and an Aspirant 35% weaker. Never below 50%.")
            .defineInRange("rotwakeScalePerRank", 0.35D, 0D, 2D);
        // Holds add up per player: at 0.1, one Ascended (3x) holds 0.3, and two Ascended plus a
        // Sleeper hold 0.3 + 0.3 + 0.1 = 0.7, which stays under rotwakeHoldMax.
        BLIGHT_HOLD_PER_RANK = b.comment("How much of the blight's spread each player inside the Rotwake holds back, per Soul Rank above Aspirant (Sleeper 1x ... Divine 7x). 0.1 means a Sleeper holds back 10% and an Ascended 30%.")
            .defineInRange("rotwakeHoldPerRank", 0.1D, 0D, 1D);
        // Caps the summed hold. At the default 1.0, four Ascended at 0.3 each (1.2) are limited to
        // 1.0, which the comment says stops the spread; at 0.5 the spread can be slowed by at most
        // half.
        BLIGHT_HOLD_MAX = b.comment("Most the players in the Rotwake can hold the spread back together, as a fraction (1.0 stops it completely).")
            .defineInRange("rotwakeHoldMax", 1D, 0D, 1D);
        // With the default 30 days per chunk, an overrun spreading three times faster needs about
        // 10 days per chunk.
        BLIGHT_OVERRUN_DAYS = b.comment("In-game days after an outbreak starts before it overruns (spreads three times faster, more creatures).")
            .defineInRange("overrunDays", 90, 1, 3650);
        b.pop();

        b.push("abyss");
        ABYSS_ENABLED = b.comment("Set false to switch off the Abyss Knight's altar and the Abyssal Opening world event (the Abyssal Descent realm stays).")
            .define("enabled", true);
        ABYSS_RANK = b.comment("Lowest Soul Rank that opens the Abyssal Descent.")
            .define("abyssMinRank", "awakened");
        // Distance only; the direction comes from the seed, so the altar's position stays fixed
        // for a given world and setting.
        ABYSS_DISTANCE = b.comment("Blocks from the world spawn to the Abyss Knight's altar. It is placed in a fixed direction taken from the world seed.")
            .defineInRange("altarDistance", 200, 64, 2000);
        ABYSS_COOLDOWN_DAYS = b.comment("In-game days after the Abyss Knight falls before he can rise again.")
            .defineInRange("cooldownDays", 7, 1, 3650);
        // The default 72 exceeds the default opening radius of 64, so a player can wake the Knight
        // from just outside the area where mobs are corrupted.
        ABYSS_WAKE_RANGE = b.comment("A player this close to the altar (blocks) wakes the Abyss Knight.")
            .defineInRange("wakeRange", 72, 16, 256);
        ABYSS_RADIUS = b.comment("Radius (blocks) around the Abyss Knight in which the Abyssal Opening corrupts mobs into Abyss creatures.")
            .defineInRange("openingRadius", 64, 16, 192);
        // At the default of 4 per second, clearing 28 natural mobs takes about 7 seconds.
        ABYSS_CONVERT_PER_SECOND = b.comment("Most mobs the Abyssal Opening corrupts each second.")
            .defineInRange("convertPerSecond", 4, 1, 32);
        // 0 is allowed, so the opening keeps no extra Abyss creatures alive around players.
        ABYSS_SPAWN_CAP = b.comment("Most Abyss creatures the Abyssal Opening keeps alive around the players inside it (it spawns more if natural mobs run out).")
            .defineInRange("openingCap", 14, 0, 64);
        b.pop();

        b.push("siege");
        SIEGE_ENABLED = b.comment("Set false to switch off the Vesper Siege (night invasions of Ascended players).")
            .define("enabled", true);
        // Rolled once per night. At 15 percent, the chance of a week with no siege is 0.85^7,
        // about 0.32.
        SIEGE_CHANCE_PERCENT = b.comment("Chance (percent) each night that the castle of Vesperhold marches on every eligible overworld player.")
            .defineInRange("chancePercent", 15, 0, 100);
        // Key minRank again, now under siege, with a default independent of the other minRank
        // keys.
        SIEGE_RANK = b.comment("Lowest Soul Rank that draws a siege.")
            .define("minRank", "ascended");
        b.pop();

        b.push("story");
        // Counts any ten chapters in any order, while requireForFourth needs every chapter.
        STORY_REQUIRE_THIRD = b.comment("Third Nightmare stays sealed until any ten area chapters (their bosses) are finished, in any order.")
            .define("requireForThird", true);
        STORY_REQUIRE_FOURTH = b.comment("Fourth Nightmare stays sealed until all area chapters (every boss) are finished.")
            .define("requireForFourth", true);
        b.pop();

        b.push("skills");
        SKILLS_ENABLED = b.comment("The skill engine: skill trees (data/<ns>/skill_trees), XP, points and the P screen.")
            .define("enabled", true);
        // Example: with softCap 200 and fatigue 200, XP is divided by 1 + 200/200 = 2, so half is
        // given; at fatigue 600 it is divided by 4, and at fatigue 0 the full XP is given.
        SKILLS_SOFT_CAP = b.comment("Diminishing returns: repeating the same XP source builds fatigue; XP given = XP / (1 + fatigue / softCap). Higher means more grinding before it tapers.")
            .defineInRange("xpSoftCap", 200, 1, 100000);
        // Drains per source. At 100 per minute, 200 fatigue clears in 2 real minutes (2400 ticks);
        // at 0, fatigue never drains.
        SKILLS_RECOVERY_PER_MINUTE = b.comment("How much fatigue drains away per real minute (1200 ticks) for each XP source.")
            .defineInRange("xpRecoveryPerMinute", 100, 0, 100000);
        // When false, per the comment, a refund needs permission level 3.
        SKILLS_RESPEC = b.comment("Players may refund all points in a tree at any time. Off: only ops (permission 3) can.")
            .define("allowRespec", true);
        b.pop();

        b.push("weave");
        WEAVE_ENABLED = b.comment("Loomcraft: Threads, the Pocket Loom, the Spellbook, woven spells and the spell wheel.")
            .define("enabled", true);
        // Power and cooldown have a floor of 10, while cost can reach 0.
        WEAVE_POWER_PERCENT = b.comment("Damage and effect strength of woven spells, in percent.")
            .defineInRange("powerPercent", 100, 10, 1000);
        // 0 is inside the range, which would make woven spells cost no Essence.
        WEAVE_COST_PERCENT = b.comment("Essence cost of woven spells, in percent.")
            .defineInRange("costPercent", 100, 0, 1000);
        WEAVE_COOLDOWN_PERCENT = b.comment("Cooldown of woven spells, in percent.")
            .defineInRange("cooldownPercent", 100, 10, 1000);
        b.pop();

        b.push("trueNames");
        NAMES_ENABLED = b.comment("Set false to switch off True Names (awards and effects).")
            .define("enabled", true);
        NAMES_SHOW = b.comment("A player with a bound True Name is shown by that Name instead of their account name in chat and the tab list (their real name is unchanged for commands and permissions).")
            .define("replaceNames", true);
        // Applies only before the Third Nightmare is cleared; afterwards, per the comment, every
        // boss kill grants a Name whatever this value is.
        NAMES_CHANCE_PERCENT = b.comment("Chance (percent) that a boss kill grants a True Name before the player has cleared the Third Nightmare. After it, every kill grants one.")
            .defineInRange("chancePercent", 25, 0, 100);
        b.pop();

        b.push("mythic");
        // A single switch; which Front is picked each week is not set here.
        MYTHIC_FRONTS = b.comment("One Front each Minecraft week is Mythic: its bosses are tougher and drop Mythic Shards.")
            .define("mythicFronts", true);
        b.pop();

        b.push("memoryAbilities");
        ACTIVES_ENABLED = b.comment("Set false to switch off the keybound Memory and Charm abilities.")
            .define("enabled", true);
        ACTIVES_POWER_PERCENT = b.comment("Damage / healing / duration scale for Memory abilities, in percent.")
            .defineInRange("powerPercent", 100, 10, 500);
        // Scales cooldown length, so 50 halves it and 200 doubles it; bounds are 10..500 like
        // powerPercent.
        ACTIVES_COOLDOWN_PERCENT = b.comment("Cooldown scale for Memory abilities, in percent (50 = half as long).")
            .defineInRange("cooldownPercent", 100, 10, 500);
        b.pop();

        b.push("clanVaults");
        VAULTS_ENABLED = b.comment("Set false to switch off the hidden vaults under the clan halls.")
            .define("enabled", true);
        // Key minRank under clanVaults, apart from the other minRank keys. By the comment, Exalted
        // clan standing opens a vault even below this rank.
        VAULT_RANK = b.comment("Soul Rank that counts as a Saint and can open a vault (Exalted standing with the clan also works).")
            .define("minRank", "transcendent");
        // Rolled at most once per player per chest. At 30, a player opening 10 ordinary chests
        // gets about 3 Memories, plus the grand chest's guaranteed one.
        VAULT_MEMORY_PERCENT = b.comment("Chance (percent) that opening an ordinary vault chest, once per player per chest, also grants a Memory. The grand chest always does.")
            .defineInRange("memoryPercent", 30, 0, 100);
        VAULT_ECHO_PERCENT = b.comment("Chance (percent) that opening an ordinary vault chest, once per player per chest, also grants an Echo (needs a free Echo slot).")
            .defineInRange("echoPercent", 15, 0, 100);
        b.pop();

        // Built after the last pop, so the builder is back at its root path and SPEC holds every
        // key defined above.
        SPEC = b.build();
    }

    /**
     * Private so that the class is never instantiated; all access goes through its static fields.
     */
    private RiftConfig() {
    }
}
