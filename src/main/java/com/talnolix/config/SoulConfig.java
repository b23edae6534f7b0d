/*
 * Declares every server-side setting of the mod as a public static handle and builds them all into
 * one Forge config spec, SPEC, when the class is first initialised. The static block drives a
 * single ForgeConfigSpec.Builder through a fixed sequence. Each push opens a named section. Each
 * define call registers a key with its default, its range or validator, and the comment written
 * into the file. Each pop closes the section, and build freezes the result. Only that call order
 * decides a key's path and its place in the file; where a field is declared above does not.
 */
package com.talnolix.config;

import com.talnolix.balance.BossStats;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-configurable values.
 */
public final class SoulConfig {
	/**
	 * Assigned by the last statement of the static block, after every define and pop, so it holds
	 * every key registered here. A value defined after the build call would not belong to it.
	 */
	public static final ForgeConfigSpec SPEC;

	/* --- First Nightmare entry --- */
	public static final ForgeConfigSpec.ConfigValue<String> FIRST_NIGHTMARE_ENTRY;
	/** Blocks from the world spawn that the Nightmare Gateway is built at. */
	public static final ForgeConfigSpec.IntValue GATEWAY_DISTANCE;
	/** Whether Aspirants see a waypoint to the Nightmare Gateway. */
	public static final ForgeConfigSpec.BooleanValue GATEWAY_WAYPOINT;
	/** Whether everyone sees a waypoint to the Blight's sealed chamber (with Riftbound). */
	public static final ForgeConfigSpec.BooleanValue BLIGHT_WAYPOINT;
	/** Players who always have a given Aspect, as "uuid=aspect" entries. */
	public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FIXED_ASPECTS;
	/** 1.1.10: whether fixed-Aspect players also choose a swap-in second primary Aspect. */
	public static final ForgeConfigSpec.BooleanValue SECOND_ASPECT;
	/** Whether Secret Aspects may be a player's second Aspect. */
	public static final ForgeConfigSpec.BooleanValue SECOND_ASPECT_SECRETS;
	/** Seconds between second-Aspect swaps. */
	public static final ForgeConfigSpec.IntValue SECOND_ASPECT_SWAP_SECONDS;
	/** 1.1.6: the chance (0–100) that a rolled Aspect is of each rank, Dormant first. */
	public static final ForgeConfigSpec.ConfigValue<List<? extends Double>> ASPECT_RANK_CHANCES;
	/** 1.1.6: the reputation with a clan a Commoner must reach before joining it. */
	public static final ForgeConfigSpec.IntValue CLAN_RECRUIT_REPUTATION;
	/** 1.1.6: how many real days before a member who has left a clan may join a clan again. */
	public static final ForgeConfigSpec.IntValue CLAN_LEAVE_COOLDOWN_DAYS;
	/** 1.1.6: how many times a member may join a clan again after leaving one (beyond the first). */
	public static final ForgeConfigSpec.IntValue CLAN_MAX_REJOINS;

	/* --- Transformations --- */
	public static final ForgeConfigSpec.BooleanValue TRANSFORMATIONS;
	/**
	 * Read from transformation.startCost, not from anything near the First Nightmare fields it is
	 * declared beside. The same holds for the drain and rest values below it: they are all defined
	 * late in the static block, inside the transformation section.
	 */
	public static final ForgeConfigSpec.DoubleValue TRANSFORM_START_COST;
	public static final ForgeConfigSpec.DoubleValue TRANSFORM_DRAIN;
	public static final ForgeConfigSpec.IntValue TRANSFORM_REST_SECONDS;

	/* --- Dream Walking --- */
	/** Whether Saints (Transcendent) and above may enter and leave the Dream Realm from anywhere. */
	public static final ForgeConfigSpec.BooleanValue DREAM_WALK;
	/** With Riftbound: a soul whose Aspect is linked to one of its realms may Dream Walk into it. */
	public static final ForgeConfigSpec.BooleanValue RIFT_LINKED_ENTRY;

	/* --- Nightmare Gateway --- */
	public static final ForgeConfigSpec.BooleanValue GATEWAY_PROTECTED;
	/**
	 * Both gateway timers live under server.*, alongside the entry mode, and accept 0 to 1440
	 * minutes. That upper bound is one real day.
	 */
	public static final ForgeConfigSpec.IntValue GATEWAY_RETRY_MINUTES;
	public static final ForgeConfigSpec.IntValue GATEWAY_REMINDER_MINUTES;
	/** Give the Nightmare and the Dream Realm their own world border. */
	public static final ForgeConfigSpec.BooleanValue OWN_WORLD_BORDER;

	/* --- Guide book --- */
	public static final ForgeConfigSpec.BooleanValue GIVE_GUIDE;

	/* --- Starter backpack --- */
	public static final ForgeConfigSpec.BooleanValue STARTER_BACKPACK;
	/**
	 * Defined inside the server section, so its full path is server.starterBackpackItem. The
	 * guards section that follows it is a separate top-level section.
	 */
	public static final ForgeConfigSpec.ConfigValue<String> STARTER_BACKPACK_ITEM;
	public static final ForgeConfigSpec.ConfigValue<List<? extends String>> STARTER_UPGRADES;

	/* --- Guards --- */
	public static final ForgeConfigSpec.BooleanValue GUARDS;
	/**
	 * Defined in the guards section under the shorter key spawnAwakened, so the field name and the
	 * file key differ. Its range is 0 to 12, while the Transcendent count beside it is capped at
	 * 6.
	 */
	public static final ForgeConfigSpec.IntValue SPAWN_AWAKENED;
	public static final ForgeConfigSpec.IntValue SPAWN_TRANSCENDENT;
	/** Villages get guards too. */
	public static final ForgeConfigSpec.BooleanValue VILLAGE_GUARDS;
	/**
	 * Path guards.dreamRealm. Its file comment excludes one courtyard by name, but that exclusion
	 * is not expressed anywhere in this spec.
	 */
	public static final ForgeConfigSpec.BooleanValue DREAM_GUARDS;
	public static final ForgeConfigSpec.IntValue VILLAGE_AWAKENED;
	/**
	 * A probability from 0.0 to 1.0, not a count. Unlike the integer guard counts around it, it is
	 * rolled once per village.
	 */
	public static final ForgeConfigSpec.DoubleValue VILLAGE_TRANSCENDENT_CHANCE;
	public static final ForgeConfigSpec.IntValue GUARD_RESPAWN_MINUTES;
	/** 2.2.5: Ascended guards on every post (spawn, villages, gates, Dream Realm). */
	public static final ForgeConfigSpec.IntValue POST_ASCENDED;
	/** 2.2.5: Supreme guards on every post. */
	public static final ForgeConfigSpec.IntValue POST_SUPREME;
	/** 2.2.5: Sacred guards on every post. */
	public static final ForgeConfigSpec.IntValue POST_SACRED;

	/* --- Nightmare Spell (infection) --- */
	public static final ForgeConfigSpec.BooleanValue ALLOW_ACCEPT;
	/**
	 * The two infection routes are separate booleans, so both can be off at once. Nothing in this
	 * spec forbids that combination.
	 */
	public static final ForgeConfigSpec.BooleanValue ALLOW_CHANCE;
	public static final ForgeConfigSpec.DoubleValue BASE_CHANCE;
	public static final ForgeConfigSpec.DoubleValue CHANCE_PER_NIGHT;
	/**
	 * The lower bound is 1, so a guaranteed day of 0 cannot be stored. The upper bound is 10000
	 * world days.
	 */
	public static final ForgeConfigSpec.IntValue GUARANTEED_DAY;

	/* --- Soul core capacity --- */
	public static final ForgeConfigSpec.IntValue SLEEPER_CAPACITY;
	/**
	 * All three capacities are bounded below by 1 and above by Integer.MAX_VALUE. A capacity of 0
	 * therefore never reaches callers.
	 */
	public static final ForgeConfigSpec.IntValue AWAKENED_CAPACITY;
	public static final ForgeConfigSpec.IntValue ASCENDED_CAPACITY;

	/* --- Kill essence (generation) --- */
	public static final ForgeConfigSpec.BooleanValue KILL_ESSENCE;
	/** Essence multiplier per core rank, Sleeper..Divine (the last entry repeats beyond it). */
	public static final ForgeConfigSpec.ConfigValue<List<? extends Double>> KILL_RANK_MULTIPLIERS;
	/**
	 * A share from 0.0 to 1.0. This spec does not say whether it multiplies with the per-rank
	 * share or replaces it.
	 */
	public static final ForgeConfigSpec.DoubleValue KILL_SPAWNER_MULTIPLIER;
	public static final ForgeConfigSpec.BooleanValue KILL_ESSENCE_MESSAGE;

	/* --- Ore Veins compatibility (soft dependency) --- */
	/** Ore Veins worldgen (only does anything when that mod is installed). */
	public static final ForgeConfigSpec.BooleanValue OREVEINS_SOUL_VEINS;
	/**
	 * The two Y bounds are separate keys, each with the range -64 to 320. Nothing here ties the
	 * minimum to sit below the maximum.
	 */
	public static final ForgeConfigSpec.IntValue OREVEINS_SOUL_MIN_Y;
	public static final ForgeConfigSpec.IntValue OREVEINS_SOUL_MAX_Y;
	/** Like Ore Veins' veininess threshold: higher = rarer, smaller crystal veins. */
	public static final ForgeConfigSpec.DoubleValue OREVEINS_SOUL_RARITY;
	/** Awakened crystal veins among the Forgotten Shore's cliffs. */
	public static final ForgeConfigSpec.BooleanValue OREVEINS_SHORE_VEINS;
	/** Soul fragments for mining a vein's rich block (0 = off). */
	public static final ForgeConfigSpec.IntValue OREVEINS_MINING_FRAGMENTS;

	/* --- Soul shard values --- */
	public static final ForgeConfigSpec.IntValue DORMANT_SHARD_FRAGMENTS;
	/**
	 * Shard fragment amounts all share the range 0 to 100000. The defaults climb 10, 40, 150, 500,
	 * and the Great shard gives 1500.
	 */
	public static final ForgeConfigSpec.IntValue AWAKENED_SHARD_FRAGMENTS;
	public static final ForgeConfigSpec.IntValue FALLEN_SHARD_FRAGMENTS;
	public static final ForgeConfigSpec.IntValue CORRUPTED_SHARD_FRAGMENTS;
	/** 2.1.0-beta.7: a Great Soul Shard's fragments. */
	public static final ForgeConfigSpec.IntValue GREAT_SHARD_FRAGMENTS;
	/** A Commoner's bonus multiplier on soul shards received. */
	public static final ForgeConfigSpec.DoubleValue COMMONER_FRAGMENT_BONUS;
	/** The bonus (0.1 = +10%) to essence regeneration from the whole Shardforged set. */
	public static final ForgeConfigSpec.DoubleValue SHARDFORGED_SET_REGEN;
	/** Build the spawn village around a new world's spawn. */
	public static final ForgeConfigSpec.BooleanValue SPAWN_VILLAGE;

	/** Cooldown (s) between unmaking one Memory and the next. */
	public static final ForgeConfigSpec.IntValue UNMAKE_COOLDOWN_SECONDS;
	/** Essence charged per tier when unmaking a Memory. */
	public static final ForgeConfigSpec.IntValue UNMAKE_ESSENCE_PER_TIER;

	/* --- First Nightmare difficulty --- */
	/** Multipliers on the First Nightmare's creatures' health and damage. */
	public static final ForgeConfigSpec.DoubleValue NIGHTMARE_MOB_HEALTH;
	/**
	 * The four First Nightmare multipliers all share the range 0.1 to 5.0. A creature can
	 * therefore be weakened to a tenth, or made five times stronger, but never zeroed.
	 */
	public static final ForgeConfigSpec.DoubleValue NIGHTMARE_MOB_DAMAGE;
	public static final ForgeConfigSpec.DoubleValue NIGHTMARE_BOSS_HEALTH;
	public static final ForgeConfigSpec.DoubleValue NIGHTMARE_BOSS_DAMAGE;

	/* --- Nightmare night creatures --- */
	public static final ForgeConfigSpec.BooleanValue NIGHT_SPAWNS;
	/**
	 * Path creatures.nightCap. A cap of 0 is allowed by the range, and the spawn interval beside
	 * it has a floor of 1 second.
	 */
	public static final ForgeConfigSpec.IntValue NIGHT_SPAWN_CAP;
	public static final ForgeConfigSpec.IntValue NIGHT_SPAWN_SECONDS;
	/** Daytime hunters alongside the night creatures. */
	public static final ForgeConfigSpec.BooleanValue DAY_SPAWNS;
	/**
	 * Path creatures.dayCap. It is independent of the night cap, with the same 0 to 30 range.
	 */
	public static final ForgeConfigSpec.IntValue DAY_SPAWN_CAP;
	/** How many kinds are on the daytime roster at once. */
	public static final ForgeConfigSpec.IntValue DAY_ROSTER_SIZE;
	/** How many in-game days pass before the daytime roster rotates. */
	public static final ForgeConfigSpec.IntValue DAY_ROTATION_DAYS;
	/** 4.0.0-beta.6: how often Nightmare Creatures spawn, as a share of the old rate. */
	public static final ForgeConfigSpec.DoubleValue SPAWN_RATE;
	/** 4.0.0-beta.6: keep Nightmare Creatures and bosses out of the spawn village. */
	public static final ForgeConfigSpec.BooleanValue KEEP_OUT_OF_SPAWN;

	/** Chance a night creature is Awakened on day 0, and how it grows. */
	public static final ForgeConfigSpec.DoubleValue AWAKENED_BASE_CHANCE;
	/**
	 * The per-day increment and the cap beside it share the 0.0 to 1.0 range with the base chance.
	 * A cap below the base chance is storable.
	 */
	public static final ForgeConfigSpec.DoubleValue AWAKENED_CHANCE_PER_DAY;
	public static final ForgeConfigSpec.DoubleValue AWAKENED_MAX_CHANCE;
	/** Chance a night creature is Fallen, rolled near an Awakened player. */
	public static final ForgeConfigSpec.DoubleValue FALLEN_CHANCE;

	/* --- Memory accretion --- */
	public static final ForgeConfigSpec.IntValue ACCRETION_LEVEL_BASE;
	/**
	 * A multiplier from 0.0 to 100.0. At 0, kills add no accretion.
	 */
	public static final ForgeConfigSpec.DoubleValue ACCRETION_KILL_MULTIPLIER;
	public static final ForgeConfigSpec.IntValue ACCRETION_DORMANT_SHARD;
	public static final ForgeConfigSpec.IntValue ACCRETION_AWAKENED_SHARD;
	public static final ForgeConfigSpec.IntValue ACCRETION_FALLEN_SHARD;
	public static final ForgeConfigSpec.IntValue ACCRETION_CORRUPTED_SHARD;
	/**
	 * The three lower reforge costs are capped at 64. The Sacred, Divine and Godslayer costs below
	 * allow up to 1000.
	 */
	public static final ForgeConfigSpec.IntValue REFORGE_COST_AWAKENED;
	public static final ForgeConfigSpec.IntValue REFORGE_COST_ASCENDED;
	public static final ForgeConfigSpec.IntValue REFORGE_COST_TRANSCENDENT;
	/** 2.1.0-beta.7: Great Soul Shards to reforge into Sacred. */
	public static final ForgeConfigSpec.IntValue REFORGE_COST_SACRED;
	/** 3.0.0-beta.1: Divine Soul Shards to reforge into Divine. */
	public static final ForgeConfigSpec.IntValue REFORGE_COST_DIVINE;
	/** 4.0.8: Divine Soul Shards to reforge to Godslayer (Divine Memory → Godslayer form). */
	public static final ForgeConfigSpec.IntValue REFORGE_COST_GODSLAYER;
	/** 1.1.6: Corrupted Soul Shards to reforge into Supreme. */
	public static final ForgeConfigSpec.IntValue REFORGE_COST_SUPREME;
	/**
	 * Path memories.reforgeNeedsRank. It is a plain boolean, so the rank pairs named in its file
	 * comment are not encoded in the spec.
	 */
	public static final ForgeConfigSpec.BooleanValue REFORGE_NEEDS_RANK;

	/* --- Echoes (feeding and imprinting) --- */
	public static final ForgeConfigSpec.IntValue ECHO_FEED_MEMORY;
	/**
	 * Feeding values are defined in the echoes section under feedMemoryGrowth, feedEchoGrowth,
	 * aspectForms and imprintShards.
	 */
	public static final ForgeConfigSpec.IntValue ECHO_FEED_ECHO;
	public static final ForgeConfigSpec.BooleanValue ECHO_FORMS;
	public static final ForgeConfigSpec.IntValue ECHO_IMPRINT_SHARDS;

