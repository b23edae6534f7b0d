/*
 * Runs party nightmare runs in a dedicated dimension. start() builds an arena from a plan
 * generated from a number, stores each player's way home in their persisted data, teleports them
 * in and fills the rooms with creatures. A server-tick handler checks every saved Run every 10
 * ticks and moves it through ROOMS, TRIAL, BOSS and DONE, while the death, hurt and drop handlers
 * act on run players and tagged creatures. Runs live in world SavedData; plans, boss bars,
 * deferred deaths and echo returns are held in static maps that are rebuilt or refilled as needed.
 * A win pays members who are online and records offline ones as owed until login; a failure sets a
 * cooldown, sends the player home or clears the home record, and applies the configured penalty;
 * endRun discards the run and every creature carrying its id.
 */
package com.talnolix.nightmare.second;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamConfig;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.MemoryLoader;
import com.talnolix.memory.MemoryTrading;
import com.talnolix.nightmare.ModDimensions;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModItems;
import com.talnolix.sacred.SacredRoad;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;
import com.talnolix.util.PartyScaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Party runs of the Second Nightmare and the deeper tiers.
 *
 * <p>Each run gets its own arena in the nightmare dimension, moves through rooms, an optional
 * trial and a boss, and pays every member on a win. Runs are saved with the world, so they
 * survive a restart.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class SecondNightmare {

    /** Marks a creature spawned for a run. */
    public static final String MOB_TAG = "shadowslave.sn_mob";

    /**
     * Marks the boss of a run; onDeath finishes a run only for an entity with this tag whose UUID
     * also matches the run's current boss.
     */
    public static final String BOSS_TAG = "shadowslave.sn_boss";

    /** A creature that came in on the timer, as opposed to one the room contained. */
    public static final String WAVE_TAG = "shadowslave.sn_wave";

    /**
     * trial() discards villagers carrying this tag inside the plan bounds before moving on to the
     * boss.
     */
    private static final String OLD_DREAMER_TAG = "shadowslave.sn_dreamer";

    // ---- per-run record on a spawned creature ----
    private static final String RUN_KEY = "shadowslave_sn_run";

    // ---- NBT on the player (saved to disk) ----
    private static final String PLAYER_KEY = "shadowslave_second_nightmare";

    /**
     * Holds the overworld game time at which the cooldown ends; fail() writes now plus the
     * configured minutes times 1200 ticks.
     */
    private static final String COOLDOWN_KEY = "shadowslave_sn_cooldown";

    /** Multiplier on the damage this creature deals to players. */
    private static final String DAMAGE_KEY = "shadowslave_sn_damage";

    // ---- spacing ----
    private static final int ORIGIN_X = 8192;

    /**
     * Arenas share this height and X; only Z differs from run to run.
     */
    private static final int ORIGIN_Y = 90;

    /**
     * Distance between arenas along Z: z = 1024 + (id % 100000) * 256, so id 3 sits at z 1792 and
     * ids 100000 apart reuse a position; it is also the corner offset used in the world-border
     * check.
     */
    private static final int SPACING = 256;

    // ---- the boss's share of the party's numbers ----
    // Fixed modifier ids: the health modifier is removed before it is added again, so scaling a
    // boss twice does not stack.
    private static final UUID BOSS_HEALTH = UUID.fromString("0b9f5e41-27c3-4d8a-9a61-3e5c7b2d9f10");

    /**
     * Added only when absent, so scaling the same boss twice does not multiply its damage again.
     */
    private static final UUID BOSS_DAMAGE = UUID.fromString("5c1e9a23-8b4f-47d2-b0e6-91a2d3c4e5f7");

    /**
     * Like the damage modifier, it is added only when no modifier with this id exists.
     */
    private static final UUID BOSS_ARMOR = UUID.fromString("e7d3b1a9-6c52-4f80-8d1e-2a3b4c5d6e7f");

    // ---- stages ----
    static final int ROOMS = 0;

    /**
     * Stages advance ROOMS to TRIAL (reached only from a SURVIVE objective) to BOSS to DONE, and
     * they are saved as these ints.
     */
    static final int TRIAL = 1;

    static final int BOSS = 2;

    static final int DONE = 3;

    /**
     * Players that move() is teleporting right now; tickRun does not count a dimension change as
     * leaving while the player is in this set.
     */
    private static final Set<UUID> MOVING = new HashSet<>();

    /**
     * Boss bars keyed by run id, not saved; bar() recreates one on the next check in the BOSS
     * stage after a restart.
     */
    private static final Map<Long, ServerBossEvent> BARS = new HashMap<>();

    /**
     * Plans keyed by run id; plan() regenerates a missing one from the run's number, tier and
     * origin, so the same inputs are expected to give the same arena.
     */
    private static final Map<Long, NightmarePlan> PLANS = new HashMap<>();

    /** Deaths of players, carried to the next tick: they must not be answered inside the event they died in. */
    private static final Map<UUID, String> PENDING = new HashMap<>();

    /** Echo slots to summon again after a dimension change, and the server tick to do it at. */
    private record EchoReturn(List<Integer> slots, int at) { }

    /**
     * At most one pending return per player; a later teleport replaces the earlier entry.
     */
    private static final Map<UUID, EchoReturn> ECHOES_BACK = new HashMap<>();

    /** One party's run and the arena it is fighting in. */
    static final class Run {
        /**
         * Taken from Runs.nextId and never reused; it keys the runs map, BARS and PLANS, and is
         * written onto every creature of the run under RUN_KEY.
         */
        long id;

        /**
         * Seeds both the plan and the random source used for the first room spawns.
         */
        long number;

        /**
         * Falls back to 2 when a saved run has no tier.
         */
        int tier = 2;

        /**
         * Arena corner computed in start(); the plan and its bounds are regenerated from it.
         */
        BlockPos origin;

        /**
         * Everyone who started; its size drives creature, wave and boss scaling even after some
         * members fail out.
         */
        List<UUID> members = new ArrayList<>();

        /**
         * Members still taking part: fail() removes one, win() clears it, and the run ends once it
         * is empty; offline players stay in it.
         */
        Set<UUID> inside = new LinkedHashSet<>();

        /**
         * One of ROOMS, TRIAL, BOSS or DONE.
         */
        int stage = ROOMS;

        /**
         * Used only by HUNT objectives; once true the hunt count is no longer checked.
         */
        boolean doorOpen = false;

        /** The time left to finish the test, in ticks. */
        int timer = 0;

        int wave = 0;

        /**
         * Ticks until the next survival wave, lowered by 10 on each check.
         */
        int waveTimer = 0;

        /** How many checks in a row the boss has not been found. */
        int bossMissing = 0;

        /** Checks left after the boss falls, before the party is brought home. */
        int doneAt = 0;

        /**
         * UUID of the current boss; spawnBoss replaces it when the boss is respawned.
         */
        @Nullable
        UUID boss;

        /** Set for runs saved with the old "dreamer" entry; such runs skip the survival timer. */
        boolean oldDefend;

        /** The region whose seed this run was started from, if any; the seed is consumed on a win. */
        @Nullable
        ResourceLocation seedRegion;

        /**
         * -1 when the run did not come from a seed; saved only together with seedRegion.
         */
        int seedIndex = -1;

        /**
         * UUID lists are written as string tags and the origin is packed into a single long; seed
         * fields are written only when a region is set.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("id", id);
            t.m_128356_("number", number);
            t.m_128405_("tier", tier);
            t.m_128356_("origin", origin.m_121878_());
            ListTag m = new ListTag();
            ListTag in = new ListTag();
            for (UUID u : members) m.add(StringTag.m_129297_(u.toString()));
            for (UUID u : inside) in.add(StringTag.m_129297_(u.toString()));
            t.m_128365_("members", m);
            t.m_128365_("inside", in);
            t.m_128405_("stage", stage);
            t.m_128379_("door", doorOpen);
            t.m_128405_("timer", timer);
            t.m_128405_("wave", wave);
            t.m_128405_("wave_timer", waveTimer);
            t.m_128405_("done_at", doneAt);
            if (boss != null) t.m_128362_("boss", boss);
            if (seedRegion != null) {
                t.m_128359_("seed_region", seedRegion.toString());
                t.m_128405_("seed_index", seedIndex);
            }
            return t;
        }

        /**
         * Keys that are missing read back as zero or false, except tier, which falls back to 2.
         */
        static Run load(CompoundTag t) {
            Run r = new Run();
            r.id = t.m_128454_("id");
            r.number = t.m_128454_("number");
            r.tier = t.m_128441_("tier") ? t.m_128451_("tier") : 2;
            r.origin = BlockPos.m_122022_(t.m_128454_("origin"));
            // Type 8 is the string tag type, matching what save() writes for the UUID lists.
            for (Tag x : t.m_128437_("members", 8)) r.members.add(UUID.fromString(x.m_7916_()));
            for (Tag x : t.m_128437_("inside", 8)) r.inside.add(UUID.fromString(x.m_7916_()));
            r.stage = t.m_128451_("stage");
            r.doorOpen = t.m_128471_("door");
            r.timer = t.m_128451_("timer");
            r.wave = t.m_128451_("wave");
            r.waveTimer = t.m_128451_("wave_timer");
            r.doneAt = t.m_128451_("done_at");
            if (t.m_128403_("boss")) r.boss = t.m_128342_("boss");
            r.oldDefend = t.m_128403_("dreamer");
            if (t.m_128441_("seed_region")) {
                r.seedRegion = ResourceLocation.m_135820_(t.m_128461_("seed_region"));
                r.seedIndex = t.m_128451_("seed_index");
            }
            return r;
        }
    }

    /** All parties in the dimension. */
    static final class Runs extends SavedData {
        /**
         * Name of the saved-data entry in the overworld's storage.
         */
        private static final String NAME = "shadowslave_second_nightmares";

        /**
         * Starts at 1, so a creature without a run id (read as 0) never matches a run.
         */
        long nextId = 1L;

        /**
         * Active runs keyed by id.
         */
        final Map<Long, Run> runs = new HashMap<>();

        /** Players who were offline when their run was won, and the tier to reward them for. */
        final Map<UUID, Integer> owed = new HashMap<>();

        /**
         * Loaded from the overworld's data storage, so the whole server shares one instance; a
         * fresh empty one is created when none is saved.
         */
        static Runs get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Runs::load, Runs::new, NAME);
        }

        private static Runs load(CompoundTag tag) {
            Runs r = new Runs();
            // Clamped so a missing or zero value still starts ids at 1.
            r.nextId = Math.max(1L, tag.m_128454_("next"));
            // Type 10 is the compound tag type written by save().
            for (Tag t : tag.m_128437_("runs", 10)) {
                Run run = Run.load((CompoundTag) t);
                r.runs.put(run.id, run);
            }
            for (Tag t : tag.m_128437_("owed", 8)) {
                // Entries are stored as "uuid@tier"; "uuid@4" reads as tier 4, and an entry
                // without "@" falls back to tier 2.
                String[] parts = t.m_7916_().split("@");
                r.owed.put(UUID.fromString(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 2);
            }
            return r;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("next", nextId);
            ListTag l = new ListTag();
            for (Run run : runs.values()) l.add(run.save());
            tag.m_128365_("runs", l);
            ListTag o = new ListTag();
            owed.forEach((u, tier) -> o.add(StringTag.m_129297_(u + "@" + tier)));
            tag.m_128365_("owed", o);
            return tag;
        }

        /**
         * Linear scan; returns the first run whose inside set holds the player, so a player who
         * already failed out is not found even while listed in members.
         */
        @Nullable
        Run of(UUID player) {
            for (Run r : runs.values()) if (r.inside.contains(player)) return r;
            return null;
        }
    }

    // ---- player state ----

    /** Whether this player carries a nightmare home record. It is persisted, so it survives a restart. */
    public static boolean inRun(Player p) {
        // Looks only at the persisted home record, not at the runs themselves; onLogin uses a
        // record with no matching run to send the player home.
        return p.getPersistentData().m_128469_("PlayerPersisted").m_128441_(PLAYER_KEY);
    }

    /**
     * True only during move()'s teleport call.
     */
    public static boolean isMoving(Player p) {
        return MOVING.contains(p.m_20148_());
    }

    /** Seconds left on this player's cooldown. */
    public static long cooldownLeft(ServerPlayer sp) {
        // Cooldown end is compared with overworld game time.
        long until = persisted(sp).m_128454_(COOLDOWN_KEY);
        long now = sp.f_8924_.m_129783_().m_46467_();
        // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2.
        return until > now ? (until - now + 19) / 20 : 0;
    }

    /** Clears the cooldown. */
    static void clearCooldown(ServerPlayer sp) {
        // Removes the key from the persisted tag and writes the tag back.
        CompoundTag t = persisted(sp);
        t.m_128473_(COOLDOWN_KEY);
        savePersisted(sp, t);
    }

    // ---- supply ----

    /** Whether a run is already using this seed. */
    static boolean seedBusy(MinecraftServer server, ResourceLocation region, int tier, int index) {
        // A run started without a seed has a null region and never matches, because equals(null)
        // is false.
        for (Run r : Runs.get(server).runs.values()) {
            if (region.equals(r.seedRegion) && r.tier == tier && r.seedIndex == index) return true;
        }
        return false;
    }

    // ---- starting ----

    /**
     * Begin a nightmare for this party, at this tier.
     *
     * @param number     the number the arena's plan is generated from.
     * @param seedRegion the region whose seed started this run, or null.
     * @param seedIndex  which seed of that region it was.
     */
    public static boolean start(List<ServerPlayer> party, int tier, long number,
                                @Nullable ResourceLocation seedRegion, int seedIndex) {
        // An empty party cannot start a run; the server is taken from the first member.
        if (party.isEmpty()) return false;
        MinecraftServer server = party.get(0).f_8924_;
        ServerLevel nightmare = server.m_129880_(ModDimensions.NIGHTMARE);
        // Every member is told when the nightmare dimension is not loaded.
        if (nightmare == null) {
            party.forEach(p -> Spell.say(p, "nightmare.shadowslave.missing"));
            return false;
        }

        Runs runs = Runs.get(server);
        // The id is taken before the later checks, so a failed start skips that id.
        long id = runs.nextId++;
        BlockPos origin = new BlockPos(ORIGIN_X, ORIGIN_Y, 1024 + (int) ((id % 100000) * SPACING));

        // Both the origin and the corner SPACING blocks away on X and Z must be inside the world
        // border.
        if (!nightmare.m_6857_().m_61937_(origin) || !nightmare.m_6857_().m_61937_(origin.m_7918_(SPACING, 0, SPACING))) {
            party.forEach(p -> Spell.say(p, "nightmare.shadowslave.outside_border"));
            return false;
        }

        // A null plan means there is no data to build this tier from.
        NightmarePlan plan = NightmarePlan.generate(number, tier, origin);
        if (plan == null) {
            party.forEach(p -> Spell.say(p, "second_nightmare.shadowslave.no_data"));
            return false;
        }

        // Whether the objective is HUNT is passed to the builder.
        boolean hunt = plan.objective.type() == NightmareData.Objective.Type.HUNT;
        NightmareBuilder.build(nightmare, plan, hunt);

        Run run = new Run();
        run.id = id;
        run.number = number;
        run.tier = tier;
        run.origin = origin;
        run.seedRegion = seedRegion;
        run.seedIndex = seedIndex;
        // At the start, members and inside both hold every member of the party.
        for (ServerPlayer p : party) {
            run.members.add(p.m_20148_());
            run.inside.add(p.m_20148_());
        }
        runs.runs.put(id, run);
        // Marks the saved data dirty so the new run is written with the world.
        runs.m_77762_();
        // Cached so the tick does not generate the plan again.
        PLANS.put(id, plan);

        Vec3 start = plan.start();
        for (ServerPlayer p : party) {
            // Remember where to send this player back to.
            CompoundTag home = new CompoundTag();
            // The home record holds the run id, the dimension, the position and the yaw; sendHome
            // reads and removes it.
            home.m_128356_("run", id);
            home.m_128359_("dim", p.m_9236_().m_46472_().m_135782_().toString());
            home.m_128347_("x", p.m_20185_());
            home.m_128347_("y", p.m_20186_());
            home.m_128347_("z", p.m_20189_());
            home.m_128350_("yaw", p.m_146908_());
            CompoundTag t = persisted(p);
            // Uses the literal value of PLAYER_KEY, which inRun and sendHome look up.
            t.m_128365_("shadowslave_second_nightmare", home);
            savePersisted(p, t);

            // Arrive dark and disoriented.
            move(p, nightmare, start, -90.0f);
            // Lasts 100 ticks (5 seconds) at amplifier 4, without the ambient flag and with hidden
            // particles.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 4, false, false));
            p.m_6330_(SoundEvents.f_215750_, SoundSource.PLAYERS, 0.8f, 0.5f);

            title(p, NightmareTiers.name(tier), Component.m_237115_(plan.setting.nameKey())
                .m_130946_(" · ").m_7220_(Component.m_237115_(plan.objective.nameKey())));
            Spell.say(p, "second_nightmare.shadowslave.start", Component.m_237115_(plan.setting.nameKey()));
            // The scaling notice is sent only when more than one player is in the party.
            if (party.size() > 1) Spell.whisper(p, "second_nightmare.shadowslave.scaled", party.size());
            // The goal message key comes from the objective type in lower case, so HUNT gives
            // "...goal.hunt".
            Spell.say(p, "second_nightmare.shadowslave.goal." + plan.objective.type().name().toLowerCase(Locale.ROOT));
        }

        // Seeded with the run number, so the same number places the same room creatures.
        RandomSource r = RandomSource.m_216335_(number);
        for (int i = 0; i < plan.rooms.size(); i++) {
            // Each room's creature count is scaled by the size of the party.
            int count = NightmareScaling.creatures(plan.rooms.get(i).creatures(), party.size());
            for (int k = 0; k < count; k++) spawnCreature(nightmare, run, plan, plan.spotIn(i, r), r, false);
        }
        return true;
    }

    // ---- the tick ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        // Copied and cleared before handling, so any death queued while the copy is being handled
        // waits for the next tick; entries for players who are offline or no longer inside a run
        // are dropped.
        if (!PENDING.isEmpty()) {
            Map<UUID, String> now = new HashMap<>(PENDING);
            PENDING.clear();
            now.forEach((id, why) -> {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                Run target = p == null ? null : Runs.get(server).of(id);
                if (target != null) fail(p, target, why, true);
            });
        }

        if (!ECHOES_BACK.isEmpty()) {
            // An entry stays until the server tick count reaches its time; then the echoes come
            // back if the player is online and alive, and the entry is removed either way.
            ECHOES_BACK.entrySet().removeIf(e -> {
                if (server.m_129921_() < e.getValue().at()) return false;
                ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
                if (p != null && p.m_6084_()) for (int slot : e.getValue().slots()) Echoes.summon(p, slot);
                return true;
            });
        }

        // Everything below runs every 10 ticks, twice a second.
        if (server.m_129921_() % 10 != 0) return;

        ServerLevel level = server.m_129880_(ModDimensions.NIGHTMARE);
        if (level == null) return;
        Runs runs = Runs.get(server);

        // Iterates a copy because endRun and win remove runs from the map during the loop.
        for (Run run : new ArrayList<>(runs.runs.values())) {
            NightmarePlan plan = plan(run);
            // A run whose plan cannot be generated is ended.
            if (plan == null) { endRun(server, run); continue; }
            tickRun(server, level, runs, run, plan);
        }
    }

    /**
     * Collects the players present in the nightmare dimension, fails those who left or fell, then
     * acts on the run's stage.
     */
    private static void tickRun(MinecraftServer server, ServerLevel level, Runs runs, Run run, NightmarePlan plan) {
        List<ServerPlayer> here = new ArrayList<>();
        // Copied because fail() removes players from inside while this loop runs.
        for (UUID id : new ArrayList<>(run.inside)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) continue; // logged out keeps their place
            if (p.m_9236_() != level) {
                // Left the dimension on their own, not by our teleport: out of the run.
                if (!MOVING.contains(id)) {
                    fail(p, run, "left", false);
                }
                continue;
            }
            // Fell far below the arena.
            if (p.m_20186_() < plan.lowestFloor() - 25) {
                fail(p, run, "fell", true);
                continue;
            }
            here.add(p);
        }
        // Ends the run once the last member is out; offline members keep it alive.
        if (run.inside.isEmpty()) { endRun(server, run); return; }
        if (here.isEmpty()) return; // nobody is in the dimension right now

        // Adds present players to the boss bar; it does nothing outside the BOSS stage.
        bar(run, plan, here);
        // True on every second check, since checks fall on ticks divisible by 10.
        boolean second = server.m_129921_() % 20 == 0;

        switch (run.stage) {
            case ROOMS -> {
                // Hunt: the door opens once none of the run's creatures remain.
                if (plan.objective.type() == NightmareData.Objective.Type.HUNT && !run.doorOpen && second) {
                    int left = count(level, plan, run, MOB_TAG);
                    if (left == 0) {
                        run.doorOpen = true;
                        NightmareBuilder.door(level, plan, false);
                        here.forEach(p -> Spell.say(p, "second_nightmare.shadowslave.hunt.done"));
                    } else if (server.m_129921_() % 200 == 0) {
                        here.forEach(p -> p.m_5661_(Component.m_237110_("second_nightmare.shadowslave.hunt.left", left)
                            .m_130940_(ChatFormatting.GRAY), true));
                    }
                }
                // Any present player inside the arena bounds starts the arena, whether or not the
                // hunt door is open.
                if (here.stream().anyMatch(p -> plan.inArena(p.m_20182_()))) enterArena(level, run, plan, here);
            }
            case TRIAL -> trial(level, run, plan, here);
            case BOSS -> tickBoss(level, run, plan, here);
            case DONE -> {
                // doneAt falls by one per 10-tick check, so a count of 6 waits 60 ticks before
                // win().
                if (--run.doneAt <= 0) win(server, run);
            }
            default -> { }
        }
        // Marks the data dirty after every check so timers and stages are saved.
        runs.m_77762_();
    }

    // ---- the arena ----

    private static void enterArena(ServerLevel level, Run run, NightmarePlan plan, List<ServerPlayer> here) {
        // Only SURVIVE goes through the TRIAL stage; every other objective goes straight to the
        // boss.
        switch (plan.objective.type()) {
            case SURVIVE -> {
                run.stage = TRIAL;
                int secs = NightmareScaling.surviveSeconds(plan);
                // Seconds become ticks: a 90-second trial sets the timer to 1800.
                run.timer = secs * 20;
                // Zero makes the first wave spawn on the first trial check.
                run.waveTimer = 0;
                here.forEach(p -> Spell.say(p, "second_nightmare.shadowslave.survive.begin", secs));
            }
            default -> startBoss(level, run, plan, here);
        }
    }

    private static void trial(ServerLevel level, Run run, NightmarePlan plan, List<ServerPlayer> here) {
        RandomSource r = level.f_46441_;
        // Wave size is scaled by the members of the run, not by the players present now.
        int size = NightmareScaling.waveSize(plan, run.members.size());

        if (!run.oldDefend && plan.objective.type() == NightmareData.Objective.Type.SURVIVE) {
            // Both timers lose 10 ticks because the trial runs once every 10 ticks.
            run.timer -= 10;
            run.waveTimer -= 10;
            if (run.waveTimer <= 0) {
                // The next wave is waveEvery seconds away: every 15 seconds gives 300 ticks.
                run.waveTimer = plan.objective.waveEvery() * 20;
                for (int i = 0; i < size; i++) spawnCreature(level, run, plan, plan.arenaRim(r), r, true);
            }
            // Shown in whole seconds, rounded down: 1790 ticks show 89.
            int secs = Math.max(0, run.timer / 20);
            here.forEach(p -> p.m_5661_(Component.m_237110_("second_nightmare.shadowslave.survive.left", secs)
                .m_130940_(ChatFormatting.GOLD), true));
            if (run.timer <= 0) startBoss(level, run, plan, here);
            return;
        }

        // Any other trial, including old defend runs: remove the old dreamer villagers and go to the boss.
        for (Villager v : level.m_6443_(Villager.class, plan.bounds(),
                e -> e.m_19880_().contains(OLD_DREAMER_TAG))) v.m_146870_();
        startBoss(level, run, plan, here);
    }

    /**
     * The stage is set first, so the next check follows the boss; present players are healed and
     * shown the boss title.
     */
    private static void startBoss(ServerLevel level, Run run, NightmarePlan plan, List<ServerPlayer> here) {
        run.stage = BOSS;
        spawnBoss(level, run, plan);
        for (ServerPlayer p : here) {
            p.m_5634_(p.m_21233_() / 2.0f); // heal by half of max health, not to full
            p.m_6330_(SoundEvents.f_11894_, SoundSource.HOSTILE, 1.0f, 0.6f);
            title(p, Component.m_237115_(plan.boss.nameKey()),
                Component.m_237115_("second_nightmare.shadowslave.boss_subtitle"));
        }
    }

    private static void tickBoss(ServerLevel level, Run run, NightmarePlan plan, List<ServerPlayer> here) {
        // The boss is looked up by UUID in the nightmare level; the lookup gives null when it is
        // unloaded or gone.
        Entity boss = run.boss == null ? null : level.m_8791_(run.boss);
        if (!(boss instanceof LivingEntity b) || !b.m_6084_()) {
            // Not counted gone until it has been missing for several checks in a row.
            if (++run.bossMissing < 10) return;
            run.bossMissing = 0;
            spawnBoss(level, run, plan);
            return;
        }
        run.bossMissing = 0;
        // A mob boss without a live target is pointed at the nearest present player.
        if (b instanceof Mob m && (m.m_5448_() == null || !m.m_5448_().m_6084_()) && !here.isEmpty()) {
            here.stream().min(Comparator.comparingDouble(p -> p.m_20280_(m))).ifPresent(m::m_6710_);
        }
        ServerBossEvent bar = BARS.get(run.id);
        // Bar progress is health over max health, clamped at 0.
        if (bar != null) bar.m_142711_(Math.max(0.0f, b.m_21223_() / b.m_21233_()));
    }

    // ---- spawning ----

    @Nullable
    private static Mob spawnCreature(ServerLevel level, Run run, NightmarePlan plan, Vec3 at,
                                     RandomSource r, boolean wave) {
        // Every run creature gets MOB_TAG and the run id; wave creatures also get WAVE_TAG.
        return makeCreature(level, plan, run.members.size(), at, r, mob -> {
            tag(mob, run, MOB_TAG);
            if (wave) mob.m_20049_(WAVE_TAG);
        });
    }

    private static void spawnBoss(ServerLevel level, Run run, NightmarePlan plan) {
        BlockPos c = plan.arenaCentre;
        // The boss stands half the arena radius east of the centre, one block above the arena
        // floor: radius 20 with centre x 8200 gives x 8210.
        Vec3 at = new Vec3(c.m_123341_() + plan.setting.arenaRadius() / 2.0, plan.arenaFloor() + 1, c.m_123343_() + 0.5);
        // A health share of 1.0 gives this boss the full scaled health; yaw 90 sets the direction
        // it faces.
        Mob mob = makeBoss(level, plan, run.members.size(), 1.0, at, 90.0f,
            m -> tag(m, run, BOSS_TAG));
        if (mob != null) run.boss = mob.m_20148_();
    }

    /**
     * A creature picked from the setting's list by weight, ranked and scaled for the tier and the
     * number of players.
     */
    @Nullable
    static Mob makeCreature(ServerLevel level, NightmarePlan plan, int players, Vec3 at,
                            RandomSource r, Consumer<Mob> tags) {
        // An empty creature list yields no creature.
        List<NightmareData.Creature> list = plan.setting.creatures();
        if (list.isEmpty()) return null;
        // Weighted pick: with weights 3 and 1 the total is 4 and pick is 0..3; pick 2 gives 2-3 =
        // -1, choosing the first, while pick 3 reaches 0 and then -1 on the second; total is held
        // at least 1 for the random call, and when every weight is zero the first entry stays
        // chosen.
        int total = list.stream().mapToInt(NightmareData.Creature::weight).sum();
        int pick = r.m_188503_(Math.max(1, total));
        NightmareData.Creature chosen = list.get(0);
        for (NightmareData.Creature c : list) {
            pick -= c.weight();
            if (pick < 0) { chosen = c; break; }
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(chosen.entity());
        // An unknown entity id or a type that is not a Mob yields null.
        if (type == null || !(type.m_20615_(level) instanceof Mob mob)) return null;

        // Placed at the given point with a random yaw.
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, r.m_188501_() * 360.0f, 0);
        // Tags are applied before the rank, scaling and spawn setup.
        tags.accept(mob);
        Creatures.assign(mob, NightmareScaling.rank(chosen.rank(), plan.tier));
        // onHurt reads this multiplier to scale the creature's hits on players.
        mob.getPersistentData().m_128350_(DAMAGE_KEY, (float) NightmareScaling.damage(plan.tier, players));
        // Spawn setup runs with the EVENT spawn type before the mob is added to the level.
        mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.EVENT, null, null);
        level.m_7967_(mob);
        // Health is scaled by party size after the mob is in the level.
        PartyScaling.scaleHealth(mob, players, DreamConfig.SN_HEALTH_PER_PLAYER.get());
        return mob;
    }

    /**
     * The plan's boss, scaled for the tier and the number of players.
     *
     * @param healthShare the fraction of the scaled boss health this boss gets.
     * @param at          where it spawns.
     * @param yaw         which way it faces.
     */
    @Nullable
    static Mob makeBoss(ServerLevel level, NightmarePlan plan, int players, double healthShare,
                        Vec3 at, float yaw, Consumer<Mob> tags) {
        // Creates the plan's boss, places it, tags it, sets its rank, name and damage multiplier,
        // then adds health, damage and armor modifiers for tier and party size.
        NightmareData.Boss def = plan.boss;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(def.entity());
        if (type == null || !(type.m_20615_(level) instanceof Mob mob)) return null;

        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        tags.accept(mob);
        // Every boss also carries this generic tag, besides whatever the caller adds.
        mob.m_20049_("shadowslave.nightmare_boss");
        Creatures.assign(mob, def.rank());
        mob.getPersistentData().m_128350_(DAMAGE_KEY, (float) NightmareScaling.damage(plan.tier, players));
        mob.m_6593_(Component.m_237115_(def.nameKey()).m_130940_(ChatFormatting.DARK_RED));
        level.m_7967_(mob);

        AttributeInstance hp = mob.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            // The old modifier is removed before the current value is read, so the top-up is
            // measured from the unmodified health: a target of 300 with 200 now adds 100, and no
            // modifier is added when the current value already reaches the target.
            hp.m_22120_(BOSS_HEALTH);
            double add = NightmareScaling.bossHealth(def.health(), plan.tier, players) * healthShare - hp.m_22135_();
            if (add > 0) hp.m_22125_(new AttributeModifier(BOSS_HEALTH, "Second Nightmare boss",
                add, AttributeModifier.Operation.ADDITION));
        }
        AttributeInstance dmg = mob.m_21051_(Attributes.f_22281_);
        // MULTIPLY_TOTAL by damage minus one turns a factor of 1.5 into +0.5, so total damage
        // becomes 1.5 times; factors of 1.0 or lower add nothing.
        if (dmg != null && dmg.m_22111_(BOSS_DAMAGE) == null && def.damage() > 1.0) {
            dmg.m_22125_(new AttributeModifier(BOSS_DAMAGE, "Second Nightmare boss",
                def.damage() - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        AttributeInstance armor = mob.m_21051_(Attributes.f_22284_);
        // Armor is the boss's own value plus a bonus by party size, added only when positive.
        double armorAdd = def.armor() + NightmareScaling.bossArmor(players);
        if (armor != null && armor.m_22111_(BOSS_ARMOR) == null && armorAdd > 0) {
            armor.m_22125_(new AttributeModifier(BOSS_ARMOR, "Second Nightmare boss",
                armorAdd, AttributeModifier.Operation.ADDITION));
        }
        AttributeInstance kb = mob.m_21051_(Attributes.f_22278_);
        // The knockback resistance base value is raised to at least 0.8.
        if (kb != null) kb.m_22100_(Math.max(kb.m_22115_(), 0.8));

        // Health is set to the new maximum so the boss starts at full strength.
        mob.m_21153_(mob.m_21233_());
        mob.m_21530_();
        return mob;
    }

    /**
     * Writes the run id onto the creature and keeps it from despawning; belongs() reads the id
     * back.
     */
    private static void tag(Mob mob, Run run, String tag) {
        mob.m_20049_(tag);
        mob.getPersistentData().m_128356_(RUN_KEY, run.id);
        mob.m_21530_();
    }

    private static boolean belongs(Entity e, Run run) {
        // Creatures without the key read 0, which no run id uses.
        return e.getPersistentData().m_128454_(RUN_KEY) == run.id;
    }

    private static int count(ServerLevel level, NightmarePlan plan, Run run, String tag) {
        // Counts only living mobs inside the plan bounds that have the tag and belong to this run.
        return level.m_6443_(Mob.class, plan.bounds(), m -> m.m_6084_() && m.m_19880_().contains(tag)
            && belongs(m, run)).size();
    }

    // ---- death ----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at HIGH priority, so the cancel comes before normal-priority listeners.
        LivingEntity e = event.getEntity();
        // Client-side deaths are ignored.
        if (e.m_9236_().m_5776_()) return;

        // A run member dying in the nightmare is kept alive at 1 health and queued for fail() on
        // the next tick; one damage type gives the reason "fell", every other "fell_in_battle".
        if (e instanceof ServerPlayer sp && sp.m_9236_().m_46472_() == ModDimensions.NIGHTMARE && inRun(sp)) {
            Run run = Runs.get(sp.f_8924_).of(sp.m_20148_());
            if (run != null) {
                event.setCanceled(true);
                sp.m_21153_(1.0f);
                PENDING.put(sp.m_20148_(),
                    event.getSource().m_276093_(DamageTypes.f_268724_) ? "fell" : "fell_in_battle");
            }
            // When no run holds the player, the death is not cancelled and goes on normally.
            return;
        }

        // Only the current boss of a run in the BOSS stage finishes that run; other tagged bosses
        // are ignored.
        if (e.m_19880_().contains(BOSS_TAG) && e.m_20194_() != null) {
            long id = e.getPersistentData().m_128454_(RUN_KEY);
            Runs runs = Runs.get(e.m_20194_());
            Run run = runs.runs.get(id);
            if (run == null || run.stage != BOSS || !e.m_20148_().equals(run.boss)) return;
            run.stage = DONE;
            run.doneAt = 6; // six run checks, about three seconds, then home
            runs.m_77762_();
            for (UUID u : run.inside) {
                ServerPlayer p = e.m_20194_().m_6846_().m_11259_(u);
                if (p != null) Spell.say(p, "second_nightmare.shadowslave.boss_slain");
            }
        }
    }

    /** Applies a run creature's damage multiplier to its hits on players. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Applies to any attacking entity that carries a multiplier, bosses included; a missing
        // key reads 0 and is skipped, and 1.5 turns a 4-damage hit into 6.
        Entity src = event.getSource().m_7639_();
        if (src == null || !(event.getEntity() instanceof Player)) return;
        float mult = src.getPersistentData().m_128457_(DAMAGE_KEY);
        if (mult > 0 && mult != 1.0f) event.setAmount(event.getAmount() * mult);
    }

    /**
     * Matches MOB_TAG only; bosses are tagged with BOSS_TAG instead, so their drops are not
     * cancelled here.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Run creatures drop nothing.
        if (event.getEntity().m_19880_().contains(MOB_TAG)) event.setCanceled(true);
    }

    // ---- login ----

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Owed rewards are handled first, and such a player is sent home without the second check.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        Runs runs = Runs.get(sp.f_8924_);

        // Removing the entry pays it only once; the data is marked dirty so the removal is saved.
        Integer owedTier = runs.owed.remove(sp.m_20148_());
        if (owedTier != null) {
            runs.m_77762_();
            reward(sp, owedTier);
            sendHome(sp);
            return;
        }
        // A home record with no run holding the player means the run is gone; sendHome both
        // teleports and clears the record.
        if (inRun(sp) && runs.of(sp.m_20148_()) == null) {
            // The run ended while they were away.
            sendHome(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the leaving player from every boss bar.
        for (ServerBossEvent bar : BARS.values())
            if (event.getEntity() instanceof ServerPlayer sp) bar.m_6539_(sp);
    }

    // ---- leaving ----

    /** Abandons the player's run, counted as a failure. */
    public static boolean leave(ServerPlayer sp) {
        // Returns false when the player is in no run; otherwise the exit counts as a failure with
        // a teleport home.
        Run run = Runs.get(sp.f_8924_).of(sp.m_20148_());
        if (run == null) return false;
        fail(sp, run, "left", true);
        return true;
    }

    /** Takes a player out of a run as a failure: cooldown, the way home and the configured penalty. */
    private static void fail(ServerPlayer sp, Run run, String why, boolean teleport) {
        // Takes the player out of the run and its bar, then restores health to at least half of
        // max, clears effects, fire and fall distance before the cooldown and the way home.
        Runs runs = Runs.get(sp.f_8924_);
        run.inside.remove(sp.m_20148_());
        runs.m_77762_();

        ServerBossEvent bar = BARS.get(run.id);
        if (bar != null) bar.m_6539_(sp);
        sp.m_21153_(Math.max(1.0f, sp.m_21233_() / 2.0f));
        sp.m_21219_();
        sp.m_20095_();
        sp.m_183634_();

        CompoundTag t = persisted(sp);
        // Cooldown minutes become ticks: a 10-minute setting adds 12000 to the current game time.
        t.m_128356_(COOLDOWN_KEY, sp.f_8924_.m_129783_().m_46467_()
            + (long) DreamConfig.SN_FAIL_COOLDOWN.get() * 60 * 20);
        savePersisted(sp, t);

        // Without a teleport, used when the player already left the dimension alone, only the home
        // record is removed.
        if (teleport) sendHome(sp); else clearHome(sp);

        Spell.say(sp, "second_nightmare.shadowslave.fail." + why);
        // A penalty starting with "raid" begins a raid and one ending with "reroll" rerolls the
        // aspect, so a value with both does both.
        String penalty = DreamConfig.SN_FAIL_PENALTY.get();
        if (penalty.startsWith("raid")) NightmareRaid.begin(sp, run.number, run.tier);
        if (penalty.endsWith("reroll")) {
            SoulData data = SoulDataHelper.get(sp).orElse(null);
            // Only a player who already has an aspect is rerolled.
            if (data != null && data.getAspect() != null) {
                ResourceLocation rolled = Aspects.roll(sp.m_217043_(), data);
                Abilities.changeAspect(sp, rolled);
                Spell.say(sp, "second_nightmare.shadowslave.fail.reroll",
                    Component.m_237115_(Aspects.translationKey(rolled)));
            }
        }
        sp.m_6330_(SoundEvents.f_11880_, SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    // ---- winning ----

    private static void win(MinecraftServer server, Run run) {
        // Online members are paid and sent home; offline ones are recorded as owed at the run's
        // tier and paid in onLogin.
        Runs runs = Runs.get(server);
        for (UUID id : new ArrayList<>(run.inside)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) { runs.owed.put(id, run.tier); continue; } // paid when they are here to hear it
            reward(p, run.tier);
            sendHome(p);
        }
        // The seed is consumed once for the whole party, from the gate list or the region's seeds
        // depending on the region id.
        run.inside.clear();
        // The seed is spent once for the whole party, from the Overworld gates or the region's seeds.
        if (run.seedRegion != null) {
            if (OverworldGates.ID.equals(run.seedRegion)) OverworldGates.consume(server, run.tier, run.seedIndex);
            else NightmareSeeds.consume(server, run.seedRegion, run.tier, run.seedIndex);
        }
        // Removes the run and clears up its creatures.
        endRun(server, run);
    }

    /** Pays one member for a won run: rank, guide entry, shards, coins, memories and a chance at a thread. */
    private static void reward(ServerPlayer sp, int tier) {
        // Without soul data the player gets nothing, not even the guide entry.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;

        // Advancing sets the reward rank, resets fragments to 0 and refills abilities.
        boolean advances = NightmareTiers.advances(data, tier);
        Rank to = NightmareTiers.rewardRank(tier);
        if (advances) {
            SoulDataHelper.modify(sp, d -> { d.setRank(to); d.setFragments(0); });
            Abilities.refill(sp);
        }
        NightmareTiers.markCleared(sp, tier);
        // The fifth tier and beyond conquer the Sacred Road; the others grant their guide entry.
        if (tier >= 5) SacredRoad.conquered(sp, advances);
        else Guide.grant(sp, tier == 4 ? "fourth_nightmare" : tier == 3 ? "third_nightmare" : "second_nightmare");
        Quests.event(sp, "nightmare_cleared");

        // Depth is tier minus one, at least 1: tier 2 gives 1 and tier 4 gives 3, so 5 shards in
        // the config pay 15 at tier 4.
        int depth = Math.max(1, tier - 1);
        int shards = DreamConfig.SN_FALLEN_SHARDS.get() * depth;
        if (shards > 0) give(sp, new ItemStack(ModItems.FALLEN_SOUL_SHARD.get(), shards));
        long coins = (long) SoulConfig.ECON_NIGHTMARE_COINS.get() * depth;
        if (coins > 0) Wallet.add(sp, Currency.COINS, coins);

        // Memories are drawn from the tradeable ones, one tier above the nightmare, capped at 4;
        // the fifth tier and beyond pay tier 6.
        List<ResourceLocation> pool = new ArrayList<>();
        MemoryLoader.all().forEach(def -> { if (MemoryTrading.tradeable(def.id())) pool.add(def.id()); });
        // Memory tier: tier 2 gives 3, tiers 3 and 4 give 4, tier 5 and up give 6.
        int memoryTier = tier >= 5 ? 6 : Math.min(4, tier + 1);

        // Great soul shards are paid from tier 4: 2 at tier 4 and 5 beyond it.
        if (tier >= 4) give(sp, new ItemStack(ModItems.GREAT_SOUL_SHARD.get(), tier >= 5 ? 5 : 2));
        // Two memories from tier 4 on, otherwise one, each drawn independently so repeats are
        // possible; none when nothing is tradeable.
        for (int i = 0; i < (tier >= 4 ? 2 : 1) && !pool.isEmpty(); i++) {
            MemoryTrading.receive(sp, pool.get(sp.m_217043_().m_188503_(pool.size())), memoryTier, 1, 0, false);
        }

        // The chance of a Severed Thread grows with the tier.
        double thread = DreamConfig.SN_REROLL_CHANCE.get() + 0.15 * (tier - 2);
        // The chance is the configured base plus 0.15 per tier above 2: a base of 0.1 gives 0.4 at
        // tier 4 and 0.55 at tier 5.
        if (sp.m_217043_().m_188500_() < thread) give(sp, new ItemStack(ModItems.SEVERED_THREAD.get()));

        sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 0.9f);
        title(sp, Component.m_237115_("second_nightmare.shadowslave.win.title"),
            advances
                ? Component.m_237110_("second_nightmare.shadowslave.win.rank", Component.m_237115_(to.translationKey()))
                : Component.m_237115_("second_nightmare.shadowslave.win.again"));
        if (advances) {
            Spell.say(sp, "second_nightmare.shadowslave.win.rank_chat",
                NightmareTiers.name(tier), Component.m_237115_(to.translationKey()));
            // The message takes the shard count and the memory tier name.
            Spell.say(sp, tier == 2 ? "second_nightmare.shadowslave.win.2" : "second_nightmare.shadowslave.win.deeper",
                shards, Component.m_237115_("memory.shadowslave.tier." + memoryTier));
            // Tiers below 4 point to the next tier and tier 4 points to the road; tier 5 and up
            // get no hint.
            if (tier < 4) Spell.whisper(sp, "second_nightmare.shadowslave.win.next",
                NightmareTiers.name(tier + 1));
            else if (tier == 4) Spell.whisper(sp, "second_nightmare.shadowslave.win.road");
        } else {
            Spell.say(sp, "second_nightmare.shadowslave.win.again_chat");
        }
    }

    // ---- ending ----

    private static void endRun(MinecraftServer server, Run run) {
        // Drops the run from the saved data, the plan cache and the boss bars, removing every
        // player from the bar.
        Runs runs = Runs.get(server);
        runs.runs.remove(run.id);
        runs.m_77762_();
        PLANS.remove(run.id);
        ServerBossEvent bar = BARS.remove(run.id);
        if (bar != null) bar.m_7706_();

        // Remove every non-player creature the run left behind.
        ServerLevel level = server.m_129880_(ModDimensions.NIGHTMARE);
        if (level == null) return;
        // The plan is generated again here because the cached plan is already gone; without the
        // dimension or a plan, any leftover creatures stay.
        NightmarePlan plan = NightmarePlan.generate(run.number, run.tier, run.origin);
        if (plan == null) return;
        for (Entity e : level.m_6443_(LivingEntity.class, plan.bounds(),
            entity -> !(entity instanceof Player) && belongs(entity, run))) {
            // Only non-player living entities inside the bounds that carry this run's id are
            // discarded.
            e.m_146870_();
        }
    }

    // ---- helpers ----

    @Nullable
    private static NightmarePlan plan(Run run) {
        // computeIfAbsent stores nothing when generate returns null, so the next call tries again.
        return PLANS.computeIfAbsent(run.id, k -> NightmarePlan.generate(run.number, run.tier, run.origin));
    }

    private static void bar(Run run, NightmarePlan plan, List<ServerPlayer> here) {
        // Bars exist only in the BOSS stage.
        if (run.stage != BOSS) return;
        // Created on the first boss-stage check, purple with 12 notches.
        ServerBossEvent bar = BARS.computeIfAbsent(run.id, k -> new ServerBossEvent(
            Component.m_237115_(plan.boss.nameKey()), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_12));
        for (ServerPlayer p : here) {
            // Adds only the present players not already shown the bar.
            if (!bar.m_8324_().contains(p)) bar.m_6543_(p);
        }
    }

    /**
     * The record is read, then removed and written back before the teleport, so a second call
     * finds no record.
     */
    private static void sendHome(ServerPlayer sp) {
        CompoundTag t = persisted(sp);
        CompoundTag home = t.m_128469_(PLAYER_KEY);
        t.m_128473_(PLAYER_KEY);
        savePersisted(sp, t);

        ServerLevel to = null;
        ResourceLocation dim = ResourceLocation.m_135820_(home.m_128461_("dim"));
        if (dim != null) to = sp.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        // An unknown dimension, or a record that points at the nightmare itself, sends the player
        // to the overworld's shared spawn instead.
        if (to == null || to.m_46472_() == ModDimensions.NIGHTMARE) {
            to = sp.f_8924_.m_129783_();
            BlockPos spawn = to.m_220360_();
            move(sp, to, Vec3.m_82539_(spawn), 0);
        } else {
            move(sp, to, new Vec3(home.m_128459_("x"), home.m_128459_("y"), home.m_128459_("z")), home.m_128457_("yaw"));
        }
    }

    private static void clearHome(ServerPlayer sp) {
        CompoundTag t = persisted(sp);
        t.m_128473_(PLAYER_KEY);
        savePersisted(sp, t);
    }

    /**
     * Before a dimension change, notes which echo slots are summoned so they can be summoned again
     * 10 ticks after arrival.
     */
    private static void move(ServerPlayer sp, ServerLevel to, Vec3 at, float yaw) {
        List<Integer> echoes = new ArrayList<>();
        boolean crossing = sp.m_9236_() != to;
        if (crossing) SoulDataHelper.get(sp).ifPresent(d -> {
            for (int i = 0; i < d.getEchoes().size(); i++)
                if (d.getEchoes().get(i).summoned) echoes.add(i);
        });
        // Added before the teleport and removed in finally, so a failing teleport does not leave
        // the player marked as moving.
        MOVING.add(sp.m_20148_());
        try {
            sp.m_8999_(to, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        } finally {
            MOVING.remove(sp.m_20148_());
        }
        // Soul data is refreshed after every move, whether or not the dimension changed.
        SoulDataHelper.refresh(sp);
        if (!echoes.isEmpty()) ECHOES_BACK.put(sp.m_20148_(),
            new EchoReturn(echoes, sp.f_8924_.m_129921_() + 10));
    }

    private static void give(ServerPlayer sp, ItemStack stack) {
        // Whatever does not fit in the inventory is dropped at the player.
        if (!sp.m_150109_().m_36054_(stack)) sp.m_36176_(stack, false);
    }

    /**
     * Reads the "PlayerPersisted" sub-compound, which Forge carries over when the player entity is
     * recreated after death.
     */
    private static CompoundTag persisted(Player p) {
        return p.getPersistentData().m_128469_("PlayerPersisted");
    }

    private static void savePersisted(Player p, CompoundTag t) {
        // The tag is written back under the same key so that changes made to it are kept.
        p.getPersistentData().m_128365_("PlayerPersisted", t);
    }

    private static void title(ServerPlayer sp, Component title, Component subtitle) {
        // Fade in 10, stay 60, fade out 20 ticks; the subtitle is sent before the title, which is
        // the packet that shows both.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
            subtitle.m_6881_().m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
            title.m_6881_().m_130940_(ChatFormatting.DARK_PURPLE)));
    }

    /** One summary line per active run. */
    public static List<String> describe(MinecraftServer server) {
        // Each line has the run id, tier, number, numeric stage and players inside, plus setting,
        // objective and boss ids when a plan exists.
        List<String> out = new ArrayList<>();
        for (Run r : Runs.get(server).runs.values()) {
            NightmarePlan p = plan(r);
            out.add("#" + r.id + " tier " + r.tier + " number " + r.number + " stage " + r.stage
                + " players " + r.inside.size()
                + (p == null ? "" : " " + p.setting.id() + " / " + p.objective.id() + " / " + p.boss.id()));
        }
        return out;
    }

    /**
     * Only static members; no instances are made.
     */
    private SecondNightmare() { }
}
