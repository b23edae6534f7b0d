/*
 * Runs the southern side of the mod: the crossing between the overworld and the south, the
 * one-time Falcon Scott build and the overworld harbour, timed blizzards, creature spawning and
 * culling, and the player and admin commands. A crossing is an in-memory entry from player to end
 * time. sail adds it, and the END-phase server tick drains it, landing each player through arrive
 * or home. Lasting per-world state sits in the nested Data saved data. The voyage and blizzard
 * deadlines are both compared against now(), so they share one clock. The tick spreads its
 * periodic work over different tick remainders, so the harbour check, spawning, safe-area culling
 * and far despawns do not all run on the same tick.
 */
package com.talnolix.south;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.npc.Npcs;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.StepBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Southern Quadrant dimension: the voyage there and back, the Falcon Scott build, its
 * blizzards, creature spawning and the south commands.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SouthernQuadrant {

    /**
     * ResourceKey instances are interned, which is why in() and onPortal can compare a level's key
     * to this constant with ==.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            TalnoLix.id("southern_quadrant"));

    /**
     * spawn() adds this tag to each mob it creates; southMobs, keepSafe and despawnFar pick out
     * southern creatures by it.
     */
    public static final String MOB_TAG = "shadowslave_south_mob";

    /**
     * These NPC ids tie together three things: the talk handlers registered below, the Npcs.place
     * calls that put the NPCs in the world, and sail's Npcs.near check.
     */
    public static final String HARBOUR_MASTER = "south_harbour_master";
    public static final String CAPTAIN = "south_captain";
    public static final String QUARTERMASTER = "south_quartermaster";

    /**
     * A crossing lasts this many ticks: 100 ticks at 20 per second is five seconds. sail also
     * sizes the crossing's effects from this value.
     */
    static final int VOYAGE_TICKS = 100;

    /** When each player's crossing ends, in world time. */
    private static final Map<UUID, Long> VOYAGES = new HashMap<>();

    /**
     * spawn() never picks a creature whose entity id path is in this set.
     */
    private static final Set<String> NOT_HERE;

    static {
        // Registered when the class initialises. The flag passed to offerVoyage is true for the
        // harbour master, so it offers the southbound crossing, and false for the captain, so it
        // offers the trip home.
        Npcs.onTalk(HARBOUR_MASTER, sp -> offerVoyage(sp, true));
        Npcs.onTalk(CAPTAIN, sp -> offerVoyage(sp, false));
        Npcs.onTalk(QUARTERMASTER, SouthernQuadrant::quartermaster);
        NOT_HERE = Set.of(
                "lake_lurker", "dark_sea_wretch", "sunken_sentinel", "abyss_crawler");
    }

    private SouthernQuadrant() {}

    /** Per-world state of the south. */
    public static final class Data extends SavedData {
        /**
         * Set only in the build's completion callback, so it stays false while the steps are still
         * running. The rebuild command clears it.
         */
        public boolean built;
        /** Where the harbour was built. Null until it is built. */
        @Nullable BlockPos harbour;
        /**
         * End of the current blizzard, on the now() clock. blizzard() reports true while now is
         * below it.
         */
        long blizzardUntil;
        /**
         * Earliest start of the next blizzard. A value of 0 means nothing is scheduled yet, and
         * weather() takes that as its cue to schedule the first one.
         */
        long nextBlizzard;

        /** The shared campaign state. {@link Campaign} owns the rules. */
        public net.minecraft.nbt.CompoundTag campaign = new net.minecraft.nbt.CompoundTag();

        /**
         * Loads the single instance stored under shadowslave_south, or creates it, in the same
         * level that now() reads its time from, so every caller shares one object.
         */
        public static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(
                    Data::load, Data::new, "shadowslave_south");
        }

        /**
         * Reads back exactly the keys m_7176_ writes. The harbour key is checked before reading
         * because it is written only when harbour is set, so a world without a harbour loads with
         * harbour null.
         */
        static Data load(net.minecraft.nbt.CompoundTag t) {
            Data d = new Data();
            d.built = t.m_128471_("built");
            if (t.m_128441_("harbour")) d.harbour = BlockPos.m_122022_(t.m_128454_("harbour"));
            d.blizzardUntil = t.m_128454_("blizzardUntil");
            d.nextBlizzard = t.m_128454_("nextBlizzard");
            d.campaign = t.m_128469_("campaign");
            return d;
        }

        @Override
        public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag t) {
            t.m_128379_("built", built);
            if (harbour != null) t.m_128356_("harbour", harbour.m_121878_());
            t.m_128356_("blizzardUntil", blizzardUntil);
            t.m_128356_("nextBlizzard", nextBlizzard);
            t.m_128365_("campaign", campaign);
            return t;
        }
    }

    /**
     * Null when the server has no level for DIMENSION. ensureBuilt, arrive and the tick all return
     * early in that case.
     */
    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(DIMENSION);
    }

    public static boolean in(Entity e) {
        return e.m_9236_().m_46472_() == DIMENSION;
    }

    /** Overworld game time, which all of the south's timers run on. */
    static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * True only while the config switch is on and now is before blizzardUntil. Turning the switch
     * off hides a running blizzard at once without changing the stored times.
     */
    public static boolean blizzard(MinecraftServer server) {
        return SoulConfig.SOUTH_BLIZZARDS.get() && now(server) < Data.get(server).blizzardUntil;
    }

    /**
     * Players without soul data count as Rank.NONE, so they fail sail's Awakened check.
     */
    static Rank rankOf(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE);
    }

    // ---- lifecycle ----

    /** Queues the Falcon Scott build once; its NPCs are placed when it finishes. */
    public static void ensureBuilt(MinecraftServer server) {
        Data d = Data.get(server);
        ServerLevel level = level(server);
        // The built flag is tested first, so once the build has finished this returns without
        // touching StepBuilder.
        if (d.built || level == null) return;
        // The completion callback stores the flag first and then places the captain and
        // quartermaster at their FalconScott positions, both facing 180.
        StepBuilder.queue("Falcon Scott", FalconScott.steps(level, () -> {
            d.built = true;
            d.m_77762_();
            Npcs.place(server, CAPTAIN, DIMENSION, FalconScott.CAPTAIN, 180f,
                    VillagerProfession.f_35591_, "south.shadowslave.npc.captain", ChatFormatting.AQUA);
            Npcs.place(server, QUARTERMASTER, DIMENSION, FalconScott.QUARTERMASTER, 180f,
                    VillagerProfession.f_35588_, "south.shadowslave.npc.quartermaster",
                    ChatFormatting.GOLD);
        }));
    }

    /** Runs the Falcon Scott build immediately instead of spreading it over ticks. */
    public static void ensureBuiltNow(MinecraftServer server) {
        // Queues the build first, which does nothing once built, and then runs the queue named
        // Falcon Scott. That name must match the one ensureBuilt queues under.
        ensureBuilt(server);
        StepBuilder.runNow("Falcon Scott");
    }

    /** Builds the overworld harbour and places its harbour master. */
    public static void buildHarbour(MinecraftServer server) {
        // Called from the tick once a player comes near spawn, and from /ss south harbour. The
        // stored position is what home() later lands players at. The harbour master faces -90.
        Data d = Data.get(server);
        BlockPos at = FalconScott.harbour(server.m_129783_());
        d.harbour = at;
        d.m_77762_();
        Npcs.place(server, HARBOUR_MASTER, Level.f_46428_, at, -90f, VillagerProfession.f_35591_,
                "south.shadowslave.npc.harbour_master", ChatFormatting.AQUA);
        TalnoLix.LOGGER.info("Shadow Slave: built the southern harbour at {}", at.m_123344_());
    }

    // ---- autonomous NPCs ----

    static void offerVoyage(ServerPlayer sp, boolean south) {
        // The south flag picks both the greeting and the button text. Either way the button runs
        // /south sail, and sail itself decides the direction from the player's current dimension.
        sp.m_213846_(Component.m_237115_(south
                ? "south.shadowslave.harbour_hello" : "south.shadowslave.captain_hello")
                .m_130940_(ChatFormatting.AQUA));
        sp.m_213846_(Npcs.button(south
                ? "south.shadowslave.button_sail_south" : "south.shadowslave.button_sail_home",
                "/south sail", ChatFormatting.GREEN));
    }

    static void quartermaster(ServerPlayer sp) {
        sp.m_213846_(Component.m_237115_("south.shadowslave.quartermaster_hello")
                .m_130940_(ChatFormatting.GOLD));
        // After the greeting, each line of the campaign report is sent as its own message.
        for (Component line : Campaign.report(sp)) sp.m_213846_(line);
    }

    // ---- voyages ----

    /** Starts a crossing from the nearby harbour master or captain; it ends in the server tick. */
    public static int sail(ServerPlayer sp) {
        // Returns 0 on any refusal and 1 when a crossing starts; the /south sail command passes
        // this back as its result.
        if (!SoulConfig.SOUTH_ENABLED.get()) return refuse(sp, "south.shadowslave.disabled");
        boolean fromSouth = in(sp);
        // In the south the captain must be within 12 blocks; anywhere else the harbour master must
        // be.
        if (!Npcs.near(sp, fromSouth ? CAPTAIN : HARBOUR_MASTER, 12)) {
            return refuse(sp, "south.shadowslave.no_ship");
        }
        // Anyone may sail home; sailing south needs at least Awakened rank.
        if (!fromSouth && !rankOf(sp).atLeast(Rank.AWAKENED)) {
            return refuse(sp, "south.shadowslave.too_weak");
        }
        // A crossing already under way is neither restarted nor extended, and this returns 0
        // without a message.
        if (VOYAGES.containsKey(sp.m_20148_())) return 0;

        // The end time is now plus VOYAGE_TICKS. For example, a start at now 5000 is landed on the
        // first END tick with now at or above 5100.
        VOYAGES.put(sp.m_20148_(), now(sp.f_8924_) + VOYAGE_TICKS);

        // Nausea and heavy slowness for the length of the crossing.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19610_, VOYAGE_TICKS + 30, 0, true, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, VOYAGE_TICKS, 4, true, false));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11707_, SoundSource.PLAYERS, 1.5f, 0.6f);

        Spell.say(sp, fromSouth ? "south.shadowslave.sailing_home" : "south.shadowslave.sailing_south");
        return 1;
    }

    private static int refuse(ServerPlayer sp, String key) {
        sp.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.RED));
        return 0;
    }

    /** Lands a finished crossing on the southern shore. */
    public static void arrive(ServerPlayer sp) {
        // /ss south go also calls this directly, skipping the crossing, the ship check and the
        // rank check.
        ServerLevel level = level(sp.f_8924_);
        if (level == null) return;
        // Finishing the build before the move means the area around FalconScott.ARRIVAL is in
        // place when the player reaches it.
        ensureBuiltNow(sp.f_8924_);
        BlockPos a = FalconScott.ARRIVAL;
        // Adding 0.5 to x and z centres the player on the arrival block.
        sp.m_8999_(level, a.m_123341_() + 0.5, a.m_123342_(), a.m_123343_() + 0.5, 0f, 0f);
        sp.f_19789_ = 0;
        // The first landing gets its own greeting.
        var tag = persisted(sp);
        // The flag is read before it is set, so only the first landing per player sees
        // arrive_first.
        boolean first = !tag.m_128471_("shadowslave_south_visited");
        tag.m_128379_("shadowslave_south_visited", true);

        story(sp, "sailed");
        Spell.say(sp, first ? "south.shadowslave.arrive_first" : "south.shadowslave.arrive");
        TalnoLix.LOGGER.info("Shadow Slave: {} landed in the Southern Quadrant",
                sp.m_36316_().getName());
    }

    /** Lands a crossing back in the overworld. */
    public static void home(ServerPlayer sp) {
        // Called for homebound crossings from the tick and by /ss south home.
        ServerLevel overworld = sp.f_8924_.m_129783_();
        // At the harbour if it has been built, otherwise at world spawn.
        BlockPos harbour = Data.get(sp.f_8924_).harbour;
        BlockPos at;
        if (harbour != null) {
            at = FalconScott.harbourArrival(harbour);
        } else {
            BlockPos spawn = overworld.m_220360_();
            // Shifting right by 4 turns block coordinates into chunk coordinates; for example, x =
            // 100 gives chunk 6. The chunk holding spawn is requested before its surface height is
            // read.
            overworld.m_6325_(spawn.m_123341_() >> 4, spawn.m_123343_() >> 4);
            at = new BlockPos(spawn.m_123341_(), overworld.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.m_123341_(), spawn.m_123343_()), spawn.m_123343_());
        }
        sp.m_8999_(overworld, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 90f, 0f);
        sp.f_19789_ = 0;
        // Leaving the south clears the cold.
        Cold.reset(sp);
        Spell.say(sp, "south.shadowslave.home");
    }

    /**
     * Creates the story sub-tag the first time it is needed. Flags are only ever set to true here,
     * never cleared.
     */
    public static void story(ServerPlayer sp, String flag) {
        var tag = persisted(sp);
        if (!tag.m_128441_("shadowslave_south_story")) {
            tag.m_128365_("shadowslave_south_story", new net.minecraft.nbt.CompoundTag());
        }
        tag.m_128469_("shadowslave_south_story").m_128379_(flag, true);
    }

    /**
     * Returns the PlayerPersisted sub-tag of the player's persistent data, creating it when
     * absent. The visited flag and the story flags both live inside it.
     */
    public static net.minecraft.nbt.CompoundTag persisted(ServerPlayer sp) {
        net.minecraft.nbt.CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new net.minecraft.nbt.CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    // ---- ticking ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase runs this work once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int tick = server.m_129921_();
        long now = now(server);

        if (!VOYAGES.isEmpty()) {
            // The loop works on a copy because it removes entries and may put one back.
            for (var entry : new ArrayList<>(VOYAGES.entrySet())) {
                if (now < entry.getValue()) continue;
                // Each due entry is removed before landing; a southbound traveller still waiting
                // on the build is put back just below.
                VOYAGES.remove(entry.getKey());
                ServerPlayer sp = server.m_6846_().m_11259_(entry.getKey());
                // A player who is offline or not alive loses the crossing without being moved.
                if (sp == null || !sp.m_6084_()) continue;
                if (in(sp)) home(sp); else {
                    // Wait for the southern build before landing anyone there.
                    if (!Data.get(server).built) {
                        ensureBuilt(server);
                        VOYAGES.put(sp.m_20148_(), now + 20);
                    } else arrive(sp);
                }
            }
        }

        // Everything below runs once every 20 ticks, on ticks that leave 7 mod 20. The finer
        // checks use periods of 40 and 200 with remainders 7, 27 and 47, each of which also leaves
        // 7 mod 20, so they can fire here. Spawning and keepSafe therefore take turns every 20
        // ticks.
        if (tick % 20 != 7) return;
        Data d = Data.get(server);

        // The harbour is built once any player comes within 200 blocks of world spawn.
        if (d.harbour == null && SoulConfig.SOUTH_ENABLED.get() && tick % 200 == 7) {
            BlockPos spawn = server.m_129783_().m_220360_();
            for (ServerPlayer sp : server.m_129783_().m_6907_()) {
                // Building the harbour sets harbour, so this check stops running after the first
                // build. The break ensures it is built at most once per check.
                if (sp.m_20183_().m_123314_(spawn, 200)) { buildHarbour(server); break; }
            }
        }

        ServerLevel level = level(server);
        // None of the south's weather or creature work runs while no player is there.
        if (level == null || level.m_6907_().isEmpty()) return;

        weather(server, d, level, now);

        if (tick % 40 == 7) {
            // The mob list is gathered once per spawning pass and shared by every player, so a mob
            // spawned for one player is not counted in a later player's cap during the same pass.
            List<Mob> mobs = southMobs(level);
            for (ServerPlayer sp : new ArrayList<>(level.m_6907_())) {
                if (!sp.m_5833_()) spawnNear(level, sp, mobs);
            }
        }
        // keepSafe runs 20 ticks after each spawning pass, and despawnFar runs once every 200
        // ticks.
        if (tick % 40 == 27) keepSafe(level);
        if (tick % 200 == 47) despawnFar(level);
    }

    /** Schedules blizzards and shows snow and slowness to players outside safe areas while one lasts. */
    static void weather(MinecraftServer server, Data d, ServerLevel level, long now) {
        if (!SoulConfig.SOUTH_BLIZZARDS.get()) return;
        RandomSource random = level.f_46441_;
        // The first blizzard is scheduled between 12000 and 35999 ticks after now.
        if (d.nextBlizzard == 0) {
            d.nextBlizzard = now + 12000 + random.m_188503_(24000);
            d.m_77762_();
        }
        // A new blizzard starts only when its scheduled time has passed and no blizzard is
        // running.
        if (now >= d.nextBlizzard && now >= d.blizzardUntil) {
            // A blizzard lasts 3600 to 5999 ticks, and the next one is scheduled 18000 to 47999
            // ticks after it ends. For example, at now 10000 with a roll of 1000, it ends at 14600
            // and the next starts no earlier than 32600.
            d.blizzardUntil = now + 3600 + random.m_188503_(2400);
            d.nextBlizzard = d.blizzardUntil + 18000 + random.m_188503_(30000);
            d.m_77762_();
            for (ServerPlayer sp : level.m_6907_()) Spell.whisper(sp, "south.shadowslave.blizzard_starts");
        }
        if (now >= d.blizzardUntil) return;

        // Snow on every player outside a safe area.
        for (ServerPlayer sp : level.m_6907_()) {
            if (FalconScott.safe(sp.m_20183_())) continue;
            level.m_8624_(sp, ParticleTypes.f_175821_, true,
                    sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 120, 6, 3, 6, 0.4);
            level.m_8624_(sp, ParticleTypes.f_123790_, true,
                    sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 40, 4, 2, 4, 0.1);
            // The slowness lasts 40 ticks, and weather runs every 20 ticks, so it stays on through
            // the blizzard and wears off within 40 ticks of its end.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false));
        }
    }

    // ---- creatures ----

    static List<Mob> southMobs(ServerLevel level) {
        List<Mob> out = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            // Only mobs that are alive and carry MOB_TAG are included.
            if (e instanceof Mob mob && mob.m_6084_() && mob.m_19880_().contains(MOB_TAG)) out.add(mob);
        }
        return out;
    }

    static void keepSafe(ServerLevel level) {
        // The entities are copied into a list first because mobs are removed while the loop walks
        // it.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity e : loaded) {
            if (!(e instanceof Mob mob) || !mob.m_6084_()) continue;
            // A mob is handled only if it is an Enemy or carries MOB_TAG; other mobs are left
            // alone in safe areas.
            if (!(mob instanceof Enemy) && !mob.m_19880_().contains(MOB_TAG)) continue;
            // Any such mob inside a safe area is removed with a puff of particles, unless it
            // carries the wave tag.
            if (FalconScott.safe(mob.m_20183_()) && !mob.m_19880_().contains("shadowslave_south_wave")) {
                level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                        10, 0.3, 0.4, 0.3, 0.02);
                mob.m_146870_();
            }
        }
    }

    static void despawnFar(ServerLevel level) {
        for (Mob mob : southMobs(level)) {
            // Wave creatures are never despawned here.
            if (mob.m_19880_().contains("shadowslave_south_wave")) continue;
            // A mob is removed when the player lookup with range 96 returns null.
            if (level.m_45930_(mob, 96) == null) mob.m_146870_();
        }
    }

    static void spawnNear(ServerLevel level, ServerPlayer sp, List<Mob> mobs) {
        if (level.m_46791_() == Difficulty.PEACEFUL) return;
        RandomSource random = sp.m_217043_();
        BlockPos at = sp.m_20183_();
        if (FalconScott.safe(at)) return;

        // More creatures are allowed during a blizzard or at night.
        int cap = blizzard(level.m_7654_()) || level.m_46462_() ? 7 : 4;
        // Comparing squared distance against 48 * 48 = 2304 counts tagged mobs within 48 blocks
        // without taking a square root.
        long near = mobs.stream().filter(m -> m.m_20280_(sp) < 48 * 48.0).count();
        if (near >= cap) return;

        // The spawn point is picked at a random angle, 20 to 40 blocks from the player. For
        // example, an angle of 0 and a distance of 30 from x = 100 gives x = 130 with z unchanged.
        double angle = random.m_188500_() * Math.PI * 2;
        double dist = 20 + random.m_188500_() * 20;
        int x = (int) Math.floor(at.m_123341_() + Math.cos(angle) * dist);
        int z = (int) Math.floor(at.m_123343_() + Math.sin(angle) * dist);
        // The column must pass m_46805_ before its height is read; otherwise no spawn happens on
        // this pass.
        if (!level.m_46805_(new BlockPos(x, 0, z))) return;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        // Only on dry, open ground outside safe areas.
        if (FalconScott.safe(pos) || !level.m_6425_(pos.m_7495_()).m_76178_()
                || !level.m_8055_(pos).m_60795_()) return;

        // Campaign picks the creature rank from the chosen position and the player's random
        // source.
        CreatureRank rank = Campaign.regionRank(pos, random);
        // Southern families first, then any creature of the rank.
        Mob spawned = SouthCreatures.spawnFamily(level, pos, rank, random);
        // The general pick is tried only when no family creature was spawned.
        if (spawned == null) spawned = spawn(level, pos, rank);
    }

    @Nullable
    public static Mob spawn(ServerLevel level, BlockPos pos, CreatureRank rank) {
        // Candidates are creatures that are not bosses, match the rank exactly, are not in
        // NOT_HERE and have a registered entity type.
        List<CreatureDef> options = new ArrayList<>();
        for (CreatureDef def : Creatures.all()) {
            if (def.boss() || def.rank() != rank || NOT_HERE.contains(def.entity().m_135815_())) continue;
            if (ForgeRegistries.ENTITY_TYPES.getValue(def.entity()) == null) continue;
            options.add(def);
        }
        if (options.isEmpty()) return null;
        // Sorting by id makes the index draw independent of the order Creatures.all() returns, so
        // the same random value always picks the same creature.
        options.sort(Comparator.comparing(o -> o.id().toString()));

        // Picks one candidate uniformly from the sorted list using the level's random source.
        Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(
                options.get(level.f_46441_.m_188503_(options.size())).entity()).m_20615_(level);
        // A created entity that is not a Mob is dropped and the method returns null.
        if (!(entity instanceof Mob mob)) return null;
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360, 0);
        // The tag is added before Creatures.assign runs, and again after the spawn setup call,
        // before the mob is added to the level.
        mob.m_20049_(MOB_TAG);
        Creatures.assign(mob, rank);
        mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
        mob.m_20049_(MOB_TAG);
        level.m_7967_(mob);
        return mob;
    }

    // ---- the island interacts with you ----

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side players in the south are handled here.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !in(sp)) return;
        // The event fires once per hand, so filtering to the main hand makes each click act once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getPos().equals(FalconScott.WAYGATE)) {
            // Cancelling stops the block's normal use, so only the waygate or the map reacts.
            event.setCanceled(true);
            useWaygate(sp);
        } else if (event.getPos().equals(FalconScott.TABLE)) {
            event.setCanceled(true);
            Campaign.showMap(sp);
        }
    }

    /**
     * Unlike home(), this ignores the harbour and always lands on the surface above overworld
     * spawn.
     */
    public static void useWaygate(ServerPlayer sp) {
        sp.m_284548_().m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                60, 0.5, 1, 0.5, 0.1);
        // The waygate always leads to overworld spawn.
        BlockPos spawn = sp.f_8924_.m_129783_().m_220360_();
        ServerLevel overworld = sp.f_8924_.m_129783_();
        // As in home(), the chunk holding spawn is requested before the surface height is read
        // there.
        overworld.m_6325_(spawn.m_123341_() >> 4, spawn.m_123343_() >> 4);
        int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.m_123341_(), spawn.m_123343_());
        sp.m_8999_(overworld, spawn.m_123341_() + 0.5, y, spawn.m_123343_() + 0.5, 0, 0);
        // Leaving the south clears the cold.
        Cold.reset(sp);
        Spell.say(sp, "south.shadowslave.waygate");
    }

    /** Portals never open in the southern dimension. */
    @SubscribeEvent
    public static void onPortal(BlockEvent.PortalSpawnEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_() == DIMENSION) {
            event.setCanceled(true);
        }
    }

    // ---- cleanup ----

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A crossing does not survive logging out; the player must sail again after returning.
        VOYAGES.remove(event.getEntity().m_20148_());
    }

    // ---- command ----

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Plain /south shows the player's status and the campaign report. /south sail goes through
        // sail(), and /south convoy <outpost> returns 0 for an unknown outpost id.
        event.getDispatcher().register(Commands.m_82127_("south")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    sp.m_213846_(Component.m_237115_(in(sp)
                            ? "south.shadowslave.status_in" : "south.shadowslave.status_out")
                            .m_130940_(ChatFormatting.AQUA));
                    for (Component c : Campaign.report(sp)) sp.m_213846_(c);
                    return 1;
                })
                .then(Commands.m_82127_("sail").executes(ctx ->
                        sail(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("convoy").then(Commands.m_82129_("outpost", StringArgumentType.word())
                        .executes(ctx -> {
                            Campaign.Outpost o = Campaign.byId(StringArgumentType.getString(ctx, "outpost"));
                            return o == null ? 0 : Evacuation.start(ctx.getSource().m_81375_(), o);
                        }))));

        // These admin commands require permission level 2.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(cs -> cs.m_6761_(2))
                .then(Commands.m_82127_("south")
                        .then(Commands.m_82127_("go").executes(ctx -> {
                            arrive(ctx.getSource().m_81375_());
                            return 1;
                        }))
                        .then(Commands.m_82127_("home").executes(ctx -> {
                            home(ctx.getSource().m_81375_());
                            return 1;
                        }))
                        .then(Commands.m_82127_("harbour").executes(ctx -> {
                            buildHarbour(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Harbour built at "
                                    + Data.get(ctx.getSource().m_81377_()).harbour.m_123344_()), true);
                            return 1;
                        }))
                        .then(Commands.m_82127_("rebuild").executes(ctx -> {
                            // Clearing built lets ensureBuiltNow queue the build again and run it
                            // at once.
                            Data.get(ctx.getSource().m_81377_()).built = false;
                            ensureBuiltNow(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Falcon Scott rebuilt"), true);
                            return 1;
                        }))
                        .then(Commands.m_82127_("chain").executes(ctx -> {
                            int id = Campaign.startChain(ctx.getSource().m_81375_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(id > 0
                                    ? "Chain " + id + " opened" : "No chain: no standing, built outpost within 400 blocks"), true);
                            // The chain id is returned as the command result, and a value of 0 or
                            // less means no chain was opened.
                            return id;
                        }))
                        .then(Commands.m_82127_("fall").then(Commands.m_82129_("outpost", StringArgumentType.word())
                                .executes(ctx -> {
                                    Campaign.Outpost o = Campaign.byId(StringArgumentType.getString(ctx, "outpost"));
                                    if (o == null) return 0;
                                    Campaign.fall(ctx.getSource().m_81377_(), o);
                                    return 1;
                                })))
                        .then(Commands.m_82127_("retake").then(Commands.m_82129_("outpost", StringArgumentType.word())
                                .executes(ctx -> {
                                    Campaign.Outpost o = Campaign.byId(StringArgumentType.getString(ctx, "outpost"));
                                    if (o == null) return 0;
                                    Campaign.retake(ctx.getSource().m_81377_(), o);
                                    return 1;
                                })))
                        .then(Commands.m_82127_("evacuated").then(Commands.m_82129_("people", IntegerArgumentType.integer(1, 10000))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    // The people count, between 1 and 10000, is credited with the
                                    // calling player as the only member of the set.
                                    Evacuation.add(ctx.getSource().m_81377_(),
                                            IntegerArgumentType.getInteger(ctx, "people"), Set.of(sp.m_20148_()));
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Evacuated now "
                                            + Evacuation.count(ctx.getSource().m_81377_())), true);
                                    return 1;
                                })))
                        .then(Commands.m_82127_("blizzard").executes(ctx -> {
                            Data d = Data.get(ctx.getSource().m_81377_());
                            // With nextBlizzard at now and blizzardUntil at 0, weather()'s start
                            // condition holds on its next run, which happens only while a player
                            // is in the south.
                            d.nextBlizzard = now(ctx.getSource().m_81377_());
                            d.blizzardUntil = 0;
                            d.m_77762_();
                            return 1;
                        }))
                        .then(Commands.m_82127_("status").executes(ctx -> {
                            MinecraftServer server = ctx.getSource().m_81377_();
                            Data d = Data.get(server);
                            ServerLevel level = level(server);
                            // The status line combines the built flag, the harbour position,
                            // whether a blizzard is on, the southern creature count and the number
                            // of players in the south. It passes false where the other admin
                            // replies pass true.
                            ctx.getSource().m_288197_(() -> Component.m_237113_("built " + d.built
                                    + ", harbour " + (d.harbour == null ? "none" : d.harbour.m_123344_())
                                    + ", blizzard " + blizzard(server)
                                    + ", creatures " + (level == null ? 0 : southMobs(level).size())
                                    + ", visitors " + (level == null ? 0 : level.m_6907_().size())), false);
                            return 1;
                        }))));
    }
}