	/* --- Multiplayer --- */
	public static final ForgeConfigSpec.DoubleValue PARTY_HEALTH_PER_PLAYER;
	/**
	 * Party size has a floor of 2, so a party of one cannot be configured. The share range beside
	 * it runs from 8 to 512 blocks.
	 */
	public static final ForgeConfigSpec.IntValue PARTY_SIZE;
	public static final ForgeConfigSpec.IntValue PARTY_SHARE_RANGE;

	/* --- World boss: the Eclipse Tyrant --- */
	public static final ForgeConfigSpec.BooleanValue WORLD_BOSS;
	/**
	 * Both world boss fields live in the worldBoss section under intervalDays and health. Health
	 * is capped at 1024 there, below the separate bossHealthCap.
	 */
	public static final ForgeConfigSpec.IntValue WORLD_BOSS_DAYS;
	public static final ForgeConfigSpec.IntValue WORLD_BOSS_HEALTH;
	/** 2.0.0: whether the Lantern Host stalks players. */
	public static final ForgeConfigSpec.BooleanValue LANTERN_HOST_ENABLED;

	/* --- The Gathering (3.8). --- */
	public static final ForgeConfigSpec.BooleanValue GATHERING_ENABLED;
	/**
	 * Every Gathering field from here to LADDER_ANNOUNCE is defined in the gathering section, in
	 * this same order.
	 */
	public static final ForgeConfigSpec.DoubleValue WHITE_GATE_CHANCE;
	public static final ForgeConfigSpec.IntValue WHITE_GATE_SPILL_SECONDS;
	public static final ForgeConfigSpec.IntValue WHITE_GATE_MAX_UNNAMED;
	public static final ForgeConfigSpec.IntValue EFFORT_GOAL;
	public static final ForgeConfigSpec.IntValue EFFORT_GATE;
	public static final ForgeConfigSpec.IntValue EFFORT_UNNAMED;
	public static final ForgeConfigSpec.IntValue EFFORT_DEFENCE;
	/**
	 * Path gathering.truce. It is one switch covering both White Gates and Last Defences.
	 */
	public static final ForgeConfigSpec.BooleanValue TRUCE;
	public static final ForgeConfigSpec.BooleanValue DEFENCE_AUTO;
	public static final ForgeConfigSpec.IntValue DEFENCE_EVERY_DAYS;
	public static final ForgeConfigSpec.IntValue DEFENCE_KILLS_PER_PLAYER;
	public static final ForgeConfigSpec.BooleanValue LADDER_ANNOUNCE;

	/* --- The Seventh Nightmare (4.0). --- */
	public static final ForgeConfigSpec.BooleanValue SEVENTH_ENABLED;
	/**
	 * Every Seventh Nightmare field here is defined under seventh. The rebirth, homes,
	 * spawn-command and Ashfall keys are also defined in that section, even though some are
	 * declared further down.
	 */
	public static final ForgeConfigSpec.BooleanValue SEVENTH_NEEDS_LANTERNS;
	public static final ForgeConfigSpec.IntValue SEVENTH_MAX_GROUP;
	public static final ForgeConfigSpec.IntValue SEVENTH_RESET_HOURS;
	public static final ForgeConfigSpec.IntValue SEVENTH_KEYHOLE_SECONDS;
	public static final ForgeConfigSpec.DoubleValue SEVENTH_FULLNESS_RATE;
	public static final ForgeConfigSpec.DoubleValue SEVENTH_LANTERN_PUSH;
	public static final ForgeConfigSpec.DoubleValue SEVENTH_FORM_HEALTH;
	public static final ForgeConfigSpec.DoubleValue SEVENTH_CORE_HEALTH;
	public static final ForgeConfigSpec.DoubleValue SEVENTH_DAMAGE;
	public static final ForgeConfigSpec.DoubleValue SEVENTH_PER_FIGHTER;
	public static final ForgeConfigSpec.IntValue SEVENTH_RING_LINKS;
	public static final ForgeConfigSpec.DoubleValue SEVENTH_PULL;
	/**
	 * Path seventh.rebirth. The field is REBIRTH_ENABLED, but the key has no "Enabled" suffix.
	 */
	public static final ForgeConfigSpec.BooleanValue REBIRTH_ENABLED;
	/** 4.1.1: the homes commands: /sethome and /home (one home per dimension). */
	public static final ForgeConfigSpec.BooleanValue HOMES;
	/** 4.1.1: /spawn takes a player back to the world spawn. */
	public static final ForgeConfigSpec.BooleanValue SPAWN_COMMAND;
	/** 4.1.1: the cooldown between /home (or /spawn) uses, in seconds. */
	public static final ForgeConfigSpec.IntValue HOME_COOLDOWN;
	/** 4.1.0: the reborn souls' marks (star by the name, rebirth line, trail and crown). */
	public static final ForgeConfigSpec.BooleanValue REBIRTH_MARKS;
	/** 4.1.0: the rebirth hall of fame on signs in the spawn village. */
	public static final ForgeConfigSpec.BooleanValue REBIRTH_BOARD;
	/** 4.1.0: per-rebirth scaling of the endgame fights' health and damage. */
	public static final ForgeConfigSpec.DoubleValue REBIRTH_SCALE_HEALTH;
	/**
	 * Like its health partner, it ranges from 0.0 to 10.0 and is defined under seventh as
	 * rebirthScaleDamage.
	 */
	public static final ForgeConfigSpec.DoubleValue REBIRTH_SCALE_DAMAGE;
	/** 4.2.0: Book Two: the Witness's gate opens for reborn souls. */
	public static final ForgeConfigSpec.BooleanValue BOOK_TWO;
	/** 4.2.0: the Ashfall Shore's day/night cycle durations, in ticks. */
	public static final ForgeConfigSpec.IntValue ASHFALL_DAY_TICKS;
	/**
	 * Ticks run at 20 a second, so the default 2400 is two real minutes. The range 200 to 24000
	 * spans ten seconds to twenty minutes.
	 */
	public static final ForgeConfigSpec.IntValue ASHFALL_NIGHT_TICKS;
	/**
	 * How much health the mod's bosses may have; the game's own 1024-health limit is
	 * lifted at start-up.
	 */
	public static final ForgeConfigSpec.IntValue BOSS_HEALTH_CAP;
	/** 2.9: one night in seven is a Long Night. */
	public static final ForgeConfigSpec.BooleanValue LONG_NIGHT;
	/** Extra world boss health per additional player near it when it lands. */
	public static final ForgeConfigSpec.DoubleValue WORLD_BOSS_PARTY_HEALTH;
	/** 4.2.0-beta.5: the Cell bosses' base health with one player near; each other player adds
	 *  sovereignPartyHealth of it, as for the sovereign. */
	public static final ForgeConfigSpec.IntValue HYDRA_HEALTH;
	/**
	 * Each Cell boss health is its own key under gCells, ranging from 50 to 2048. That ceiling is
	 * above the 1024 used for the Sovereign's health key.
	 */
	public static final ForgeConfigSpec.IntValue RUINATOR_HEALTH;
	public static final ForgeConfigSpec.IntValue LEVIATHAN_HEALTH;
	/**
	 * Defined in the balance section as sixthNightmare, though declared among the boss health
	 * fields.
	 */
	public static final ForgeConfigSpec.BooleanValue SIXTH_ENABLED;
	/**
	 * The offer, warning and emperor switches are all under worldBoss, as offerAspect,
	 * warningSeconds and emperors.
	 */
	public static final ForgeConfigSpec.BooleanValue WORLD_BOSS_ASPECT_OFFER;
	public static final ForgeConfigSpec.IntValue WORLD_BOSS_WARNING;
	/**
	 * Path worldBoss.emperors. It is a boolean only; the turn order described in its file comment
	 * is not held here.
	 */
	public static final ForgeConfigSpec.BooleanValue WORLD_BOSS_EMPERORS;
	/** 2.0.0: how many in-game days the Lantern Host stalks before it strikes. */
	public static final ForgeConfigSpec.IntValue LANTERN_HOST_CYCLE_DAYS;
	/** 2.0.0: in-game days it rests (approaches no one) after a strike, before it stalks again. */
	public static final ForgeConfigSpec.IntValue LANTERN_HOST_REST_DAYS;
	/** 2.1.0-beta.3: the haunting bosses — one per Lost Aspect that isn't Lights Beyond. */
	public static final ForgeConfigSpec.BooleanValue HAUNTS_ENABLED;
	/**
	 * The config file's version: which changes of default this file has had. At 0, values
	 * still at an old default move to the new one, once.
	 */
	public static final ForgeConfigSpec.IntValue CONFIG_VERSION;
	/** The haunting bosses, by config key. */
	public static final String[] HAUNT_IDS = {"nightVisitor", "maskedWalker", "wellWraith",
			"gatemaw", "broodQueen", "listener", "mimic"};
	/**
	 * Each haunt array is indexed in step with HAUNT_IDS. It is sized from that array's length and
	 * filled by the loop in the worldBoss section, so adding a name to HAUNT_IDS adds a full set
	 * of five keys for it.
	 */
	public static final ForgeConfigSpec.BooleanValue[] HAUNT_ENABLED = new ForgeConfigSpec.BooleanValue[HAUNT_IDS.length];
	public static final ForgeConfigSpec.IntValue[] HAUNT_STALK_DAYS = new ForgeConfigSpec.IntValue[HAUNT_IDS.length];
	public static final ForgeConfigSpec.IntValue[] HAUNT_REST_DAYS = new ForgeConfigSpec.IntValue[HAUNT_IDS.length];
	/**
	 * Health is a double from 1.0 to 1024.0 for each haunt. Its key is the haunt name plus
	 * "Health", for example worldBoss.gatemawHealth.
	 */
	public static final ForgeConfigSpec.DoubleValue[] HAUNT_HEALTH = new ForgeConfigSpec.DoubleValue[HAUNT_IDS.length];
	public static final ForgeConfigSpec.DoubleValue[] HAUNT_DAMAGE = new ForgeConfigSpec.DoubleValue[HAUNT_IDS.length];
	/**
	 * Read by index in the haunt loop, so it must have at least as many entries as HAUNT_IDS. A
	 * shorter array would throw during class initialisation. The pairs are nightVisitor 4,
	 * maskedWalker 5, wellWraith 3, gatemaw 4, broodQueen 3, listener 5 and mimic 4.
	 */
	private static final double[] HAUNT_DEFAULT_DAMAGE = {4, 5, 3, 4, 3, 5, 4};

	/* --- Ichor (1.1.0-beta.23) --- */
	public static final ForgeConfigSpec.BooleanValue ICHOR;
	/**
	 * The three drop chances below are defined under ichor as chance, rankMultiplier and
	 * bossChance.
	 */
	public static final ForgeConfigSpec.DoubleValue ICHOR_CHANCE;
	public static final ForgeConfigSpec.DoubleValue ICHOR_RANK_MULTIPLIER;
	/**
	 * The boss chance is separate from the rank scaling: it is a flat 0.0 to 1.0 that the rank
	 * multiplier is not applied to in this spec.
	 */
	public static final ForgeConfigSpec.DoubleValue ICHOR_BOSS_CHANCE;
	/** 2.2.7: how much stronger every Soul Attribute gets per drink of Ichor after a soul has its heritage. */
	public static final ForgeConfigSpec.DoubleValue ICHOR_BOOST_PER_DRINK;
	/** 2.2.7: how many drinks count toward the Ichor boost. */
	public static final ForgeConfigSpec.IntValue ICHOR_MAX_BOOSTS;

	/* --- Soul Attribute slots (1.1.0-beta.22) --- */
	/** One more slot for each rank reached with the Spell, and one for each rebirth. */
	public static final ForgeConfigSpec.BooleanValue ATTRIBUTE_RANK_SLOTS;
	/**
	 * A Legacy slot for every soul: filled at infection from the usual pool, replaceable
	 * by an Ichor heritage.
	 */
	public static final ForgeConfigSpec.BooleanValue ATTRIBUTE_LEGACY_SLOT;

	/* --- PvP and duels --- */
	public static final ForgeConfigSpec.BooleanValue OPEN_WORLD_PVP;
	/**
	 * Duel and arena fields are all defined under pvp. The fairness switch between them is also
	 * there, as fairDuels.
	 */
	public static final ForgeConfigSpec.BooleanValue DUELS;
	public static final ForgeConfigSpec.IntValue DUEL_COOLDOWN;
	public static final ForgeConfigSpec.IntValue DUEL_RING;
	public static final ForgeConfigSpec.BooleanValue ARENA_ENABLED;
	public static final ForgeConfigSpec.IntValue ARENA_COUNTDOWN;
	public static final ForgeConfigSpec.IntValue ARENA_TIME_LIMIT;
	/**
	 * The range 0.1 to 2.0 allows duel damage above creature damage, up to double.
	 */
	public static final ForgeConfigSpec.DoubleValue DUEL_ABILITY_DAMAGE;
	/**
	 * Path pvp.protectedSpawnRadius. At 0 the radius is empty, and its file comment reads that as
	 * duels allowed anywhere.
	 */
	public static final ForgeConfigSpec.IntValue DUEL_PROTECTED_SPAWN;
	/** 4.0.1: the higher rank fights at the lower one's rank for the duel. */
	public static final ForgeConfigSpec.BooleanValue DUEL_FAIR;

	/* --- The Threadmender and the road to Sacred (2.1.0-beta.7) --- */
	public static final ForgeConfigSpec.IntValue THREADMENDER_REROLL;
	/**
	 * The four Threadmender costs live under threadmender. The two Sacred trial values are under a
	 * separate sacred section.
	 */
	public static final ForgeConfigSpec.IntValue THREADMENDER_CHOOSE;
	public static final ForgeConfigSpec.IntValue THREADMENDER_LEGACY;
	public static final ForgeConfigSpec.IntValue THREADMENDER_LEGACY_DAYS;
	public static final ForgeConfigSpec.IntValue SACRED_TRIAL_WAIT_MINUTES;
	/**
	 * The floor is 0.05, so trial bosses always keep at least five percent of their health.
	 */
	public static final ForgeConfigSpec.DoubleValue SACRED_TRIAL_BOSS_HEALTH;

	/* --- Memory trading and the economy --- */
	public static final ForgeConfigSpec.BooleanValue TRADING;
	/**
	 * The trading section holds only this cooldown and the enabled switch. The economy keys that
	 * follow sit in their own economy section.
	 */
	public static final ForgeConfigSpec.IntValue TRADE_COOLDOWN_MINUTES;
	/**
	 * A double multiplier from 0.0 to 100.0 on per-rank coin counts. The other coin amounts around
	 * it are plain integers.
	 */
	public static final ForgeConfigSpec.DoubleValue ECON_KILL_COINS;
	public static final ForgeConfigSpec.IntValue ECON_NIGHTMARE_COINS;
	public static final ForgeConfigSpec.IntValue ECON_WORLD_BOSS_COINS;
	public static final ForgeConfigSpec.IntValue ECON_REGION_BOSS_COINS;
	public static final ForgeConfigSpec.BooleanValue ECON_PAY;
	public static final ForgeConfigSpec.BooleanValue ECON_TRADE;
	/**
	 * The range is 2 to 256 blocks, so two players can never be required to stand at the same
	 * spot.
	 */
	public static final ForgeConfigSpec.IntValue ECON_TRADE_RANGE;

	/* --- Chest shops (3.1.0) --- */
	public static final ForgeConfigSpec.BooleanValue SHOPS_ENABLED;
	/**
	 * A cap of 0 is storable, and it stops any new shop without turning the feature off.
	 */
	public static final ForgeConfigSpec.IntValue SHOPS_MAX;
	/**
	 * An integer percent from 0 to 100, defined as shops.taxPercent.
	 */
	public static final ForgeConfigSpec.IntValue SHOPS_TAX;

	/* --- Enchantments and Echo healing (3.9.0) --- */
	public static final ForgeConfigSpec.IntValue ENCHANT_TAKE_XP;
	/**
	 * XP costs sit under enchants, and the Echo healing pair sits under echoRegen. These are two
	 * sections even though the fields are declared together.
	 */
	public static final ForgeConfigSpec.IntValue ENCHANT_PUT_XP;
	public static final ForgeConfigSpec.BooleanValue ENCHANT_PUT_ANY;
	public static final ForgeConfigSpec.DoubleValue ECHO_REGEN_PERCENT;
	/**
	 * The floor is 1 second, so heals cannot fire every tick through this key.
	 */
	public static final ForgeConfigSpec.IntValue ECHO_REGEN_SECONDS;

	/* --- The spawn village --- */
	public static final ForgeConfigSpec.BooleanValue VILLAGE_FIREPROOF;
	/**
	 * Declared here but defined in the villageLife section as upgradeOldVillage. The fireproof
	 * switch above it is under villageStone instead.
	 */
	public static final ForgeConfigSpec.BooleanValue VILLAGE_UPGRADE;
	public static final ForgeConfigSpec.BooleanValue VILLAGE_PATROLS;
	public static final ForgeConfigSpec.BooleanValue HARBOUR_NEEDS_WATER;
	/**
	 * Defined as villageLife.townsfolk, with a range of 0 to 30.
	 */
	public static final ForgeConfigSpec.IntValue VILLAGE_CIVILIANS;

	/* --- Player feedback (4.0.4) --- */
	public static final ForgeConfigSpec.BooleanValue MEMORIES_FOLLOW;
	/**
	 * Path feedback.waterInChests. Its file comment says a restart is needed for changes to take
	 * effect.
	 */
	public static final ForgeConfigSpec.BooleanValue LOOT_WATER;
	/** 4.0.6: real minutes a beaten region boss or Shore guardian rests before rising again for the same player. */
	public static final ForgeConfigSpec.IntValue BOSS_REST_MINUTES;

	/* --- Player bases (4.0.0-beta.6) --- */
	public static final ForgeConfigSpec.BooleanValue BASES_ENABLED;
	/**
	 * Base fields are defined under bases as minDistanceFromSpawn, radius, claimCoins and protect.
	 */
	public static final ForgeConfigSpec.IntValue BASE_MIN_DISTANCE;
	public static final ForgeConfigSpec.IntValue BASE_RADIUS;
	public static final ForgeConfigSpec.IntValue BASE_CLAIM_COINS;
	/**
	 * It is a boolean only; who counts as a member is not held in this spec.
	 */
	public static final ForgeConfigSpec.BooleanValue BASE_PROTECT;

	/* --- The Unknown (3.9.1) --- */
	public static final ForgeConfigSpec.BooleanValue MADNESS_ENABLED;
	/**
	 * Madness rate and drain are doubles under unknown. The drain is per real minute, and its key
	 * is madnessDrainPerMinute.
	 */
	public static final ForgeConfigSpec.DoubleValue MADNESS_RATE;
	public static final ForgeConfigSpec.DoubleValue MADNESS_DRAIN;
	public static final ForgeConfigSpec.BooleanValue UNKNOWN_HAUNT;
	/**
	 * An integer with a floor of 10, so whispers cannot be more frequent than a 1 in 10 chance per
	 * second.
	 */
	public static final ForgeConfigSpec.IntValue UNKNOWN_WHISPER_ODDS;
	public static final ForgeConfigSpec.BooleanValue FACING;
	public static final ForgeConfigSpec.BooleanValue SPELL_GLITCHES;

	/* --- Creature research (1.1.0-beta.21) --- */
	public static final ForgeConfigSpec.BooleanValue RESEARCH;
	/**
	 * The four research thresholds are independent keys under research. The first three range from
	 * 1 to 10000, and mastery allows up to 100000.
	 */
	public static final ForgeConfigSpec.IntValue RESEARCH_GLIMPSED;
	public static final ForgeConfigSpec.IntValue RESEARCH_STUDIED;
	public static final ForgeConfigSpec.IntValue RESEARCH_KNOWN;
	public static final ForgeConfigSpec.IntValue RESEARCH_MASTERED;
	public static final ForgeConfigSpec.DoubleValue RESEARCH_MASTERY_DAMAGE;
	/**
	 * Path research.shareWithParty. Its file comment points at party.shareRange, while the share
	 * range itself is defined as multiplayer.partyShareRange.
	 */
	public static final ForgeConfigSpec.BooleanValue RESEARCH_PARTY;

	/* --- Quests (1.1.0-beta.21) --- */
	public static final ForgeConfigSpec.BooleanValue QUESTS;
	/**
	 * Path quests.dailies, ranging from 0 to 9.
	 */
	public static final ForgeConfigSpec.IntValue QUEST_DAILIES;
	/**
	 * 4.0.4: daily quests last a real day (until the server's midnight) instead of an
	 * in-game one, so sleeping through the night no longer replaces them.
	 */
	public static final ForgeConfigSpec.BooleanValue DAILY_REAL_DAY;
	/** A player may have this many side quests at once. */
	public static final ForgeConfigSpec.IntValue QUEST_MAX_SIDE;
	/**
	 * Defined as quests.giverRange, in blocks from 2 to 64.
	 */
	public static final ForgeConfigSpec.IntValue QUEST_GIVER_RANGE;
	/**
	 * A multiplier from 0.0 to 100.0 on coin and mark rewards. At 0, quests pay nothing in either.
	 */
	public static final ForgeConfigSpec.DoubleValue QUEST_REWARD_SCALE;

	/* --- Server goals (1.1.0-beta.21) --- */
	public static final ForgeConfigSpec.BooleanValue GOALS;
	/** In-game days a goal lasts before it is failed. */
	public static final ForgeConfigSpec.IntValue GOAL_DAYS;
	/** In-game days between one goal ending and the next starting. */
	public static final ForgeConfigSpec.IntValue GOAL_GAP_DAYS;
	/** Every goal's target is multiplied by this. */
	public static final ForgeConfigSpec.DoubleValue GOAL_TARGET_SCALE;
	/** A goal's target grows by this much (as a share) for each player online past the first when it starts. */
	public static final ForgeConfigSpec.DoubleValue GOAL_PER_PLAYER;

	/* --- G-Cells --- */
	public static final ForgeConfigSpec.BooleanValue G_CELL_SPREAD;
	/**
	 * All G-Cell and Cell boss fields are defined under gCells. Incubation is registered first in
	 * that section, ahead of the spread switch.
	 */
	public static final ForgeConfigSpec.DoubleValue G_CELL_SPREAD_CHANCE;
	public static final ForgeConfigSpec.IntValue G_CELL_NEARBY_CAP;
	public static final ForgeConfigSpec.IntValue G_CELL_INCUBATION;
	/**
	 * The merge switch is separate from spread, so mutants can merge even with biting turned off.
	 */
	public static final ForgeConfigSpec.BooleanValue G_CELL_MERGE;
	public static final ForgeConfigSpec.IntValue G_CELL_MERGE_COUNT;
	public static final ForgeConfigSpec.IntValue G_CELL_MERGE_RADIUS;
	/**
	 * Range 50 to 1024, with the party share below multiplying this base.
	 */
	public static final ForgeConfigSpec.IntValue SOVEREIGN_HEALTH;
	public static final ForgeConfigSpec.DoubleValue SOVEREIGN_PARTY_HEALTH;

	/* --- Overworld Gates (2.3) --- */
	public static final ForgeConfigSpec.BooleanValue GATES_ENABLED;
	/**
	 * Gate fields are all defined under gates. Interval and open time are in different units:
	 * in-game days versus real minutes.
	 */
	public static final ForgeConfigSpec.IntValue GATE_INTERVAL_DAYS;
	public static final ForgeConfigSpec.IntValue GATE_MINUTES;
	public static final ForgeConfigSpec.IntValue GATE_MAX_OPEN;
	/**
	 * A multiple of an ordinary creature's health, from 1.0 to 50.0, and not an absolute value
	 * like the boss health keys.
	 */
	public static final ForgeConfigSpec.DoubleValue GATE_KEEPER_HEALTH;
	public static final ForgeConfigSpec.DoubleValue GATE_KEEPER_PARTY_HEALTH;
	public static final ForgeConfigSpec.IntValue GATE_COINS;
	public static final ForgeConfigSpec.BooleanValue GATE_SPILL;
	/**
	 * Spill base and per-rank step are integers. The base's 0 lower bound lets a Dormant Gate
	 * spill only its Keeper.
	 */
	public static final ForgeConfigSpec.IntValue GATE_SPILL_BASE;
	public static final ForgeConfigSpec.IntValue GATE_SPILL_PER_RANK;
	public static final ForgeConfigSpec.IntValue GATE_SPILL_MINUTES;
	public static final ForgeConfigSpec.BooleanValue GATE_BLOCK_DAMAGE;
	/**
	 * A share from 0.0 to 1.0 of Gates that open on their own. Per its file comment, Gates opened
	 * by command are not rolled against it.
	 */
	public static final ForgeConfigSpec.DoubleValue GATE_GREAT_CHANCE;

	/* --- Citadels and shrines (2.4) --- */
	public static final ForgeConfigSpec.BooleanValue CITADELS_ENABLED;
	/**
	 * Citadel fields are under citadels. SHRINES_ENABLED and GATEWAY_WHISPER below are under
	 * shrines.
	 */
	public static final ForgeConfigSpec.BooleanValue CITADEL_CLAN_OWNERS;
	public static final ForgeConfigSpec.BooleanValue CITADEL_GROUP_OWNERS;
	/**
	 * Range 1 to 7, so every clan or group can hold at least one.
	 */
	public static final ForgeConfigSpec.IntValue CITADEL_MAX_PER_OWNER;
	public static final ForgeConfigSpec.IntValue CITADEL_GARRISON_MINUTES;
	public static final ForgeConfigSpec.BooleanValue CITADEL_ASSAULTS;
	public static final ForgeConfigSpec.IntValue CITADEL_ASSAULT_DAYS;
	public static final ForgeConfigSpec.BooleanValue CITADEL_CLAN_SIEGES;
	public static final ForgeConfigSpec.BooleanValue SHRINES_ENABLED;
	/**
	 * Path shrines.gatewayWhisper, even though it concerns the Nightmare Gateway defined under
	 * server.
	 */
	public static final ForgeConfigSpec.BooleanValue GATEWAY_WHISPER;

	/* --- The Untethered and the Kingdom of Hope (2.5) --- */
	public static final ForgeConfigSpec.BooleanValue UNTETHERED_ENABLED;
	/**
	 * The untethered switches are under untethered. The kingdom pair is under a separate kingdom
	 * section.
	 */
	public static final ForgeConfigSpec.BooleanValue UNTETHERED_SERVANTS;
	public static final ForgeConfigSpec.BooleanValue KINGDOM_ENABLED;
	/**
	 * A visit's length is in in-game days, from 1 to 30.
	 */
	public static final ForgeConfigSpec.IntValue KINGDOM_VISIT_DAYS;

	/* --- The Southern Quadrant (2.6) --- */
	public static final ForgeConfigSpec.BooleanValue SOUTH_ENABLED;
	/**
	 * Southern Quadrant fields are all under south, and several key names differ from their
	 * fields: builtInCold, useToughAsNails, chainIntervalDays and coinsPerPerson.
	 */
	public static final ForgeConfigSpec.BooleanValue SOUTH_COLD;
	public static final ForgeConfigSpec.BooleanValue SOUTH_USE_TAN;
	public static final ForgeConfigSpec.BooleanValue SOUTH_BLIZZARDS;
	public static final ForgeConfigSpec.BooleanValue SOUTH_CHAINS;
	/**
	 * In-game days from 1 to 30. The chain's open time below is in real minutes, from 2 to 120.
	 */
	public static final ForgeConfigSpec.IntValue SOUTH_CHAIN_DAYS;
	public static final ForgeConfigSpec.IntValue SOUTH_CHAIN_GATES;
	public static final ForgeConfigSpec.IntValue SOUTH_CHAIN_MINUTES;
	public static final ForgeConfigSpec.IntValue SOUTH_OUTPOST_HITS;
	public static final ForgeConfigSpec.BooleanValue SOUTH_REGION_LOCKS;
	/**
	 * The three evacuation milestones are separate keys from 1 to 10000, with defaults of 20, 60
	 * and 120. Nothing here forces them to stay in rising order.
	 */
	public static final ForgeConfigSpec.IntValue SOUTH_EVAC_REGION_2;
	public static final ForgeConfigSpec.IntValue SOUTH_EVAC_REGION_3;
	public static final ForgeConfigSpec.IntValue SOUTH_EVAC_FINAL;
	public static final ForgeConfigSpec.IntValue SOUTH_EVAC_COINS;

	/* --- The Great Domains (2.7) --- */
	public static final ForgeConfigSpec.BooleanValue DOMAINS_ENABLED;
	/**
	 * Domain and war fields are all under domains.
	 */
	public static final ForgeConfigSpec.BooleanValue DOMAINS_PLAYER;
	public static final ForgeConfigSpec.IntValue DOMAINS_PLAYER_MAX;
	public static final ForgeConfigSpec.IntValue WAR_DAYS;
	/**
	 * Defaults to false, unlike most switches in this class.
	 */
	public static final ForgeConfigSpec.BooleanValue WAR_AUTO;

	/**
	 * The class only holds static handles, and the private constructor keeps it from being
	 * instantiated.
	 */
	private SoulConfig() {
	}

	static {
		// Every line below acts on this one builder. A comment call attaches to the next define or
		// push only, and push and pop move the current path, so the statement order here is the
		// file's layout. Moving a define across a push or pop changes its path. A value already
		// saved under the old path then no longer reaches it.
		ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

		// Defined before any push, so its path is the top-level configVersion, outside every
		// section. Its default and its lower bound are both 0.
		CONFIG_VERSION = b
				.comment("Which changes of default this file has had. Leave it alone: at 0, values still at an old default move to the new one, once.")
				.defineInRange("configVersion", 0, 0, 1000);
		// The comment given just before push labels the server section itself. Every key from here
		// to the pop after the starter upgrade list is read under "server.", for example
		// server.gatewayDistance.
		b.comment("Settings for running the mod on a server (they work the same in single player)").push("server");
		// The validator accepts exactly the three lowercase words. A different case such as
		// "Sleep", or a non-string, fails it. Equals is called on the literal, so a null value is
		// rejected rather than throwing.
		FIRST_NIGHTMARE_ENTRY = b
				.comment("How the infected enter the First Nightmare: \"gateway\" (the default): by stepping into the Nightmare",
						"Gateway, a shrine the mod builds by the world spawn; \"sleep\": by sleeping (the 1.0 way); \"both\"")
				.define("firstNightmareEntry", "gateway",
						o -> "gateway".equals(o) || "sleep".equals(o) || "both".equals(o));
		// A value outside 0 to 512 is not accepted as stored. At 0 the gateway's target distance
		// is the world spawn itself, and at the default it is 50 blocks out.
		GATEWAY_DISTANCE = b
				.comment("How far from the world spawn the Nightmare Gateway is built, in blocks. It looks for flat, dry ground there.",
						"Changing this moves it the next time the server starts (or use /ss gateway rebuild). Worlds still on the old",
						"default (8) are moved to 50 once, in 1.1.0-beta.28.")
				.defineInRange("gatewayDistance", 50, 0, 512);
		// A plain boolean with no validator beyond its type. Its file comment notes players can
		// also hide the waypoint on their own client.
		GATEWAY_WAYPOINT = b
				.comment("Aspirants see a waypoint to the Nightmare Gateway: a pale beam over it, its name and distance above it, and",
						"a line under the soul panel pointing the way. Each player can turn it off in their client settings.")
				.define("gatewayWaypoint", true);
		// Path server.blightWaypoint. It defaults to true, like the gateway waypoint beside it.
		BLIGHT_WAYPOINT = b
				.comment("With Shadow Slave: Riftbound, everyone sees a waypoint to the Blight's sealed chamber while the Blight spreads",
						"(players can also ask /ss blight)")
				.define("blightWaypoint", true);
		// The validator runs on each element and checks only that it is a String containing "=".
		// So "abc" fails, but "x=" and "=y" both pass. Splitting an entry and checking its two
		// halves are left to the code that reads the list.
		FIXED_ASPECTS = b
				.comment("Players who always have a given Aspect, as \"<player uuid>=<aspect id>\". Whatever the Spell rolls for them",
						"(or a Severed Thread, or a boss's offer) turns into this Aspect, and it's kept that way.")
				.defineList("fixedAspects", java.util.List.of(
						"00000000-0000-4000-8000-000000000001=shadowslave:twinbound"),
						o -> o instanceof String s && s.contains("="));
		// Path server.secondAspect. The secrets switch and the swap interval that follow only
		// describe this feature, and nothing in the spec links them to it.
		SECOND_ASPECT = b
				.comment("1.1.10: players in fixedAspects also choose a second primary Aspect of their own (once, from a list in",
						"chat) and swap between the two with the Swap Aspect key or /secondaspect swap. Only the one in use works.")
				.define("secondAspect", true);
		// Path server.secondAspectSecrets. It defaults to true, so secret Aspects appear on the
		// second-Aspect list unless turned off.
		SECOND_ASPECT_SECRETS = b
				.comment("Secret Aspects (the Jester, Anubis, the Werewolf...) are on the second-Aspect list too")
				.define("secondAspectSecrets", true);
		// Range 0 to 3600 seconds, so the longest wait between swaps is one hour.
		SECOND_ASPECT_SWAP_SECONDS = b
				.comment("Seconds between Aspect swaps")
				.defineInRange("secondAspectSwapSeconds", 30, 0, 3600);
		// Each element need only be a Number at or above 0. Nothing checks how many there are or
		// what they sum to. The defaults sum to exactly 100 (40+25+15+10+6+3+1), so each reads
		// directly as a percent: Supreme rolls 6 times in 100. Integer entries such as 40 also
		// pass the Number check.
		ASPECT_RANK_CHANCES = b
				.comment("1.1.6: the chance, in percent, that a rolled Aspect is of each rank, in order: Dormant, Awakened, Ascended,",
						"Transcendent, Supreme, Sacred, Divine. The rank is chosen first, then an Aspect of that rank by its weight",
						"(secret ones a quarter as likely). Commoners, and a soul with a rare-Aspect Attribute, are likelier to roll",
						"Ascended and above. A rank with no Aspect that can roll passes its chance to the others.")
				.defineList("aspectRankChances",
						java.util.List.of(40.0, 25.0, 15.0, 10.0, 6.0, 3.0, 1.0),
						o -> o instanceof Number n && n.doubleValue() >= 0);
		// Range 0 to 100000. The default 300 matches the Honored step named in its file comment,
		// and 0 would let a Commoner join with no reputation at all.
		CLAN_RECRUIT_REPUTATION = b
				.comment("1.1.6: the reputation a Commoner needs with a clan before its quartermaster offers them a place (/clan join).",
						"100 is Friendly, 300 Honored, 700 Exalted.")
				.defineInRange("clanRecruitReputation", 300, 0, 100_000);
		// Real days from 0 to 365, defined as server.clanLeaveCooldownDays.
		CLAN_LEAVE_COOLDOWN_DAYS = b
				.comment("1.1.6: real days a player who leaves a clan (/clan leave) must wait before another (or the same) clan takes them")
				.defineInRange("clanLeaveCooldownDays", 7, 0, 365);
		// Range 0 to 100. At the default 3, a player who leaves a clan can join again three times
		// after the first recruitment.
		CLAN_MAX_REJOINS = b
				.comment("1.1.6: how many times a player can join a clan again after leaving one (a Commoner's first recruitment doesn't count)")
				.defineInRange("clanMaxRejoins", 3, 0, 100);
		// Path server.gatewayProtected. It covers both player breaking and explosions in a single
		// switch.
		GATEWAY_PROTECTED = b
				.comment("Players outside Creative can't break the gateway's shrine, and explosions leave it alone. If it's ever",
						"missing, the mod builds it again.")
				.define("gatewayProtected", true);
		// Range 0 to 1440 minutes. At the default 5, a player who fails the First Nightmare waits
		// five minutes before the gateway takes them again.
		GATEWAY_RETRY_MINUTES = b
				.comment("Minutes after failing the First Nightmare before the gateway takes you again (0 = straight away)")
				.defineInRange("gatewayRetryMinutes", 5, 0, 1440);
		// Range 0 to 1440 minutes, so the longest gap between reminders is one real day.
		GATEWAY_REMINDER_MINUTES = b
				.comment("Minutes between the Spell's reminders to the infected of where the gateway is (0 = only when they log in)")
				.defineInRange("gatewayReminderMinutes", 10, 0, 1440);
		// Path server.ownWorldBorder, defaulting to true.
		OWN_WORLD_BORDER = b
				.comment("The Nightmare and the Dream Realm keep their own world border (as big as the game allows) instead of copying the",
						"Overworld's. Nightmares are built far out in their own dimension, so an Overworld border (from /worldborder or a",
						"pre-generation tool) would otherwise kill players the moment they enter. Leave this on unless you know you need it off.")
				.define("ownWorldBorder", true);
		// The key is giveGuideBook, while the field is GIVE_GUIDE.
		GIVE_GUIDE = b
				.comment("Every player gets the Sleeper's Guide (the mod's guide book) the first time they join")
				.define("giveGuideBook", true);
		// Path server.starterBackpack. Its file comment says the handout happens once per player.
		STARTER_BACKPACK = b
				.comment("With Sophisticated Backpacks installed, every player gets a backpack and one random backpack upgrade, once",
						"(on their first join, or their next join for players who were already here). Kept through the First Nightmare:",
						"it waits with the rest of their things until they wake.")
				.define("starterBackpack", true);
		// Uses define with only the string default, so any text passes the spec, including an id
		// that names no item. Whether such an id is usable is left to the code that reads it.
		STARTER_BACKPACK_ITEM = b
				.comment("The backpack handed out (any item id; the plain leather backpack by default)")
				.define("starterBackpackItem", "sophisticatedbackpacks:backpack");
		// Each element must be a String that ResourceLocation.m_135830_ accepts. An element that
		// is not a String fails before that call. An empty list passes, because the validator sees
		// no element to reject. The default holds fourteen ids.
		STARTER_UPGRADES = b
				.comment("The upgrades one is picked from at random. Ids that don't exist in the installed version are skipped;",
						"an empty list picks from every Sophisticated Backpacks upgrade.")
				.defineList("starterUpgrades", java.util.List.of(
						"sophisticatedbackpacks:pickup_upgrade",
						"sophisticatedbackpacks:magnet_upgrade",
						"sophisticatedbackpacks:feeding_upgrade",
						"sophisticatedbackpacks:compacting_upgrade",
						"sophisticatedbackpacks:void_upgrade",
						"sophisticatedbackpacks:restock_upgrade",
						"sophisticatedbackpacks:deposit_upgrade",
						"sophisticatedbackpacks:refill_upgrade",
						"sophisticatedbackpacks:smelting_upgrade",
						"sophisticatedbackpacks:crafting_upgrade",
						"sophisticatedbackpacks:stonecutter_upgrade",
						"sophisticatedbackpacks:tool_swapper_upgrade",
						"sophisticatedbackpacks:stack_upgrade_tier_1",
						"sophisticatedbackpacks:jukebox_upgrade"),
						o -> o instanceof String s && ResourceLocation.m_135830_(s));
		// Closes server. Every section pushed from here on is a top-level sibling of it. Each push
		// below has its own pop, and a missing pop would nest every later section one level
		// deeper.
		b.pop();

		// A comment given just before push documents the guards section. The three strings become
		// separate lines in the file.
		b.comment("Guards: soldiers from Awakened to Sacred, each with an Aspect, who keep watch at the world spawn, in villages and at the Dream Realm's courtyards. They fight",
				"monsters and Nightmare Creatures near their post (never creepers), leave players alone unless attacked, and a",
				"fallen guard is replaced after a while.").push("guards");
		// The key "enabled" recurs across many sections, such as killEssence, trading, gates and
		// research. Each lives under its own section path, so the keys never collide.
		GUARDS = b.comment("Guards at all").define("enabled", true);
		// Range 0 to 12. At 0, the spawn post gets no Awakened guards.
		SPAWN_AWAKENED = b.comment("Awakened Guards at the world spawn").defineInRange("spawnAwakened", 2, 0, 12);
		// Range 0 to 6, half the Awakened ceiling.
		SPAWN_TRANSCENDENT = b.comment("Transcendent Guards at the world spawn").defineInRange("spawnTranscendent", 1, 0, 6);
		// Path guards.villages. The bell-and-villagers condition in its file comment is not part
		// of the spec.
		VILLAGE_GUARDS = b.comment("Villages get guards too (any bell with villagers about, once a player comes near)").define("villages", true);
		DREAM_GUARDS = b.comment("Guards at the Dream Realm's courtyards and waygates (Lantern Hold, Bastion, the Chained Isles' Landing; never the Forgotten Shore)").define("dreamRealm", true);
		VILLAGE_AWAKENED = b.comment("Awakened Guards per village").defineInRange("villageAwakened", 2, 0, 12);
		// A probability from 0.0 to 1.0, so the default 0.25 gives about one village in four a
		// Transcendent guard.
		VILLAGE_TRANSCENDENT_CHANCE = b.comment("Chance a village also has a Transcendent Guard").defineInRange("villageTranscendentChance", 0.25, 0.0, 1.0);
		// The floor is 1, so fallen guards are never replaced instantly. The ceiling is 1440
		// minutes, one real day.
		GUARD_RESPAWN_MINUTES = b.comment("Minutes before a post's fallen guards are replaced (4.0.4: all at once, while the post's land is loaded)").defineInRange("respawnMinutes", 2, 1, 1440);
		// The three per-post counts each range from 0 to 6 and default to 1. By the file comments,
		// a village post at the defaults gets two Awakened plus one each of Ascended, Supreme and
		// Sacred.
		POST_ASCENDED = b.comment("Ascended Guards at every post: the spawn, each village, each of the spawn village's gates and each Dream Realm post (2.2.5)").defineInRange("postAscended", 1, 0, 6);
		POST_SUPREME = b.comment("Supreme Guards at every post (2.2.5)").defineInRange("postSupreme", 1, 0, 6);
		POST_SACRED = b.comment("Sacred Guards at every post (2.2.5)").defineInRange("postSacred", 1, 0, 6);
		b.pop();

		// The five keys here are read under infection.*, for example infection.baseChance.
		b.comment("The Nightmare Spell: how players get infected").push("infection");
		ALLOW_ACCEPT = b.comment("Players may accept the Spell immediately on first join").define("allowAccept", true);
		ALLOW_CHANCE = b.comment("Players may leave infection to a nightly roll while sleeping").define("allowChance", true);
		// The start of a growing chance. With the default 0.05 per night added, a player who has
		// slept four nights uninfected rolls at 0.10 + 4 × 0.05 = 0.30 on the fifth night.
		BASE_CHANCE = b.comment("Chance of infection on the first night slept (0.10 = 10%)").defineInRange("baseChance", 0.10, 0.0, 1.0);
		CHANCE_PER_NIGHT = b.comment("Extra chance added for every night slept without infection").defineInRange("chancePerNight", 0.05, 0.0, 1.0);
		// Range 1 to 10000 world days, with a default of 20.
		GUARANTEED_DAY = b.comment("World day by which Chance players are always infected").defineInRange("guaranteedDay", 20, 1, 10000);
		b.pop();

		// The three capacities are read under core.*. The section comment is the only one two of
		// them get.
		b.comment("Soul core capacity (soul fragments needed to saturate the core) per rank").push("core");
		// No comment call comes before this define, so the key has no comment of its own in the
		// file.
		SLEEPER_CAPACITY = b.defineInRange("sleeperCapacity", 1000, 1, Integer.MAX_VALUE);
		AWAKENED_CAPACITY = b.defineInRange("awakenedCapacity", 3000, 1, Integer.MAX_VALUE);
		// The defaults triple at each step: 1000, 3000, 9000.
		ASCENDED_CAPACITY = b.comment("Also used for every rank above Ascended").defineInRange("ascendedCapacity", 9000, 1, Integer.MAX_VALUE);
		b.pop();

		// Its two comment strings become two lines above the killEssence section.
		b.comment("Kill essence: every creature you kill gives a set number of soul fragments toward your core.",
				"Values per creature are data (data/shadowslave/kill_essence/*.json).").push("killEssence");
		// Path killEssence.enabled, with no comment of its own.
		KILL_ESSENCE = b.define("enabled", true);
		// Each element must be a Number at or above 0, and the list's length is unchecked. At the
		// defaults, a kill worth 50 fragments gives a Sleeper 50 and a Transcendent 50 × 0.2 = 10.
		// Per the file comment, the last value also covers ranks past the end of the list.
		KILL_RANK_MULTIPLIERS = b
				.comment("Share of a kill's value each rank keeps, from Sleeper up: Sleeper, Awakened, Ascended, Transcendent,",
						"Supreme, Sacred, Divine (the last value is used for any rank past the end). Smaller at higher ranks.")
				.defineList("rankMultipliers", java.util.List.of(1.0, 0.6, 0.35, 0.2, 0.12, 0.08, 0.05), o -> o instanceof Number n && n.doubleValue() >= 0);
		// A share from 0.0 to 1.0. At the default 0.25, a 40-fragment kill from a spawner creature
		// counts as 10 before any rank share.
		KILL_SPAWNER_MULTIPLIER = b.comment("Share of the value given by creatures from mob spawners").defineInRange("spawnerMultiplier", 0.25, 0.0, 1.0);
		// Path killEssence.showMessage. It only controls the action-bar text, not the essence
		// itself.
		KILL_ESSENCE_MESSAGE = b.comment("Show \"+N soul fragments\" on the action bar after a kill").define("showMessage", true);
		b.pop();

		// Shard values are read under shards.*. The four plain ones have no comment of their own.
		b.comment("Soul fragments granted by each soul shard").push("shards");
		DORMANT_SHARD_FRAGMENTS = b.defineInRange("dormantShardFragments", 10, 0, 100000);
		AWAKENED_SHARD_FRAGMENTS = b.defineInRange("awakenedShardFragments", 40, 0, 100000);
		FALLEN_SHARD_FRAGMENTS = b.defineInRange("fallenShardFragments", 150, 0, 100000);
		CORRUPTED_SHARD_FRAGMENTS = b.defineInRange("corruptedShardFragments", 500, 0, 100000);
		GREAT_SHARD_FRAGMENTS = b.comment("Fragments in a Great Soul Shard (2.1.0-beta.7)").defineInRange("greatShardFragments", 1500, 0, 100000);
		// A range of 0.0 to 10.0. At the default 0.15, a 40-fragment Awakened shard gives a
		// Commoner 40 × 1.15 = 46.
		COMMONER_FRAGMENT_BONUS = b.comment("Commoner bonus multiplier on shard fragments (0.15 = +15%)").defineInRange("commonerFragmentBonus", 0.15, 0.0, 10.0);
		b.pop();

		// The forge section also holds spawnVillage, so that switch's path is forge.spawnVillage,
		// not a village section.
		b.comment("Crafted gear, and unmaking Memories").push("forge");
		// A range of 0.0 to 10.0, written as a share. 0.10 is +10%, and 1.0 would double the
		// regeneration.
		SHARDFORGED_SET_REGEN = b.comment("Extra essence regeneration from wearing the whole Shardforged set (0.1 = +10%)").defineInRange("shardforgedSetRegen", 0.10, 0.0, 10.0);
		// Path forge.spawnVillage. Its file comment limits it to new worlds.
		SPAWN_VILLAGE = b.comment("A new world builds the spawn village around the world spawn. Worlds that already have a spawn are never rebuilt except by /ss village rebuild").define("spawnVillage", true);
		// Range 0 to 86400 seconds, so the longest wait between unmakings is one day.
		UNMAKE_COOLDOWN_SECONDS = b.comment("Seconds between unmaking one Memory and the next").defineInRange("unmakeCooldownSeconds", 300, 0, 86400);
		// The cost is per tier. At the default 25, unmaking a tier-3 Memory costs 75 essence.
		UNMAKE_ESSENCE_PER_TIER = b.comment("Essence it costs to unmake a Memory, per tier").defineInRange("unmakeEssencePerTier", 25, 0, 100000);
		b.pop();

		// The four multipliers are read under nightmare.*, each limited to 0.1 to 5.0.
		b.comment("How hard the First Nightmare is. Multipliers on the creatures' health and damage inside it (1.0 = full strength)").push("nightmare");
		// At the default 0.7, a creature with 20 base health would have 14.
		NIGHTMARE_MOB_HEALTH = b.comment("Starving Hounds and Frozen Dead: health").defineInRange("mobHealth", 0.7, 0.1, 5.0);
		NIGHTMARE_MOB_DAMAGE = b.comment("Starving Hounds and Frozen Dead: damage").defineInRange("mobDamage", 0.65, 0.1, 5.0);
		// The key is beastHealth. A value saved under any other key name is not read for it.
		NIGHTMARE_BOSS_HEALTH = b.comment("The Horned Beast: health (1.1.0-beta.16 made it easier and renamed this from bossHealth, so it",
				"takes the new default)").defineInRange("beastHealth", 0.55, 0.1, 5.0);
		// Key beastDamage, with the same 0.1 to 5.0 range.
		NIGHTMARE_BOSS_DAMAGE = b.comment("The Horned Beast: damage (bite, charge and stomp; renamed from bossDamage)").defineInRange("beastDamage", 0.5, 0.1, 5.0);
		b.pop();

		// The night, day and chance keys are read under creatures.*.
		b.comment("Nightmare Creatures that hunt infected players in the Overworld at night (Phase 6)").push("creatures");
		NIGHT_SPAWNS = b.comment("Nightmare Creatures appear near infected players at night").define("nightSpawns", true);
		// Range 0 to 30. At 0, no night creatures are allowed near a player.
		NIGHT_SPAWN_CAP = b.comment("Most night creatures near one player at a time").defineInRange("nightCap", 4, 0, 30);
		// The floor is 1 second, so spawn attempts can never run every tick through this key.
		NIGHT_SPAWN_SECONDS = b.comment("Seconds between spawn attempts per player").defineInRange("spawnIntervalSeconds", 12, 1, 600);
		DAY_SPAWNS = b.comment("Some Nightmare Creatures also hunt infected players by day: a few kinds at a time (the day roster),",
				"chosen from the creatures with a day_spawn block, changing every few in-game days").define("daySpawns", true);
		// Range 0 to 30, independent of the night cap.
		DAY_SPAWN_CAP = b.comment("Most day creatures near one player at a time").defineInRange("dayCap", 3, 0, 30);
		// A share from 0.0 to 1.0 of the old rate. 1.0 keeps the old rate, and 0.0 is the bottom
		// of the range.
		SPAWN_RATE = b.comment("4.0.0-beta.6: how often Nightmare Creatures spawn, in the Overworld (night and day) and the Dream Realm's regions (fewer at once), as a share of the old rate. 1.0 is as before 4.0").defineInRange("spawnRate", 0.6, 0.0, 1.0);
		KEEP_OUT_OF_SPAWN = b.comment("4.0.0-beta.6: Nightmare Creatures and the mod's bosses never spawn inside the spawn village's walls, and any that walk in are put back outside").define("keepOutOfSpawn", true);
		// Range 1 to 10, so the day roster is never empty while day spawns are on.
		DAY_ROSTER_SIZE = b.comment("How many kinds of creature are on the day roster at once").defineInRange("dayRosterSize", 2, 1, 10);
		// In-game days from 1 to 100.
		DAY_ROTATION_DAYS = b.comment("In-game days before the day roster changes").defineInRange("dayRotationDays", 2, 1, 100);
		// Together with the next two keys, this gives base + per-day × days, capped. At the
		// defaults, day 10 gives 0.03 + 0.10 = 0.13. The 0.30 cap is reached on day 27, and an
		// Aspirant's halved cap of 0.15 on day 12.
		AWAKENED_BASE_CHANCE = b.comment("Chance a night creature is Awakened rather than Dormant, on day 0").defineInRange("awakenedBaseChance", 0.03, 0.0, 1.0);
		AWAKENED_CHANCE_PER_DAY = b.comment("Added to that chance for every world day that has passed").defineInRange("awakenedChancePerDay", 0.01, 0.0, 1.0);
		AWAKENED_MAX_CHANCE = b.comment("Cap on the Awakened chance (halved for players who are still Aspirants)").defineInRange("awakenedMaxChance", 0.30, 0.0, 1.0);
		// A probability from 0.0 to 1.0, rolled only near Awakened players according to its file
		// comment.
		FALLEN_CHANCE = b.comment("Chance a night creature is Fallen; only around Awakened players").defineInRange("fallenChance", 0.05, 0.0, 1.0);
		b.pop();

		// Accretion and reforge costs are read under memories.*.
		b.comment("How Memories grow: accretion (levels 1-5 in each tier) and reforging (into the next tier)").push("memories");
		// Per its formula, raising the base to 80 makes a Dormant Memory's steps 80, 160, 240,
		// 320. The floor of 1 keeps every step above zero.
		ACCRETION_LEVEL_BASE = b.comment("Accretion for each level is this x tier x level (50: 50, 100, 150, 200 to grow a Dormant Memory to level 5)")
				.defineInRange("levelCostBase", 50, 1, 10000);
		// Range 0.0 to 100.0. At 0, kills add no accretion to Memories in use.
		ACCRETION_KILL_MULTIPLIER = b.comment("Multiplier on the accretion Memories in use gain from kills").defineInRange("killMultiplier", 1.0, 0.0, 100.0);
		// The four shard accretion values each range from 0 to 10000. The defaults climb 10, 35,
		// 100, 250.
		ACCRETION_DORMANT_SHARD = b.comment("Accretion from feeding a Dormant Soul Shard").defineInRange("dormantShard", 10, 0, 10000);
		ACCRETION_AWAKENED_SHARD = b.comment("Accretion from feeding an Awakened Soul Shard").defineInRange("awakenedShard", 35, 0, 10000);
		ACCRETION_FALLEN_SHARD = b.comment("Accretion from feeding a Fallen Soul Shard").defineInRange("fallenShard", 100, 0, 10000);
		ACCRETION_CORRUPTED_SHARD = b.comment("Accretion from feeding a Corrupted Soul Shard").defineInRange("corruptedShard", 250, 0, 10000);

		// The lower three reforge costs are capped at 64. At 0, a reforge takes no shards.
		REFORGE_COST_AWAKENED = b.comment("Dormant Soul Shards to reforge a Memory into the Awakened tier").defineInRange("reforgeToAwakened", 10, 0, 64);
		REFORGE_COST_ASCENDED = b.comment("Awakened Soul Shards to reforge into the Ascended tier").defineInRange("reforgeToAscended", 5, 0, 64);
		REFORGE_COST_TRANSCENDENT = b.comment("Fallen Soul Shards to reforge into the Transcendent tier").defineInRange("reforgeToTranscendent", 3, 0, 64);
		// The Sacred, Divine and Godslayer costs allow up to 1000.
		REFORGE_COST_SACRED = b.comment("Great Soul Shards to reforge into the Sacred tier (2.1.0-beta.7)").defineInRange("reforgeToSacred", 3, 0, 1000);
		REFORGE_COST_DIVINE = b.comment("Divine Soul Shards to reforge into the Divine tier (3.0.0-beta.1)").defineInRange("reforgeToDivine", 3, 0, 1000);
		// Range 0 to 1000 Divine Soul Shards, with a default of 10, well above the Divine step's
		// 3.
		REFORGE_COST_GODSLAYER = b.comment("Divine Soul Shards to reforge a Divine Memory into the Godslayer tier; needs a Godslayer soul (4.0.8)").defineInRange("reforgeToGodslayer", 10, 0, 1000);
		REFORGE_COST_SUPREME = b.comment("Corrupted Soul Shards to reforge into the Supreme tier (1.1.6)").defineInRange("reforgeToSupreme", 3, 0, 64);
		// Path memories.reforgeNeedsRank, defaulting to true.
		REFORGE_NEEDS_RANK = b.comment("Reforging needs a strong enough soul (Sleeper for Awakened, Awakened for Ascended, Ascended for Transcendent)").define("reforgeNeedsRank", true);
		b.pop();

		// Feeding and imprint keys are read under echoes.*.
		b.comment("Echoes: feeding them Memories and other Echoes, and imprinting your Aspect on them (1.1.0-beta.18)").push("echoes");
		// Its three comment strings become three file lines. At 0, Memories fed to an Echo add no
		// growth.
		ECHO_FEED_MEMORY = b.comment("Growth an Echo gets from a Memory fed to it: this x the Memory's tier x its strength",
				"(x1, x1.5, x2.1, x2.8 by tier, +10% a level). 20: 20 for a new Dormant Memory, 60 Awakened, 126 Ascended, 224 Transcendent.",
				"An Echo needs 40 x (stage + 1) x level for each level.").defineInRange("feedMemoryGrowth", 20, 0, 10000);
		// Range 0 to 10000. At 0, only the carried half of growth remains.
		ECHO_FEED_ECHO = b.comment("Growth an Echo gets from another Echo fed to it: this x (its stage + 1) x (its level + 1), plus half the growth",
				"it had toward its next level. 20: 40 for a new Dormant Echo, 480 for a Corrupted one at level 5.").defineInRange("feedEchoGrowth", 20, 0, 10000);
		// Path echoes.aspectForms. The imprint cost below applies only while this is on.
		ECHO_FORMS = b.comment("Allow imprinting your Aspect on an Echo (the imprint button on its Soul Sea row), which gives it that Aspect's form").define("aspectForms", true);
		// Range 0 to 64 Dormant Soul Shards.
		ECHO_IMPRINT_SHARDS = b.comment("Dormant Soul Shards it takes to imprint your Aspect on an Echo (again after a new Aspect, too)").defineInRange("imprintShards", 6, 0, 64);
		b.pop();

		// The three keys here are read under multiplayer.*.
		b.comment("Shared fights (Gate Warden, shard guardians)").push("multiplayer");
		// At the default 0.5, a shared boss with 200 base health and four players gets 200 + 3 ×
		// 100 = 500.
		PARTY_HEALTH_PER_PLAYER = b.comment("Extra health for each additional player in a shared boss fight, as a share of its base health").defineInRange("bossHealthPerExtraPlayer", 0.5, 0.0, 3.0);
		// Range 2 to 16. A party always allows at least two players.
		PARTY_SIZE = b.comment("Most players in one party (/party)").defineInRange("partySize", 4, 2, 16);
		// Range 8 to 512 blocks.
		PARTY_SHARE_RANGE = b.comment("Party members this close (in blocks) share credit for guardians, the Gate Warden, world bosses and hunts").defineInRange("partyShareRange", 64, 8, 512);
		b.pop();

		// Duel and arena keys are read under pvp.*.
		b.comment("Players against players (1.1): duels are the only PvP").push("pvp");
		// Defaults to false, unlike most switches here.
		OPEN_WORLD_PVP = b.comment("Allow players to hurt each other outside duels. Off by default: duels are the only way players fight.").define("openWorldPvp", false);
		DUELS = b.comment("Allow /duel").define("duels", true);
		// Range 0 to 3600 seconds. At 0, a player can duel again at once.
		DUEL_COOLDOWN = b.comment("Seconds a player waits after a duel before another").defineInRange("cooldownSeconds", 60, 0, 3600);
		// Path pvp.fairDuels, defaulting to true.
		DUEL_FAIR = b.comment("4.0.1: every duel is fair: the higher rank fights at the lower one's rank and gets theirs back when it ends").define("fairDuels", true);
		// Range 6 to 48 blocks.
		DUEL_RING = b.comment("Radius of the duel ring in blocks").defineInRange("ringRadius", 12, 6, 48);
		// At the default 0.75, an ability that deals 20 to a creature deals 15 to a duel opponent.
		DUEL_ABILITY_DAMAGE = b.comment("Aspect ability damage against a duel opponent, as a share of its damage against creatures (Phase 6 balance;",
				"check /duel aspects for each Aspect's record against the others)").defineInRange("abilityDamage", 0.75, 0.1, 2.0);
		// Range 0 to 1024 blocks, with a default of 48.
		DUEL_PROTECTED_SPAWN = b.comment("No duels this close to world spawn (the clan village). 0 = allowed anywhere. The Shore's castle is always protected.").defineInRange("protectedSpawnRadius", 48, 0, 1024);
		// Path pvp.arenaEnabled. Its file comment lists the cases where a ring forms where the
		// duellists stand instead.
		ARENA_ENABLED = b.comment("Fight duels in the arena outside the village's east gate (2.1.0-beta.6), once it's built. Off, or not built yet, or from the Dream Realm:",
				"a ring forms where the duellists stand instead.").define("arenaEnabled", true);
		// Range 1 to 60 seconds, so the countdown never runs below one second.
		ARENA_COUNTDOWN = b.comment("Seconds of countdown in the arena").defineInRange("arenaCountdownSeconds", 5, 1, 60);
		// Range 30 to 3600 seconds, with a default of 300, five minutes.
		ARENA_TIME_LIMIT = b.comment("Seconds an arena fight lasts before it's called a draw").defineInRange("arenaTimeLimitSeconds", 300, 30, 3600);
		b.pop();

		// The four Threadmender keys are read under threadmender.*.
		b.comment("The Threadmender (2.1.0-beta.7): changes a soul's Attributes and Ichor heritage for a price").push("threadmender");
		// The cost scales with rank. At the default 4, an Awakened soul (rank 2) pays 8 Fallen
		// shards per reroll, and a Divine soul (rank 7) pays 28.
		THREADMENDER_REROLL = b.comment("Fallen Soul Shards to reroll one Attribute, times the soul's rank (Sleeper 1, Awakened 2, up to Divine 7)").defineInRange("rerollShardsPerRank", 4, 0, 1000);
		THREADMENDER_CHOOSE = b.comment("Corrupted Soul Shards to choose a specific Attribute").defineInRange("chooseCorruptedShards", 3, 0, 1000);
		THREADMENDER_LEGACY = b.comment("Great Soul Shards to change an Ichor heritage for another").defineInRange("legacyGreatShards", 1, 0, 1000);
		// In-game days from 0 to 1000. At 0, a soul can change its heritage again at once.
		THREADMENDER_LEGACY_DAYS = b.comment("In-game days before a soul can change its heritage again").defineInRange("legacyCooldownDays", 7, 0, 1000);
		b.pop();

		// The two trial keys are read under sacred.*.
		b.comment("The road to Sacred (2.1.0-beta.7)").push("sacred");
		SACRED_TRIAL_WAIT_MINUTES = b.comment("Minutes before a failed final trial can be tried again").defineInRange("trialRetryMinutes", 5, 0, 1440);
		// The floor is 0.05. At the default 0.5, a boss with 400 health enters the last wave at
		// 200.
		SACRED_TRIAL_BOSS_HEALTH = b.comment("Share of their health the three bosses have in the trial's last wave").defineInRange("trialBossHealth", 0.5, 0.05, 1.0);
		b.pop();

		// Two keys, read under trading.*.
		b.comment("Memory trading (1.1)").push("trading");
		TRADING = b.comment("Allow sealing Memories into Memory Writs (to give, sell or list at a quartermaster)").define("enabled", true);
		// The upper bound 7 × 24 × 60 is 10080 minutes, one week.
		TRADE_COOLDOWN_MINUTES = b.comment("Minutes before a Memory received from a writ can be sealed again (stops passing one Memory around)")
				.defineInRange("cooldownMinutes", 60, 0, 7 * 24 * 60);
		b.pop();

		// Coin and trade keys are read under economy.*.
		b.comment("The wallet and Fate Weave Coins (1.1.0-beta.20). Clan Marks and coins live in each player's wallet;",
				"traders take their prices from it.").push("economy");
		// Its file comment sets a coin count per creature rank, which this value multiplies. A
		// Fallen creature gives 4 at the default, 10 at 2.5, and nothing at 0.
		ECON_KILL_COINS = b.comment("Fate Weave Coins from killing a Nightmare Creature (yours, your Echo's or your ally's kill), by its rank:",
				"Dormant 1, Awakened 2, Fallen 4, Corrupted 8, Great 15, Cursed 30, Unholy 60, times this (0 = none)").defineInRange("killCoins", 1.0, 0.0, 100.0);
		// At the default 50, survivors of the Third Nightmare get 50 × (3 − 1) = 100 coins.
		ECON_NIGHTMARE_COINS = b.comment("Coins for each survivor of a Nightmare past the First: this x (its number - 1), so 50, 100, 150 by default")
				.defineInRange("nightmareCoins", 50, 0, 100000);
		// Range 0 to 100000 coins per credited player.
		ECON_WORLD_BOSS_COINS = b.comment("Coins for each player credited with a world boss").defineInRange("worldBossCoins", 100, 0, 100000);
		// Range 0 to 100000 coins, with a default of 30.
		ECON_REGION_BOSS_COINS = b.comment("Coins for each player credited with a Dream Realm region boss").defineInRange("regionBossCoins", 30, 0, 100000);
		// Path economy.pay, defaulting to true.
		ECON_PAY = b.comment("Allow /pay between players").define("pay", true);
		// Path economy.trade, separate from the pay switch.
		ECON_TRADE = b.comment("Allow /trade, the two-sided trade screen").define("trade", true);
		// Range 2 to 256 blocks, with a default of 16.
		ECON_TRADE_RANGE = b.comment("How close two players must be to trade (blocks)").defineInRange("tradeRange", 16, 2, 256);
		b.pop();

		// Its two comment strings become the shops section's file comment.
		b.comment("Player chest shops (3.1.0): /shop create turns a chest or barrel you placed into a shop that sells",
				"the item you hold for coins or marks from the buyer's wallet.").push("shops");
		// Turning this off stops new shops only, according to its file comment.
		SHOPS_ENABLED = b.comment("Allow players to make chest shops (existing shops keep selling either way)").define("enabled", true);
		// Range 0 to 1000 shops per player.
		SHOPS_MAX = b.comment("Most shops one player can own").defineInRange("maxPerPlayer", 20, 0, 1000);
		// An integer percent. At 10, a 200-coin sale pays the owner 180.
		SHOPS_TAX = b.comment("Percent of each sale the owner doesn't get (a coin sink; 0 = the owner gets it all)")
				.defineInRange("taxPercent", 0, 0, 100);
		b.pop();

		// The three keys are read under enchants.*.
		b.comment("Enchantments (3.9.0): /enchants takes enchantments off any item into the soul's store and puts them on Memories and the Yamato").push("enchants");
		// Range 0 to 100 levels. At 0, removing an enchantment costs no experience.
		ENCHANT_TAKE_XP = b.comment("Experience levels it costs to take one enchantment off").defineInRange("takeXpLevels", 1, 0, 100);
		// The cost is per enchantment level. At the default 1, putting on a level-3 enchantment
		// costs 3 levels.
		ENCHANT_PUT_XP = b.comment("Experience levels it costs to put one on, per level of the enchantment").defineInRange("putXpLevelsPerLevel", 1, 0, 100);
		// Defaults to false, limiting stored enchantments to Memories and the Yamato.
		ENCHANT_PUT_ANY = b.comment("Allow putting stored enchantments on any item, not only Memories and the Yamato").define("putOnAnyItem", false);
		b.pop();

		// The two keys are read under echoRegen.*.
		b.comment("Echo healing (3.9.0): summoned Echoes heal by themselves").push("echoRegen");
		// At the defaults, an Echo with 40 max health heals 0.8 every 2 seconds. At 0 the heal is
		// turned off.
		ECHO_REGEN_PERCENT = b.comment("Percent of an Echo's max health healed each time (0 turns it off)").defineInRange("percent", 2.0, 0.0, 100.0);
		// The floor is 1 second.
		ECHO_REGEN_SECONDS = b.comment("Seconds between heals").defineInRange("seconds", 2, 1, 600);
		b.pop();

		// The villageStone section holds only this key.
		b.comment("The spawn village in stone (3.9.0)").push("villageStone");
		VILLAGE_FIREPROOF = b.comment("Build the spawn village's wooden parts (planks, logs, stairs, slabs, fences, wool) in stone instead, so fire",
				"can't spread through it. A village built before 3.9 is changed over once, at the next server start").define("fireproof", true);
		b.pop();

		// The feedback section holds memoriesFollowBetweenRealms, waterInChests and
		// bossRestMinutes.
		b.comment("Player feedback (4.0.4)").push("feedback");
		// Path feedback.memoriesFollowBetweenRealms, defaulting to true.
		MEMORIES_FOLLOW = b.comment("Summoned Memories (armour included) are summoned again on the other side when a trip into the Dream Realm,",
				"or the way home, swaps your inventory").define("memoriesFollowBetweenRealms", true);
		// Path feedback.waterInChests, defaulting to true.
		LOOT_WATER = b.comment("The mod's chests (the Shore, the Dream Realm, the Nightmares, Riftbound's places) can hold water bottles and empty",
				"bottles, and Tough As Nails' purified water when it is installed. Needs a restart").define("waterInChests", true);
		// Range 0 to 100000 real minutes. At the default 30, a beaten boss rises for the same
		// player half an hour later.
		BOSS_REST_MINUTES = b.comment("4.0.6: real minutes a beaten Dream Realm region boss or Shore guardian rests before it rises again for the same player.",
				"Its Memories and guide step come with the first kill only; coins and its drops come every time").defineInRange("bossRestMinutes", 30, 0, 100000);
		b.pop();

		// Four keys, read under villageLife.*, in the order they appear here.
		b.comment("The spawn village lived in (4.0.4)").push("villageLife");
		// Path villageLife.upgradeOldVillage, defaulting to true.
		VILLAGE_UPGRADE = b.comment("A village built before 4.0.4 gets glass blocks for its panes, a wider wall with a walk on top, two farms and more lamps,",
				"once, at the next server start (or any time with /ss village refresh)").define("upgradeOldVillage", true);
		// Path villageLife.patrols, defaulting to true.
		VILLAGE_PATROLS = b.comment("Guards walk two rounds of the streets in twos and threes, and an archer walks each wall").define("patrols", true);
		// Range 0 to 30 townsfolk, with a default of 6.
		VILLAGE_CIVILIANS = b.comment("Townsfolk walking about the village (villagers who never take a trade)").defineInRange("townsfolk", 6, 0, 30);
		// Path villageLife.harbourNeedsWater, defaulting to true.
		HARBOUR_NEEDS_WATER = b.comment("The southern harbour gets its pier and ship only if there is open water east of the village; otherwise the",
				"Harbour Master keeps a ferry post just inside the east gate, and voyages leave from there").define("harbourNeedsWater", true);
		b.pop();

		// Every key from here to the next pop is read under gathering.*.
		b.comment("The Gathering (3.8): White Gates, the Truce, the server's war effort and the Last Defence").push("gathering");
		// Path gathering.enabled, defaulting to true.
		GATHERING_ENABLED = b.comment("Turn the Gathering on").define("enabled", true);
		// A probability from 0.0 to 1.0 per Overworld Gate opening. At 0.25, about one Gate in
		// four opens white.
		WHITE_GATE_CHANCE = b.comment("Chance an Overworld Gate opens white: it spills Unnamed creatures around itself while it stands open")
				.defineInRange("whiteGateChance", 0.25, 0.0, 1.0);
		// Range 5 to 3600 seconds.
		WHITE_GATE_SPILL_SECONDS = b.comment("Seconds between a White Gate's spills").defineInRange("whiteGateSpillSeconds", 45, 5, 3600);
		// Range 1 to 100, so a White Gate keeps at least one Unnamed around it.
		WHITE_GATE_MAX_UNNAMED = b.comment("Most Unnamed one White Gate keeps around it").defineInRange("whiteGateMaxUnnamed", 10, 1, 100);
		// The floor of 7 keeps every lantern's seventh at one point or more. At the default 2100,
		// each lantern is 300 points.
		EFFORT_GOAL = b.comment("War effort points that light all seven lanterns (each lantern is a seventh)")
				.defineInRange("effortGoal", 2100, 7, 1_000_000);
		// Against a 300-point lantern, one White Gate at 70 is under a quarter of it. A lantern
		// takes about 4.3 White Gates, 150 Unnamed at 2 each, or one Last Defence at 300.
		EFFORT_GATE = b.comment("War effort for closing a White Gate").defineInRange("effortWhiteGate", 70, 0, 100_000);
		EFFORT_UNNAMED = b.comment("War effort for killing one Unnamed").defineInRange("effortUnnamed", 2, 0, 100_000);
		EFFORT_DEFENCE = b.comment("War effort for holding a Last Defence until dawn").defineInRange("effortDefence", 300, 0, 100_000);
		// Path gathering.truce, defaulting to true.
		TRUCE = b.comment("While a White Gate stands or a Last Defence runs, the Domain War pauses: its clock stops, no War Score, no War Mode")
				.define("truce", true);
		// Path gathering.defenceAuto, defaulting to true.
		DEFENCE_AUTO = b.comment("Start a Last Defence by itself: the first night after the fourth lantern is lit, then every few days")
				.define("defenceAuto", true);
		// Range 1 to 365 in-game days.
		DEFENCE_EVERY_DAYS = b.comment("In-game days between automatic Last Defences").defineInRange("defenceEveryDays", 7, 1, 365);
		// The kill target scales with players in the Overworld. At the default 25, a Last Defence
		// that starts with 6 players there needs 150 kills.
		DEFENCE_KILLS_PER_PLAYER = b.comment("Unnamed the server must kill in a Last Defence, for each player in the Overworld when it starts")
				.defineInRange("defenceKillsPerPlayer", 25, 1, 1000);
		// Path gathering.ladderAnnounce, defaulting to true.
		LADDER_ANNOUNCE = b.comment("The Spell tells the server how many stand at Divine when someone reaches it (3.9)").define("ladderAnnounce", true);
		b.pop();

		// Every key up to the next pop is read under seventh.*. That includes the homes,
		// spawn-command, rebirth and Ashfall keys, whose paths are therefore seventh.homes and so
		// on.
		b.comment("The Seventh Nightmare (4.0): the fight with the Unknown past the Seventh Door, the Godslayer rank and Rebirth").push("seventh");
		// Path seventh.enabled, defaulting to true.
		SEVENTH_ENABLED = b.comment("The Seventh Door can be opened at all").define("enabled", true);
		// Path seventh.needsLanterns, defaulting to true.
		SEVENTH_NEEDS_LANTERNS = b.comment("The door opens only once the server has lit the Gathering's seven lanterns")
				.define("needsLanterns", true);
		// The default 10 is also the range's maximum, so groups can only be made smaller.
		SEVENTH_MAX_GROUP = b.comment("Most souls in one group").defineInRange("maxGroup", 10, 1, 10);
		// Range 0 to 720 in-game hours, thirty days.
		SEVENTH_RESET_HOURS = b.comment("In-game hours before souls who failed may open the door again (24 = one day)")
				.defineInRange("resetHours", 24, 0, 720);
		// Range 1 to 600 seconds.
		SEVENTH_KEYHOLE_SECONDS = b.comment("Phase 1: seconds a keyhole stays open after its holder steps off")
				.defineInRange("keyholeSeconds", 30, 1, 600);
		// With resistance R the gain is rate / (1 + R / 100). At the default 1.5 and R = 50, that
		// is 1.5 / 1.5 = 1.0 Fullness a second.
		SEVENTH_FULLNESS_RATE = b.comment("Phase 2: Fullness gained a second with no Unknown Resistance (resistance R divides it by 1 + R / 100)")
				.defineInRange("fullnessRate", 1.5, 0.0, 100.0);
		// Range 0.0 to 100.0 Fullness per lit lantern.
		SEVENTH_LANTERN_PUSH = b.comment("Phase 2: Fullness each lit lantern takes from everyone")
				.defineInRange("lanternPush", 25.0, 0.0, 100.0);
		// Range 0.1 to 100.0, with a default of 3.0.
		SEVENTH_FORM_HEALTH = b.comment("Phase 3: health multiplier on each of the Unknown's forms (on top of its body's Unholy rank)")
				.defineInRange("formHealth", 3.0, 0.1, 100.0);
		// Range 0.1 to 100.0, with a default of 4.0.
		SEVENTH_CORE_HEALTH = b.comment("Phase 4: health multiplier on the Unknown once its ring is broken")
				.defineInRange("coreHealth", 4.0, 0.1, 100.0);
		// Range 0.1 to 20.0.
		SEVENTH_DAMAGE = b.comment("Damage multiplier on the Unknown's forms").defineInRange("damage", 1.5, 0.1, 20.0);
		// At the default 0.5, a fight with four fighters gives the Unknown 1 + 3 × 0.5 = 2.5 times
		// its health.
		SEVENTH_PER_FIGHTER = b.comment("Extra health on the Unknown for each fighter past the first (0.5 = +50% each)")
				.defineInRange("perFighter", 0.5, 0.0, 5.0);
		// Range 1 to 48 links, with a default of 12.
		SEVENTH_RING_LINKS = b.comment("Phase 4: links in the Spell's ring").defineInRange("ringLinks", 12, 1, 48);
		// Applied each half second. Range 0.0 to 2.0, where 0 means no pull.
		SEVENTH_PULL = b.comment("Phase 4: how hard the Unknown pulls everyone toward the door, each half second")
				.defineInRange("pull", 0.08, 0.0, 2.0);
		// Path seventh.rebirth, defaulting to true.
		REBIRTH_ENABLED = b.comment("Godslayers can use /rebirth").define("rebirth", true);
		// Path seventh.homes, kept in this section even though the feature is unrelated to the
		// fight.
		HOMES = b.comment("4.1.1: /sethome and /home, one home in each of the Overworld, the Nether and the End").define("homes", true);
		// Path seventh.spawnCommand, defaulting to true.
		SPAWN_COMMAND = b.comment("4.1.1: /spawn takes a player back to the world spawn").define("spawnCommand", true);
		// A single cooldown shared by /home and /spawn. Range 0 to 86400 seconds, with a default
		// of 60.
		HOME_COOLDOWN = b.comment("4.1.1: seconds between uses of /home and /spawn (operators skip it)").defineInRange("homeCooldownSeconds", 60, 0, 86400);
		// Path seventh.rebirthMarks, defaulting to true.
		REBIRTH_MARKS = b.comment("4.1.0: reborn souls get a star by their name, a Rebirths line under it, and (from 6 and 10 rebirths) a shadow trail and a crown of sparks").define("rebirthMarks", true);
		// Path seventh.rebirthBoard, defaulting to true.
		REBIRTH_BOARD = b.comment("4.1.0: a board of signs by the spawn village's square shows the nine most reborn souls").define("rebirthBoard", true);
		// Keyed to the most reborn fighter. At the default 0.08, a group whose most reborn member
		// has 5 rebirths is scaled by 5 steps of +8% each.
		REBIRTH_SCALE_HEALTH = b.comment("4.1.0: reprises, god-remnant raids and the Seventh Nightmare get this much more health per rebirth of the most reborn fighter (0.08 = +8%)")
				.defineInRange("rebirthScaleHealth", 0.08, 0.0, 10.0);
		// Range 0.0 to 10.0, with a default of 0.05 per rebirth.
		REBIRTH_SCALE_DAMAGE = b.comment("4.1.0: ...and this much more damage per rebirth")
				.defineInRange("rebirthScaleDamage", 0.05, 0.0, 10.0);
		// Path seventh.bookTwo, defaulting to true.
		BOOK_TWO = b.comment("4.2.0: Book Two. The Witness's gate opens for reborn souls once the server's ring has broken").define("bookTwo", true);
		// At 20 ticks a second, the default 1800 is a 90-second day. The range spans 10 seconds to
		// 20 minutes.
		ASHFALL_DAY_TICKS = b.comment("4.2.0: how long each day lasts on the Ashfall Shore, in ticks (20 a second)").defineInRange("ashfallDayTicks", 1800, 200, 24000);
		// Range 200 to 24000 ticks. The default 2400 is a two-minute night.
		ASHFALL_NIGHT_TICKS = b.comment("4.2.0: how long each of its seven nights lasts, in ticks").defineInRange("ashfallNightTicks", 2400, 200, 24000);
		b.pop();

		// The five keys here are read under bases.*.
		b.comment("Player bases (4.0.0-beta.6): /base claim a square of land away from spawn; its Steward sells upgrades").push("bases");
		// Path bases.enabled, defaulting to true.
		BASES_ENABLED = b.comment("Players can claim bases").define("enabled", true);
		// Range 0 to 100000 blocks. At 0, a base may sit on the spawn itself.
		BASE_MIN_DISTANCE = b.comment("How far from world spawn (blocks) a base's centre must be").defineInRange("minDistanceFromSpawn", 300, 0, 100000);
		// The floor is 4. At the default 24, two Larger Grounds levels at 12 each bring a base to
		// a half-width of 48.
		BASE_RADIUS = b.comment("A new base's half-width in blocks (the Larger Grounds upgrade adds 12 each level)").defineInRange("radius", 24, 4, 256);
		// Range 0 to 1000000 coins, with a default of 500.
		BASE_CLAIM_COINS = b.comment("Fate Weave Coins a claim costs").defineInRange("claimCoins", 500, 0, 1_000_000);
		// Path bases.protect, defaulting to true.
		BASE_PROTECT = b.comment("Only the owner and the members they add can break, place or use blocks in a base").define("protect", true);
		b.pop();

		// The Madness and haunting keys are read under unknown.*.
		b.comment("The Unknown (3.9.1): its haunting, Madness and the Facing").push("unknown");
		// Path unknown.madness, defaulting to true.
		MADNESS_ENABLED = b.comment("Seeing the Unknown, its likeness or its name builds Madness; at 100 the player dies and drops a rank (Divine and up are immune)")
				.define("madness", true);
		// Range 0.0 to 10.0. At 0, no Madness is gained.
		MADNESS_RATE = b.comment("Multiplier on all Madness gained").defineInRange("madnessRate", 1.0, 0.0, 10.0);
		// At the default 1.0 per minute, and with nothing more gained, 60 Madness drains to zero
		// in an hour.
		MADNESS_DRAIN = b.comment("Madness that drains away by itself each minute").defineInRange("madnessDrainPerMinute", 1.0, 0.0, 100.0);
		// Path unknown.haunting, defaulting to true.
		UNKNOWN_HAUNT = b.comment("The Unknown stalks souls from Awakened up: 27 days on, 27 off, a jump scare every 5 days").define("haunting", true);
		// At the default 2400, the average gap between whispers while it stalks is 2400 seconds,
		// forty minutes.
		UNKNOWN_WHISPER_ODDS = b.comment("While it stalks, a 1 in this chance each second of a whisper with its name")
				.defineInRange("whisperOdds", 2400, 10, 1_000_000);
		// Path unknown.facing, defaulting to true.
		FACING = b.comment("In the Dream Realm idle creatures turn to face the Empty, and compasses point at the Seventh Door").define("facing", true);
		// Path unknown.spellGlitches, defaulting to true.
		SPELL_GLITCHES = b.comment("Now and then (about once every four days) the Spell glitches for a minute: broken lines, one line repeating, or silence (3.9.7)").define("spellGlitches", true);
		b.pop();

		// The two slot keys are read under soulAttributes.*.
		b.comment("Soul Attribute slots (1.1.0-beta.22). Every soul rolls three Soul Attributes when the Spell infects it;",
				"these add more. Players who already have the rank get theirs at their next login.").push("soulAttributes");
		// Path soulAttributes.rankSlots, defaulting to true.
		ATTRIBUTE_RANK_SLOTS = b.comment("More slots, one each on reaching Sleeper, Awakened, Ascended, Transcendent, Supreme, Sacred, Divine and Godslayer (4.0), and one for each rebirth").define("rankSlots", true);
		// Path soulAttributes.legacySlot, defaulting to true.
		ATTRIBUTE_LEGACY_SLOT = b.comment("A Legacy slot for every soul, filled at infection from the usual pool. Ichor replaces it with a",
				"divine or demonic heritage Attribute").define("legacySlot", true);
		b.pop();

		// Its three comment strings form the ichor section's file comment.
		b.comment("Ichor (1.1.0-beta.23): a very rare drop of Nightmare Creatures killed by a player (or their Echo or ally).",
				"Drinking it gives a soul without a heritage a divine or demonic Attribute in its Legacy slot. It's an ordinary",
				"item: it can be traded. Creatures from mob spawners never drop it.").push("ichor");
		// Path ichor.enabled, defaulting to true.
		ICHOR = b.comment("Ichor drops at all").define("enabled", true);
		// Range 0.0 to 1.0, with a default of 0.001, a 1 in 1000 chance.
		ICHOR_CHANCE = b.comment("The chance a Dormant creature drops one (0.001 = 1 in 1,000)").defineInRange("chance", 0.001, 0.0, 1.0);
		// The chance doubles per rank at the default 2.0. A Corrupted creature, three ranks above
		// Dormant, drops at 0.001 × 8 = 1 in 125. The floor of 1.0 keeps higher ranks from
		// dropping less than Dormant.
		ICHOR_RANK_MULTIPLIER = b.comment("Each rank above Dormant multiplies the chance by this (Awakened 1 in 500, Fallen 1 in 250 by default)")
				.defineInRange("rankMultiplier", 2.0, 1.0, 10.0);
		// Range 0.0 to 1.0, with a default of 0.05.
		ICHOR_BOSS_CHANCE = b.comment("The chance a boss drops one (region bosses, the Gate Warden, world bosses...)").defineInRange("bossChance", 0.05, 0.0, 1.0);
		// Range 0.0 to 1.0 per drink, with a default of 0.1.
		ICHOR_BOOST_PER_DRINK = b.comment("Ichor drunk after a soul has its heritage (2.2.7): how much stronger the good part",
				"of every Soul Attribute gets per drink (0.1 = 10%)").defineInRange("boostPerDrink", 0.1, 0.0, 1.0);
		// Only drinks up to this count are counted. At a 0.05 boost per drink and the default 10,
		// the most is +50%, and 0 turns it off.
		ICHOR_MAX_BOOSTS = b.comment("How many of those drinks count (10 x 10% = double). 0 turns the boost off.").defineInRange("maxBoosts", 10, 0, 100);
		b.pop();

		// Its three comment strings form the research section's file comment.
		b.comment("Creature research (1.1.0-beta.21). Until you've killed a Nightmare Creature its rank and class are hidden",
				"on its nameplate, and the Journal's Bestiary keeps what it drops to itself. Each player researches on their own;",
				"every kill (yours, your Echo's or your ally's) counts. The kill counts below must go up level by level.").push("research");
		// Path research.enabled, defaulting to true.
		RESEARCH = b.comment("Hide what you haven't researched. Off: everything shows from the start (Mastery still needs the kills)").define("enabled", true);
		// Every threshold has a floor of 1. Glimpse, Study and Know go up to 10000 kills.
		RESEARCH_GLIMPSED = b.comment("Kills to Glimpse a creature: its rank and class show on its nameplate and in the Bestiary").defineInRange("glimpsed", 1, 1, 10000);
		// Range 1 to 10000 kills, with a default of 5.
		RESEARCH_STUDIED = b.comment("Kills to Study it: the Bestiary lists what it drops").defineInRange("studied", 5, 1, 10000);
		// Range 1 to 10000 kills, with a default of 15.
		RESEARCH_KNOWN = b.comment("Kills to Know it: the Bestiary lists the Memories it can leave, and whether it can leave an Echo").defineInRange("known", 15, 1, 10000);
		// The only threshold allowed up to 100000 kills.
		RESEARCH_MASTERED = b.comment("Kills to Master it: you deal extra damage to its kind").defineInRange("mastered", 40, 1, 100_000);
		// At the default 0.10, a hit of 20 deals 22 to a Mastered kind. The ceiling of 2.0 would
		// triple it.
		RESEARCH_MASTERY_DAMAGE = b.comment("Extra damage against a Mastered creature (0.1 = 10% more)").defineInRange("masteryDamage", 0.10, 0.0, 2.0);
		// Path research.shareWithParty, defaulting to true.
		RESEARCH_PARTY = b.comment("Your party members nearby (party.shareRange) research a kill along with you").define("shareWithParty", true);
		b.pop();

		// The quest keys are read under quests.*.
		b.comment("Quests (1.1.0-beta.21): the story, side quests from the mod's NPCs and daily quests, all in the Journal (U).",
				"Quests are data: data/<namespace>/quests/*.json, so a datapack can add, change or remove them.").push("quests");
		// Path quests.enabled, defaulting to true.
		QUESTS = b.comment("Quests at all (off: the Journal shows only the Bestiary)").define("enabled", true);
		// Range 0 to 9 dailies per player per day.
		QUEST_DAILIES = b.comment("Daily quests each player is given per day (0 = none)").defineInRange("dailies", 3, 0, 9);
		// Path quests.dailyRealDay, defaulting to true.
		DAILY_REAL_DAY = b.comment("4.0.4: daily quests last a real day (until the server's midnight) instead of an in-game day, so sleeping through",
				"the night no longer replaces them").define("dailyRealDay", true);
		// The floor is 1, so at least one side quest can always be taken.
		QUEST_MAX_SIDE = b.comment("Side quests a player can have taken on at once").defineInRange("maxSideQuests", 5, 1, 50);
		// Range 2 to 64 blocks.
		QUEST_GIVER_RANGE = b.comment("How close you must be to a quest's giver (quartermaster, Memory vendor, Saint, guard) to take it on or hand it in")
				.defineInRange("giverRange", 8, 2, 64);
		// Range 0.0 to 100.0. At 0, quests pay no coins or marks.
		QUEST_REWARD_SCALE = b.comment("Every quest's Fate Weave Coin and Clan Mark rewards, times this").defineInRange("rewardScale", 1.0, 0.0, 100.0);
		b.pop();

		// Its two comment strings label the serverGoals section.
		b.comment("Server goals (1.1.0-beta.21): one goal at a time that the whole server works on together, like killing",
				"300 Nightmare Creatures in three days. Everyone who helped is paid when it's reached, even if they're offline then.")
				.push("serverGoals");
		// Path serverGoals.enabled, defaulting to true.
		GOALS = b.comment("Run server goals").define("enabled", true);
		// Range 1 to 100 in-game days.
		GOAL_DAYS = b.comment("In-game days a goal lasts before it's failed").defineInRange("durationDays", 3, 1, 100);
		// Range 0 to 100 in-game days. At 0, the next goal can follow without a gap.
		GOAL_GAP_DAYS = b.comment("In-game days between one goal ending and the next starting").defineInRange("gapDays", 1, 0, 100);
		// The floor is 0.05, so no goal's target can be scaled to zero.
		GOAL_TARGET_SCALE = b.comment("Every goal's target, times this").defineInRange("targetScale", 1.0, 0.05, 100.0);
		// At the default 0.5 and a target scale of 1.0, a 300-kill goal that starts with four
		// players online grows to 300 + 3 × 150 = 750.
		GOAL_PER_PLAYER = b.comment("A goal's target grows by this share for each player online past the first when it starts (0.5 = half again)")
				.defineInRange("targetPerExtraPlayer", 0.5, 0.0, 10.0);
		b.pop();

		// Every world boss and haunt key up to the next pop is read under worldBoss.*.
		b.comment("The Eclipse Tyrant, a world boss that descends on the Overworld at dusk").push("worldBoss");
		// Path worldBoss.enabled, defaulting to true.
		WORLD_BOSS = b.comment("The Eclipse Tyrant appears on a schedule").define("enabled", true);
		// Range 1 to 100 in-game days.
		WORLD_BOSS_DAYS = b.comment("In-game days between its arrivals (it comes at dusk on day 5, 10, 15... by default)")
				.defineInRange("intervalDays", 5, 1, 100);
		// Range 50 to 1024 for a single challenger.
		WORLD_BOSS_HEALTH = b.comment("Its health with one challenger").defineInRange("health", 500, 50, 1024);
		// At the defaults, three players near the landing give 500 + 2 × 0.4 × 500 = 900 health.
		WORLD_BOSS_PARTY_HEALTH = b.comment("Extra health per additional player near it when it lands, as a share of its base health")
				.defineInRange("healthPerExtraPlayer", 0.4, 0.0, 2.0);
		// Path worldBoss.offerAspect, defaulting to true.
		WORLD_BOSS_ASPECT_OFFER = b.comment("When a world boss falls, the player who landed the last hit is offered its Aspect (Eclipse Sovereign, Frenzy Herald, Vermilion Emperor or Argent Emperor) in place of their own")
				.define("offerAspect", true);
		// Range 0 to 600 seconds. The default 120 is a two-minute warning.
		WORLD_BOSS_WARNING = b.comment("Seconds of warning before a world boss lands: a popup with a countdown for everyone online (0 = none).",
				"Players can turn the popups off in their own shadowslave-client.toml.").defineInRange("warningSeconds", 120, 0, 600);
		// Path worldBoss.emperors, defaulting to true.
		WORLD_BOSS_EMPERORS = b.comment("The Vermilion and Argent Emperors (1.1.0-beta.25) join the turns, after the Tyrant and the Herald.",
				"Each chants at half health, unharmable until it transforms, and fights on in its Calamity").define("emperors", true);
		// Path worldBoss.lanternHostEnabled, defaulting to true.
		LANTERN_HOST_ENABLED = b.comment("The Lantern Host (2.0.0) stalks players, building their Dread, then strike").define("lanternHostEnabled", true);
		// Range 1 to 1000 in-game days.
		LANTERN_HOST_CYCLE_DAYS = b.comment("In-game days it stalks: it strikes at midnight on the last of them")
				.defineInRange("lanternHostCycleDays", 27, 1, 1000);
		// Unlike the stalk days, the rest days may be 0.
		LANTERN_HOST_REST_DAYS = b.comment("In-game days it sleeps after a strike, before it starts stalking again (0 = stalks again at once)")
				.defineInRange("lanternHostRestDays", 27, 0, 1000);
		// Path worldBoss.hauntsEnabled, defaulting to true.
		HAUNTS_ENABLED = b.comment("The haunting bosses (2.1.0-beta.3): one for each Lost Aspect but Lights Beyond. Each picks one player and stalks them, then strikes")
				.define("hauntsEnabled", true);
		// Runs once per name in HAUNT_IDS and fills index i of all five haunt arrays. Every haunt
		// gets the same five keys, with the name as a prefix: nightVisitorEnabled,
		// nightVisitorStalkDays, nightVisitorRestDays and so on. The arrays and
		// HAUNT_DEFAULT_DAMAGE are field initialisers placed above this static block, so they are
		// already set when the loop runs.
		for (int i = 0; i < HAUNT_IDS.length; i++) {
			// Each haunt gets its own switch, in addition to the shared hauntsEnabled.
			HAUNT_ENABLED[i] = b.comment("Whether this one haunts anyone").define(HAUNT_IDS[i] + "Enabled", true);
			// Range 1 to 1000 in-game days.
			HAUNT_STALK_DAYS[i] = b.comment("In-game days it stalks: it strikes at midnight on the last of them")
					.defineInRange(HAUNT_IDS[i] + "StalkDays", 27, 1, 1000);
			// Range 0 to 1000 in-game days.
			HAUNT_REST_DAYS[i] = b.comment("In-game days it rests after a strike before it looks for someone again")
					.defineInRange(HAUNT_IDS[i] + "RestDays", 27, 0, 1000);
			// Every haunt shares the default of 200.0 and the range 1.0 to 1024.0.
			HAUNT_HEALTH[i] = b.comment("Its health in a fight (200 = 100 hearts)")
					.defineInRange(HAUNT_IDS[i] + "Health", 200.0, 1.0, 1024.0);
			// The default comes from HAUNT_DEFAULT_DAMAGE at the same index. The listener's 5
			// becomes 10 against a victim at 100 Dread.
			HAUNT_DAMAGE[i] = b.comment("Damage per hit before Dread: a victim at 100 Dread takes double (2 = 1 heart)")
					.defineInRange(HAUNT_IDS[i] + "Damage", HAUNT_DEFAULT_DAMAGE[i], 0.0, 100.0);
		}
		// Closes worldBoss, including the haunt keys.
		b.pop();

		// The oreVeins section's keys are read under oreVeins.*.
		b.comment("Ore Veins compatibility: only does anything when the Ore Veins mod is installed").push("oreVeins");
		// Path oreVeins.soulCrystalVeins, defaulting to true.
		OREVEINS_SOUL_VEINS = b.comment("Soul Crystal veins (drop Dormant Soul Shards) wind through the Overworld's deep stone. New chunks only.")
				.define("soulCrystalVeins", true);
		// The two Y keys each range from -64 to 320. The defaults span -60 to 0.
		OREVEINS_SOUL_MIN_Y = b.comment("Lowest Y of the Overworld's Soul Crystal veins").defineInRange("soulCrystalMinY", -60, -64, 320);
		OREVEINS_SOUL_MAX_Y = b.comment("Highest Y of the Overworld's Soul Crystal veins").defineInRange("soulCrystalMaxY", 0, -64, 320);
		// A double from 0.0 to 1.0, with a default of 0.45.
		OREVEINS_SOUL_RARITY = b.comment("Like Ore Veins' veininessThreshold (vanilla 0.4): higher means rarer, smaller Soul Crystal veins")
				.defineInRange("soulCrystalVeininess", 0.45, 0.0, 1.0);
		// Path oreVeins.shoreVeins, defaulting to true.
		OREVEINS_SHORE_VEINS = b.comment("Soul Crystal veins (drop Awakened Soul Shards) run through the Forgotten Shore's cliffs. Tiles built from now on.")
				.define("shoreVeins", true);
		// Range 0 to 1000 fragments per rich block.
		OREVEINS_MINING_FRAGMENTS = b.comment("Soul fragments gained for mining a vein's rich block (raw gold, coal block...) that wasn't placed by a player. 0 turns it off.")
				.defineInRange("richBlockFragments", 2, 0, 1000);
		b.pop();

		// The four transformation keys are read under transformation.*.
		b.comment("Saints' Transformations: from Transcendent, the N key takes on the true form of your Aspect").push("transformation");
		// Path transformation.enabled, defaulting to true.
		TRANSFORMATIONS = b.comment("Transformations at all").define("enabled", true);
		// A share of maximum essence. At the defaults, starting takes 20%, and the 4% drain per
		// second then empties the remaining 80% in 20 seconds.
		TRANSFORM_START_COST = b.comment("Essence to begin, as a share of your maximum").defineInRange("startCost", 0.20, 0.0, 1.0);
		TRANSFORM_DRAIN = b.comment("Essence drained each second while transformed, as a share of your maximum (essence doesn't come back meanwhile)")
				.defineInRange("drainPerSecond", 0.04, 0.0, 1.0);
		// Range 0 to 3600 seconds.
		TRANSFORM_REST_SECONDS = b.comment("Seconds before you can transform again after it ends").defineInRange("restSeconds", 60, 0, 3600);
		b.pop();

		// The two keys are read under dreamWalk.*.
		b.comment("Dream Walking: coming and going from the Dream Realm at will (the O key)").push("dreamWalk");
		// Path dreamWalk.saints, defaulting to true.
		DREAM_WALK = b.comment("Saints (Transcendent) and above may enter and leave the Dream Realm from anywhere, with their own inventory").define("saints", true);
		// Path dreamWalk.riftLinkedRealms, defaulting to true.
		RIFT_LINKED_ENTRY = b.comment("With Shadow Slave: Riftbound installed, a soul whose Aspect is linked to one of its realms may Dream Walk",
				"straight into that realm (sneak and press the key) and out of it again, whatever its rank").define("riftLinkedRealms", true);
		b.pop();

		// The G-Cell keys and the three Cell boss health keys are read under gCells.*.
		b.comment("G-Cells: a G-Cell turns an animal or monster into a G-Mutant; enough mutants together merge into the Atomic Sovereign").push("gCells");
		// Range 1 to 600 seconds.
		G_CELL_INCUBATION = b.comment("Seconds from infection until the creature turns").defineInRange("incubationSeconds", 10, 1, 600);
		// Path gCells.spread, defaulting to true.
		G_CELL_SPREAD = b.comment("Mutants' bites pass the cells on to animals and monsters (never pets, named creatures, villagers or golems)").define("spread", true);
		// A probability from 0.0 to 1.0. At the default 0.35, about one bite in three passes the
		// cells on.
		G_CELL_SPREAD_CHANCE = b.comment("Chance that a mutant's bite passes the cells on").defineInRange("spreadChance", 0.35, 0.0, 1.0);
		// Range 1 to 64 mutants.
		G_CELL_NEARBY_CAP = b.comment("No more spreading by bite while this many mutants are within 48 blocks").defineInRange("nearbyCap", 12, 1, 64);
		// Path gCells.merge, defaulting to true.
		G_CELL_MERGE = b.comment("Mutants merge into the Atomic Sovereign").define("merge", true);
		// The floor is 2, so a merge always needs at least two mutants.
		G_CELL_MERGE_COUNT = b.comment("How many mutants it takes").defineInRange("mergeCount", 5, 2, 32);
		// Range 4 to 64 blocks.
		G_CELL_MERGE_RADIUS = b.comment("How close together, in blocks, they must be").defineInRange("mergeRadius", 16, 4, 64);
		// Range 50 to 1024.
		SOVEREIGN_HEALTH = b.comment("The Atomic Sovereign's health with one player near").defineInRange("sovereignHealth", 600, 50, 1024);
		// At the defaults, three other players near add 3 × 0.25 × 600 = 450 to the base 600. That
		// gives 1050, which its file comment caps at 1024.
		SOVEREIGN_PARTY_HEALTH = b.comment("Extra health for each other player near when it rises, as a share of the above (capped at 1024 in all)")
				.defineInRange("sovereignPartyHealth", 0.25, 0.0, 2.0);
		// Its file comment ties each extra player to sovereignPartyHealth. At 0.25, two other
		// players near raise 700 to 1050.
		HYDRA_HEALTH = b.comment("4.2.0-beta.5: the Aurum Hydra's health (KG-Cells) with one player near; each other player adds sovereignPartyHealth of it")
				.defineInRange("hydraHealth", 700, 50, 2048);
		// Range 50 to 2048 health.
		RUINATOR_HEALTH = b.comment("4.2.0-beta.5: the Crimson Ruinator's health (D-Cells) with one player near")
				.defineInRange("ruinatorHealth", 650, 50, 2048);
		// Range 50 to 2048 health, with a default of 800.
		LEVIATHAN_HEALTH = b.comment("4.2.0-beta.5: the Verdant Leviathan's health (Bio-Cells) with one player near")
				.defineInRange("leviathanHealth", 800, 50, 2048);
		b.pop();

		// Its two comment strings label the gates section.
		b.comment("Overworld Gates (2.3): rifts that tear open near Awakened and stronger players. Walk in, kill the Gate Keeper",
				"to close it, or it breaks when its time runs out.").push("gates");
		// Path gates.enabled, defaulting to true.
		GATES_ENABLED = b.comment("Gates open on their own (admins can still open one with /ss gate open)").define("enabled", true);
		// Range 1 to 365 in-game days.
		GATE_INTERVAL_DAYS = b.comment("In-game days between Gates for each Awakened or stronger player (roughly: it varies a little)")
				.defineInRange("intervalDays", 40, 1, 365);
		// The floor is 2 real minutes. The interval above is in in-game days.
		GATE_MINUTES = b.comment("Real minutes a Gate stays open before it breaks").defineInRange("openMinutes", 20, 2, 240);
		// Range 1 to 128 Gates across the whole server.
		GATE_MAX_OPEN = b.comment("Most Gates open at once on the whole server").defineInRange("maxOpen", 16, 1, 128);
		// Range 1.0 to 50.0, so a Keeper is never weaker than an ordinary creature of its kind and
		// rank.
		GATE_KEEPER_HEALTH = b.comment("The Gate Keeper's health, as a multiple of an ordinary creature of its kind and rank (capped at 1024)")
				.defineInRange("keeperHealth", 4.0, 1.0, 50.0);
		// At the default 0.5, a Keeper starting at 120 with two other players through gets 120 + 2
		// × 60 = 240.
		GATE_KEEPER_PARTY_HEALTH = b.comment("Extra Keeper health for each other player who comes through, as a share of its starting health")
				.defineInRange("keeperPartyHealth", 0.5, 0.0, 3.0);
		// The amount doubles per rank. At the default 25, each player inside gets 25 for a Dormant
		// Gate, 50 for an Awakened one and 100 for a Fallen one.
		GATE_COINS = b.comment("Fate Weave Coins each player inside gets for closing a Dormant Gate; each rank above doubles it").defineInRange("coins", 25, 0, 100000);
		// Path gates.spill, defaulting to true.
		GATE_SPILL = b.comment("A broken Gate spills its creatures, led by its Keeper, and they head for the nearest village or the spawn").define("spill", true);
		// At the defaults, a Fallen Gate, two ranks above Dormant, spills 4 + 2 × 2 = 8 creatures
		// plus its Keeper.
		GATE_SPILL_BASE = b.comment("Creatures a broken Dormant Gate spills (besides the Keeper)").defineInRange("spillBase", 4, 0, 64);
		// Range 0 to 32 per rank.
		GATE_SPILL_PER_RANK = b.comment("More for each rank above Dormant").defineInRange("spillPerRank", 2, 0, 32);
		// Range 1 to 240 real minutes.
		GATE_SPILL_MINUTES = b.comment("Real minutes a spilled creature lasts; after that it fades away once no player is near")
				.defineInRange("spillMinutes", 15, 1, 240);
		// Defaults to false, so spilled creatures leave blocks alone unless this is turned on.
		GATE_BLOCK_DAMAGE = b.comment("Whether spilled creatures may break or change blocks (explosions, trampling, picking up blocks)")
				.define("blockDamage", false);
		// A probability from 0.0 to 1.0, with a default of 0.10.
		GATE_GREAT_CHANCE = b.comment("Chance that a Gate opening on its own is a Great Gate: a group Gate with a three-hall dungeon and a Gate Lord at the end")
				.defineInRange("greatChance", 0.10, 0.0, 1.0);
		b.pop();

		// The citadel keys are read under citadels.*.
		b.comment("Citadels (2.4): one ruined stronghold in each Dream Realm region. Clear its garrison and light its beacon to claim it").push("citadels");
		// Path citadels.enabled, defaulting to true.
		CITADELS_ENABLED = b.comment("Citadels rise in the Dream Realm (one already built stays)").define("enabled", true);
		// Path citadels.clanOwners, defaulting to true.
		CITADEL_CLAN_OWNERS = b.comment("A player in a clan claims for their clan").define("clanOwners", true);
		// Path citadels.groupOwners, defaulting to true.
		CITADEL_GROUP_OWNERS = b.comment("A player without a clan (or with clan claims off) claims for their party, or alone").define("groupOwners", true);
		// Range 1 to 7, so every owner may hold at least one Citadel.
		CITADEL_MAX_PER_OWNER = b.comment("Most Citadels one clan or group may hold").defineInRange("maxPerOwner", 2, 1, 7);
		// Range 1 to 1440 real minutes.
		CITADEL_GARRISON_MINUTES = b.comment("Real minutes after an unclaimed Citadel is cleared before its garrison returns")
				.defineInRange("garrisonMinutes", 30, 1, 1440);
		// Path citadels.assaults, defaulting to true.
		CITADEL_ASSAULTS = b.comment("Nightmare Creatures assault every claimed Citadel now and then (losing costs an upgrade, never the claim)").define("assaults", true);
		// Range 1 to 365 in-game days.
		CITADEL_ASSAULT_DAYS = b.comment("In-game days between assaults on each claimed Citadel").defineInRange("assaultDays", 30, 1, 365);
		// Path citadels.clanSieges, defaulting to true.
		CITADEL_CLAN_SIEGES = b.comment("Holders of one Citadel may challenge another's holders to a siege: PvP inside the walls by the duel rules (no real death or",
				"item loss), only if the defenders accept. Attackers who hold the beacon for a minute take the Citadel").define("clanSieges", true);
		b.pop();

		// The shrines section holds the shrine switch and the gateway whisper.
		b.comment("Shrines of the Old Gods (2.4): thirteen ruined shrines, the six gods' in the Overworld and the seven daemons' in the Dream Realm").push("shrines");
		// Path shrines.enabled, defaulting to true.
		SHRINES_ENABLED = b.comment("The shrines rise as players come near them, and give blessings for offerings").define("enabled", true);
		// Path shrines.gatewayWhisper, defaulting to true.
		GATEWAY_WHISPER = b.comment("Now and then the Nightmare Gateway whispers of another way to whoever stands near it").define("gatewayWhisper", true);
		b.pop();

		// Two keys, read under untethered.*.
		b.comment("The Untethered (2.5): an Aspirant at the Nightmare Gateway may refuse the Spell, and is claimed by a patron god or daemon instead").push("untethered");
		// Path untethered.untetheredEnabled, defaulting to true.
		UNTETHERED_ENABLED = b.comment("Aspirants are asked at the Gateway whether to accept the Spell or refuse it").define("untetheredEnabled", true);
		// Path untethered.untetheredServants, defaulting to true.
		UNTETHERED_SERVANTS = b.comment("Each Untethered soul is lent a Servant by their patron, which follows and fights beside them").define("untetheredServants", true);
		b.pop();

		// Two keys, read under kingdom.*.
		b.comment("The Kingdom of Hope (2.5): the Chained Isles' past, reached through the Hourglass Shrine once the Bound Wyrm is dead").push("kingdom");
		// Path kingdom.kingdomEnabled, defaulting to true.
		KINGDOM_ENABLED = b.comment("The Hourglass Shrine takes players into the past").define("kingdomEnabled", true);
		// Range 1 to 30 in-game days.
		KINGDOM_VISIT_DAYS = b.comment("How many in-game days a visit to the past lasts before it sends you back").defineInRange("visitDays", 3, 1, 30);
		b.pop();

		// Every Southern Quadrant key up to the next pop is read under south.*.
		b.comment("The Southern Quadrant (2.6): a frozen continent reached by ship from the harbour by the spawn village").push("south");
		// Path south.southEnabled, defaulting to true.
		SOUTH_ENABLED = b.comment("Ships sail to the Southern Quadrant").define("southEnabled", true);
		// Path south.builtInCold, defaulting to true.
		SOUTH_COLD = b.comment("The built-in chill out on the southern ice").define("builtInCold", true);
		// Path south.useToughAsNails, defaulting to true.
		SOUTH_USE_TAN = b.comment("If Tough As Nails is installed, leave the cold to it instead of the built-in chill").define("useToughAsNails", true);
		// Path south.blizzards, defaulting to true.
		SOUTH_BLIZZARDS = b.comment("Blizzards sweep the southern ice every day or two").define("blizzards", true);
		// Path south.chains, defaulting to true.
		SOUTH_CHAINS = b.comment("Chains of linked Gates open around the Southern Army's outposts").define("chains", true);
		// Range 1 to 30 in-game days.
		SOUTH_CHAIN_DAYS = b.comment("In-game days between chains, while someone is out on the ice").defineInRange("chainIntervalDays", 1, 1, 30);
		// Range 1 to 6 linked Gates.
		SOUTH_CHAIN_GATES = b.comment("How many Gates are linked in a chain").defineInRange("chainGates", 3, 1, 6);
		// Range 2 to 120 real minutes.
		SOUTH_CHAIN_MINUTES = b.comment("How many real minutes a chained Gate stays open before it breaks").defineInRange("chainMinutes", 20, 2, 120);
		// Range 1 to 10 broken Gates.
		SOUTH_OUTPOST_HITS = b.comment("How many broken Gates an outpost can take before it falls").defineInRange("outpostHits", 2, 1, 10);
		// Path south.regionLocks, defaulting to true.
		SOUTH_REGION_LOCKS = b.comment("The Dead Cities and Titan's Reach stay closed until the server-wide evacuation reaches its milestones").define("regionLocks", true);
		// Range 1 to 10000 people evacuated server-wide.
		SOUTH_EVAC_REGION_2 = b.comment("People evacuated (server-wide) to open the Dead Cities").defineInRange("evacuatedForRegion2", 20, 1, 10000);
		// Range 1 to 10000, with a default of 60.
		SOUTH_EVAC_REGION_3 = b.comment("People evacuated (server-wide) to open Titan's Reach").defineInRange("evacuatedForRegion3", 60, 1, 10000);
		// Range 1 to 10000, with a default of 120.
		SOUTH_EVAC_FINAL = b.comment("People evacuated (server-wide) for the last milestone").defineInRange("evacuatedForFinal", 120, 1, 10000);
		// The amount is per person brought in. At the default 25, bringing in four people pays 100
		// coins.
		SOUTH_EVAC_COINS = b.comment("Coins paid to the leader and helpers for each person brought in").defineInRange("coinsPerPerson", 25, 0, 100000);
		b.pop();

		// Domain and war keys are read under domains.*.
		b.comment("The Great Domains (2.7): the Sword and Song courts, pledges, influence and player Domains").push("domains");
		// Path domains.domainsEnabled, defaulting to true.
		DOMAINS_ENABLED = b.comment("Players may pledge to the Domains").define("domainsEnabled", true);
		// Path domains.playerDomains, defaulting to true.
		DOMAINS_PLAYER = b.comment("Supreme players who hold a Citadel may found a Domain through the Sovereign's Trial").define("playerDomains", true);
		// Range 0 to 16. At 0, no player Domain may stand.
		DOMAINS_PLAYER_MAX = b.comment("How many player Domains may stand at once").defineInRange("maxPlayerDomains", 1, 0, 16);
		// Range 1 to 365 in-game days.
		WAR_DAYS = b.comment("How many in-game days a war season lasts").defineInRange("warSeasonDays", 28, 1, 365);
		// Defaults to false, so war seasons start only when an operator starts them.
		WAR_AUTO = b.comment("Start war seasons by themselves, a week after the last one ended (otherwise an operator starts them)").define("autoWarSeasons", false);
		b.pop();

		// Holds the boss health cap, the Sixth Nightmare and Long Night switches, and whatever
		// BossStats.define adds.
		b.comment("Balance (2.9): the boss health cap and every region boss's numbers").push("balance");
		// The lower bound equals the game's own 1024, so the cap can only be raised.
		BOSS_HEALTH_CAP = b.comment("How much health the mod's bosses may have (the game's own 1,024 cap is lifted at start-up)")
				.defineInRange("bossHealthCap", 2048, 1024, 100000);
		// Path balance.sixthNightmare, defaulting to true.
		SIXTH_ENABLED = b.comment("The Sixth Nightmare's seal in Godgrave takes Sacred souls to Godfall (3.0)").define("sixthNightmare", true);
		// Path balance.longNights, defaulting to true.
		LONG_NIGHT = b.comment("One night in seven is a Long Night: a storm, stronger Gates and creatures, and the omens (2.9)").define("longNights", true);
		// Gets the builder while the balance section is pushed, so any key it defines without its
		// own push lands under balance. The pop on the next line assumes the builder is back at
		// that same level when this call returns.
		BossStats.define(b);
		b.pop();

		// Runs after the last pop, when the builder is back at the top level, and freezes every
		// key registered above into SPEC.
		SPEC = b.build();
	}
}
