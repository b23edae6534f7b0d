/*
 * Runs the Kingdom of Hope dimension: world-wide progress lives in one SavedData object, and each
 * player's visit deadline lives in their persistent data. The shrine wakes once the bound wyrm
 * counts as slain, then calls a group in through enter, which builds missing zones lazily and
 * starts the clock. A server tick handler checks deadlines, warns, sends players back, spawns
 * creatures near them, clears tagged mobs from safe zones or far from players, and tops up
 * citizens. Death in the dimension becomes a return trip, and spawn points and portals are blocked
 * there. Player commands report status or leave, and admin commands wake, enter, return and
 * inspect.
 */
package com.talnolix.kingdom;

import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamState;
import com.talnolix.hope.RuinsOfHope;
import com.talnolix.nightmare.second.NightmareCall;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Kingdom of Hope dimension: the timed visit through the Hourglass Shrine,
 * death and the return to the Dream Realm, and the Kingdom's population
 * (creatures, tower guards and the citizens of its quarters).
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingdomOfHope {
    private KingdomOfHope() {
    }

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            TalnoLix.id("kingdom_of_hope"));

    /** Tag on the player's persistent data for the timed visit. */
    static final String VISIT = "shadowslave_kingdom";

    /** Tags on the Kingdom's creatures and on its citizens. */
    public static final String MOB_TAG = "shadowslave_kingdom_mob";
    public static final String CITIZEN_TAG = "shadowslave_kingdom_citizen";

    /** Bound wyrm stable key — the awakening prerequisite. */
    static final String WYRM = "bound_wyrm";

    /** Where visitors arrive in the Kingdom. */
    public static final BlockPos ARRIVAL = new BlockPos(6, 0, 6);

    // ---- world progress ----------------------------------------------------------

    static final String[] ZONES = {"city", "tower", "villages", "chainworks"};

    /**
     * Progress shared by all players and dimensions. Each change must be followed by the dirty
     * call m_77762_, as mark, wake and ensureBuilt do, or it is not written out.
     */
    static final class Data extends SavedData {
        boolean awake;                       // the Hourglass Shrine has been woken
        String wokenBy = "";                 // who woke it
        /**
         * Holds zone names finished by ensureBuilt. It is saved as one boolean per zone and loaded
         * by walking ZONES, so a name outside ZONES would not survive a reload.
         */
        final Set<String> built = new HashSet<>();
        /**
         * Four counters that this file only saves and loads.
         */
        final int[] floorKills = new int[4];
        final Set<String> marks = new HashSet<>();
        final Map<String, Long> lastFell = new HashMap<>(); // key → game time
        final Map<Long, UUID> buried = new HashMap<>();     // packed pos → owner

        /**
         * Always asks the same server level's data store under one name, so callers in any
         * dimension get the same instance; Data::new supplies an empty one when nothing is saved
         * yet.
         */
        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "shadowslave_kingdom");
        }

        private static Data load(CompoundTag t) {
            Data d = new Data();
            d.awake = t.m_128471_("awake");
            d.wokenBy = t.m_128461_("wokenBy");
            for (String z : ZONES) {
                if (t.m_128471_("built_" + z)) d.built.add(z);
            }
            // Copies at most four values: a shorter saved array leaves the rest at 0, and a longer
            // one is cut off instead of overflowing.
            int[] fk = t.m_128465_("floorKills");
            System.arraycopy(fk, 0, d.floorKills, 0, Math.min(fk.length, d.floorKills.length));
            // NBT list type 8 is string tags; entries of another type are not read.
            for (Tag m : t.m_128437_("marks", 8)) {
                d.marks.add(m.m_7916_());
            }
            CompoundTag lf = t.m_128469_("lastFell");
            for (String k : lf.m_128431_()) d.lastFell.put(k, lf.m_128454_(k));
            // List type 10 is compound tags; entries without an owner are skipped.
            for (Tag b : t.m_128437_("buried", 10)) {
                CompoundTag c = (CompoundTag) b;
                if (c.m_128403_("owner")) d.buried.put(c.m_128454_("pos"), c.m_128342_("owner"));
            }
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            // Only true built flags are written; load reads a missing flag as false, so the two
            // stay symmetric.
            t.m_128379_("awake", awake);
            t.m_128359_("wokenBy", wokenBy);
            for (String z : built) t.m_128379_("built_" + z, true);
            t.m_128385_("floorKills", floorKills);
            ListTag ml = new ListTag();
            for (String m : marks) ml.add(StringTag.m_129297_(m));
            t.m_128365_("marks", ml);
            CompoundTag lf = new CompoundTag();
            lastFell.forEach(lf::m_128356_);
            t.m_128365_("lastFell", lf);
            ListTag bl = new ListTag();
            buried.forEach((pos, owner) -> {
                CompoundTag c = new CompoundTag();
                c.m_128356_("pos", pos);
                c.m_128362_("owner", owner);
                bl.add(c);
            });
            t.m_128365_("buried", bl);
            return t;
        }
    }

    public static boolean marked(MinecraftServer server, String mark) {
        return Data.get(server).marks.contains(mark);
    }

    /**
     * Returns false without marking dirty when the flag already exists, so a caller can use the
     * result to run something once per world.
     */
    static boolean mark(MinecraftServer server, String mark) {
        Data d = Data.get(server);
        if (!d.marks.add(mark)) return false;
        d.m_77762_();
        return true;
    }

    public static boolean awake(MinecraftServer server) {
        return Data.get(server).awake;
    }

    // ---- the world -------------------------------------------------------------

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        // Null when the dimension is not available; every caller here checks before use.
        return server.m_129880_(DIMENSION);
    }

    public static boolean in(Entity e) {
        return e.m_9236_().m_46472_() == DIMENSION;
    }

    // ---- the visit clock (game-time days) ----------------------------------------

    static CompoundTag visit(ServerPlayer sp) {
        // Creates the PlayerPersisted and visit compounds on demand, so the returned tag is always
        // attached and writes to it land directly in the player's data.
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag p = root.m_128469_("PlayerPersisted");
        if (!p.m_128441_(VISIT)) p.m_128365_(VISIT, new CompoundTag());
        return p.m_128469_(VISIT);
    }

    /**
     * Game time always comes from the same server level, so deadlines set in one dimension compare
     * correctly in another.
     */
    static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /** Ticks left on a running visit (0 when none). */
    public static long left(ServerPlayer sp) {
        // A missing "until" reads as 0 and the negative result clamps to 0. For example, until
        // 48000 at time 36000 leaves 12000 ticks.
        return Math.max(0, visit(sp).m_128454_("until") - now(sp.f_8924_));
    }

    // ---- waking the shrine ----------------------------------------------------

    /** The Hourglass Shrine: wakes once the bound wyrm is slain, then calls a
     *  group into the Kingdom. */
    public static boolean useShrine(ServerPlayer sp) {
        // Returns false only when the Kingdom is disabled; a whisper about the wyrm still counts
        // as handled and returns true.
        if (!SoulConfig.KINGDOM_ENABLED.get()) return false;
        Data d = Data.get(sp.f_8924_);
        // The shrine wakes once for the whole world. Before that, only a player whose dream state
        // shows the wyrm slain can wake it.
        if (!d.awake) {
            if (!DreamState.get(sp).bossSlain(WYRM)) {
                Spell.whisper(sp, "kingdom.shadowslave.shrine_wyrm");
                return true;
            }
            wake(sp);
        }
        // The callback passes each player of the gathered group through enter, so each gets a
        // fresh clock and visit count.
        NightmareCall.use(sp, RuinsOfHope.shrine(), 21, () -> false, group -> {
            for (ServerPlayer p : group) enter(p);
        });
        return true;
    }

    /**
     * Checks neither the awake flag nor the wyrm, which the admin "wake" command relies on;
     * calling it again overwrites wokenBy and repeats the broadcast.
     */
    static void wake(ServerPlayer sp) {
        Data d = Data.get(sp.f_8924_);
        d.awake = true;
        d.wokenBy = sp.m_36316_().getName();
        d.m_77762_();
        Component msg = Component.m_237110_("kingdom.shadowslave.woken", sp.m_5446_())
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) p.m_213846_(msg);
        BlockPos s = RuinsOfHope.shrine();
        // The sound and particles play at the shrine position in the waking player's current
        // level.
        sp.m_284548_().m_5594_(null, s, SoundEvents.f_11736_, SoundSource.BLOCKS, 3f, 0.6f);
        sp.m_284548_().m_8767_(ParticleTypes.f_123810_,
                s.m_123341_() + 0.5, s.m_123342_() + 4, s.m_123343_() + 0.5, 80, 1, 2, 1, 0.1);
        TalnoLix.LOGGER.info("Shadow Slave: {} woke the Hourglass Shrine", d.wokenBy);
    }

    // ---- entering and returning ------------------------------------------------

    /** Sends the player into the Kingdom of Hope and starts the visit clock. */
    public static void enter(ServerPlayer sp) {
        ServerLevel k = level(sp.f_8924_);
        // Without the dimension nothing happens, and no clock is started.
        if (k == null) return;
        // Zones are built before the teleport so the arrival area exists when the player lands.
        ensureBuilt(k);
        CompoundTag v = visit(sp);
        // Visit days times 24000 ticks. For example, 3 days at time 10000 gives until 82000. Each
        // entry resets the deadline rather than adding to it.
        v.m_128356_("until", now(sp.f_8924_) + SoulConfig.KINGDOM_VISIT_DAYS.get() * 24000L);
        // Clearing the flag lets the one-minute warning fire again on this visit.
        v.m_128379_("warned", false);
        // The first visit gets the arrive_first message below; later visits get the ordinary one.
        v.m_128405_("visits", v.m_128451_("visits") + 1);
        sp.m_8999_(k, ARRIVAL.m_123341_() + 0.5, ARRIVAL.m_123342_(), ARRIVAL.m_123343_() + 0.5, 135f, 0f);
        k.m_5594_(null, ARRIVAL, SoundEvents.f_276532_, SoundSource.PLAYERS, 1.5f, 0.5f);
        HopeStory.flag(sp, "arrived");
        Spell.say(sp, v.m_128451_("visits") == 1 ? "kingdom.shadowslave.arrive_first" : "kingdom.shadowslave.arrive",
                SoulConfig.KINGDOM_VISIT_DAYS.get());
        TalnoLix.LOGGER.info("Shadow Slave: {} went into the Kingdom of Hope", sp.m_36316_().getName());
    }

    /** Ends the visit and sends the player to the Hourglass Shrine in the Dream
     *  Realm (or to the overworld spawn when there is no Dream Realm); buried
     *  marks are carried along when leaving the Kingdom. */
    public static void sendBack(ServerPlayer sp, String key) {
        // Buried marks are carried only when leaving from inside the Kingdom; the admin "home"
        // used elsewhere skips this.
        if (in(sp)) HopeMarks.carryBuried(sp);
        CompoundTag v = visit(sp);
        // Removing "until" makes left() report 0, and a player found in the Kingdom later without
        // a new entry is sent back with no_visit.
        v.m_128473_("until");
        v.m_128473_("warned");
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        // Without a Dream Realm the player goes to the shared overworld spawn and gets no message.
        if (dream == null) {
            sp.m_8999_(sp.f_8924_.m_129783_(), sp.f_8924_.m_129783_().m_220360_().m_123341_() + 0.5,
                    sp.f_8924_.m_129783_().m_220360_().m_123342_(),
                    sp.f_8924_.m_129783_().m_220360_().m_123343_() + 0.5, 0f, 0f);
            return;
        }
        BlockPos s = RuinsOfHope.shrine();
        // Players land six blocks toward +z from the shrine.
        int x = s.m_123341_(), z = s.m_123343_() + 6;
        // Chunk coordinates are block coordinates shifted right by four. The chunk is fetched
        // first so the heightmap read below sees generated terrain.
        dream.m_6325_(x >> 4, z >> 4);
        // Landing height never drops below the shrine's own y.
        int y = Math.max(s.m_123342_(), dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        sp.m_8999_(dream, x + 0.5, y, z + 0.5, 180f, 0f);
        sp.f_19789_ = 0;
        Spell.say(sp, key);
    }

    // ---- lazy build and the safe zones -------------------------------------------

    static void ensureBuilt(ServerLevel k) {
        // Builds zones in ZONES order and skips those already recorded. Each zone is recorded and
        // marked dirty as soon as it is built, and a name with no builder case would still be
        // recorded.
        Data d = Data.get(k.m_7654_());
        for (String z : ZONES) {
            if (d.built.contains(z)) continue;
            switch (z) {
                case "city" -> KingdomBuilder.city(k);
                case "tower" -> KingdomBuilder.tower(k);
                case "villages" -> KingdomBuilder.villages(k);
                case "chainworks" -> KingdomBuilder.chainworks(k);
                default -> {
                }
            }
            d.built.add(z);
            d.m_77762_();
            TalnoLix.LOGGER.info("Shadow Slave: built the Kingdom of Hope's {}", z);
        }
    }

    /** Hostile spawns are stopped inside every kingdom zone. */
    public static boolean safe(BlockPos p) {
        // The valley is the square with |x| and |z| up to 44, 89 by 89 columns. For example, (44,
        // -44) is safe and (45, 0) is not. Height is ignored here and below.
        if (Math.abs(p.m_123341_()) <= 44 && Math.abs(p.m_123343_()) <= 44) return true; // valley
        // Each of the tower gate and the two villages gets a 19 by 19 column square, up to 9
        // blocks from its centre.
        for (BlockPos c : new BlockPos[]{KingdomBuilder.towerGate(), KingdomBuilder.VILLAGE_A, KingdomBuilder.VILLAGE_B}) {
            if (Math.abs(p.m_123341_() - c.m_123341_()) <= 9 && Math.abs(p.m_123343_() - c.m_123343_()) <= 9) return true;
        }
        return false;
    }

    // ---- the ticking world ---------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int t = server.m_129921_();
        // Runs once a second at offset 3. The inner checks 40 == 3, 40 == 23 and 200 == 43 all
        // leave remainder 3 mod 20, so they can only match here. Spawning runs every 2 s, keepSafe
        // every 2 s one second later, and cleanup with citizens every 10 s.
        if (t % 20 != 3) return;
        ServerLevel k = level(server);
        if (k == null) return;
        long now = now(server);
        // Iterates over a copy because sendBack moves players out of this level during the loop.
        for (ServerPlayer sp : new ArrayList<>(k.m_6907_())) {
            if (sp.m_5833_()) continue;
            CompoundTag v = visit(sp);
            long until = v.m_128454_("until");
            // A missing deadline gives no_visit and a passed one gives time_up; either way the
            // player is sent back and is not spawned for.
            if (until <= 0 || now >= until) {
                sendBack(sp, until <= 0 ? "kingdom.shadowslave.no_visit" : "kingdom.shadowslave.time_up");
                continue;
            }
            // 1200 ticks is one minute; the warned flag keeps the warning to once per visit.
            if (!v.m_128471_("warned") && until - now <= 1200) {
                v.m_128379_("warned", true);
                Spell.whisper(sp, "kingdom.shadowslave.time_warning");
            }
            if (t % 40 == 3) spawnNear(k, sp);
        }
        if (t % 40 == 23) keepSafe(k);
        if (t % 200 == 43) {
            despawnFar(k);
            citizens(k);
        }
    }

    /**
     * Scans every entity in the level on each call and keeps only living mobs with MOB_TAG; it is
     * called several times per cycle.
     */
    static List<Mob> kingdomMobs(ServerLevel k) {
        List<Mob> out = new ArrayList<>();
        for (Entity e : k.m_8583_()) {
            if (e instanceof Mob m && m.m_6084_() && m.m_19880_().contains(MOB_TAG)) out.add(m);
        }
        return out;
    }

    /**
     * Discards tagged mobs standing in a safe zone, except those inside the tower, where floor
     * guards belong, and those tagged shadowslave_breaking.
     */
    static void keepSafe(ServerLevel k) {
        for (Mob m : kingdomMobs(k)) {
            if (safe(m.m_20183_()) && !KingdomBuilder.inTower(m.m_20183_())
                    && !m.m_19880_().contains("shadowslave_breaking")) {
                k.m_8767_(ParticleTypes.f_123759_, m.m_20185_(), m.m_20186_() + 0.5,
                        m.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
                m.m_146870_();
            }
        }
    }

    static void despawnFar(ServerLevel k) {
        for (Mob m : kingdomMobs(k)) {
            // A mob with no player within 96 blocks is discarded.
            if (k.m_45930_(m, 96) == null) m.m_146870_();
        }
    }

    // ---- spawning ----------------------------------------------------------------

    static void spawnNear(ServerLevel k, ServerPlayer sp) {
        RandomSource r = sp.m_217043_();
        BlockPos at = sp.m_20183_();
        // tower: mobs of the player's floor, capped
        if (KingdomBuilder.inTower(at)) {
            // Floor y values follow (floor - 1) * 8 + 1, so floor 1 spawns at y 1 and floor 3 at y
            // 17.
            int floor = KingdomBuilder.floorOf(at.m_123342_());
            // No spawns on floor 5 or above, or on a floor HopeBosses reports freed.
            if (floor >= 5 || HopeBosses.floorFreed(k.m_7654_(), floor)) return;
            int y = (floor - 1) * 8 + 1;
            // Counts Kingdom mobs in the tower on the player's floor; at 3 or more nothing spawns.
            long here = kingdomMobs(k).stream()
                    .filter(m -> KingdomBuilder.inTower(m.m_20183_())
                            && KingdomBuilder.floorOf(m.m_146904_()) == floor).count();
            if (here >= 3) return;
            // Picks a point on a ring 2 to 7 blocks from the tower centre. For example, angle 0
            // and distance 4 gives TOWER.x + 4 at TOWER.z.
            double a = r.m_188500_() * Math.PI * 2;
            double d = 2 + r.m_188500_() * 5;
            BlockPos p = new BlockPos((int) Math.floor(KingdomBuilder.TOWER.m_123341_() + Math.cos(a) * d), y,
                    (int) Math.floor(KingdomBuilder.TOWER.m_123343_() + Math.sin(a) * d));
            // Rejects spots within 3 blocks of the player (squared distance under 9) and spots
            // whose block or the one above is not air. A failed try just waits for the next 2 s
            // cycle.
            if (p.m_123331_(at) < 9 || !k.m_8055_(p).m_60795_() || !k.m_8055_(p.m_7494_()).m_60795_()) return;
            // Floors 1 and 2 get Awakened and floors 3 and 4 get Fallen, all named as tower
            // guards.
            spawn(k, p, floor <= 2 ? CreatureRank.AWAKENED : CreatureRank.FALLEN, true);
            return;
        }
        // outside: mostly Awakened in the wild, Fallen about the chainworks —
        // never in town, never in a village or at the tower gate
        int cap = k.m_46462_() ? 8 : 4;
        // Counts Kingdom mobs within 48 blocks of this player, comparing squared distance with
        // 2304.
        long near = kingdomMobs(k).stream().filter(m -> m.m_20280_(sp) < 48 * 48).count();
        if (near >= cap) return;
        double a = r.m_188500_() * Math.PI * 2;
        // Candidates lie 20 to 40 blocks from the player in a random direction.
        double d = 20 + r.m_188500_() * 20;
        int x = (int) Math.floor(at.m_123341_() + Math.cos(a) * d);
        int z = (int) Math.floor(at.m_123343_() + Math.sin(a) * d);
        // Gives up when the column is not loaded, so the heightmap read never needs the chunk.
        if (!k.m_46805_(new BlockPos(x, 0, z))) return;
        int y = k.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos p = new BlockPos(x, y, z);
        // Rejects safe zones, the tower, any fluid just below the surface spot and a spot that is
        // not air.
        if (safe(p) || KingdomBuilder.inTower(p) || !k.m_6425_(p.m_7495_()).m_76178_()
                || !k.m_8055_(p).m_60795_()) return;
        // Within 40 blocks on both axes of the chainworks every spawn is Fallen. Elsewhere
        // nextInt(5) != 0 gives Awakened 4 times in 5 and Fallen 1 time in 5.
        boolean works = Math.abs(x - KingdomBuilder.CHAINWORKS.m_123341_()) <= 40
                && Math.abs(z - KingdomBuilder.CHAINWORKS.m_123343_()) <= 40;
        spawn(k, p, (!works && r.m_188503_(5) != 0) ? CreatureRank.AWAKENED : CreatureRank.FALLEN, false);
    }

    /** Creatures that never spawn in the Kingdom. */
    private static final Set<String> NOT_HERE = Set.of("lake_lurker", "dark_sea_wretch", "sunken_sentinel", "abyss_crawler");

    /** Spawn one Kingdom creature of the given rank. */
    @Nullable
    static Mob spawn(ServerLevel k, BlockPos p, CreatureRank rank, boolean guard) {
        // Candidates are non-boss creatures of the requested rank whose entity type is registered
        // and not excluded; no candidates yields null.
        List<CreatureDef> options = new ArrayList<>();
        for (CreatureDef d : Creatures.all()) {
            if (!d.boss() && d.rank() == rank && !NOT_HERE.contains(d.entity().m_135815_())
                    && ForgeRegistries.ENTITY_TYPES.getValue(d.entity()) != null) options.add(d);
        }
        if (options.isEmpty()) return null;
        // Sorting by id makes the random index independent of the order Creatures.all returns.
        options.sort(Comparator.comparing(d -> d.id().toString()));
        Entity e = ForgeRegistries.ENTITY_TYPES
                .getValue(options.get(k.f_46441_.m_188503_(options.size())).entity()).m_20615_(k);
        // A null created entity or a non-mob falls through to null, and nothing is added to the
        // level.
        if (e instanceof Mob m) {
            m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, k.f_46441_.m_188501_() * 360, 0);
            m.m_20049_(MOB_TAG);
            Creatures.assign(m, rank);
            m.m_6518_(k, k.m_6436_(p), MobSpawnType.EVENT, null, null);
            // Entity tags form a set, so adding MOB_TAG again after the spawn setup is harmless,
            // and the tag is present when the mob joins the level.
            m.m_20049_(MOB_TAG);
            if (guard) m.m_6593_(Component.m_237110_("kingdom.shadowslave.tower_guard", m.m_6095_().m_20676_()));
            k.m_7967_(m);
            return m;
        }
        return null;
    }

    // ---- the citizens --------------------------------------------------------------

    record Quarter(BlockPos centre, int radius, int people, int guards, VillagerProfession[] trades) {
    }

    /**
     * Builds a new list on each call. The city at the origin has radius 40, 10 people, 4 guards
     * and eight trades; each village has radius 18, 4 people, no guards and three trades.
     */
    static List<Quarter> quarters() {
        return List.of(
                new Quarter(BlockPos.f_121853_, 40, 10, 4, new VillagerProfession[]{
                        VillagerProfession.f_35589_, VillagerProfession.f_35594_, VillagerProfession.f_35586_,
                        VillagerProfession.f_35599_, VillagerProfession.f_35588_, VillagerProfession.f_35595_,
                        VillagerProfession.f_35598_, VillagerProfession.f_35587_}),
                new Quarter(KingdomBuilder.VILLAGE_A, 18, 4, 0, new VillagerProfession[]{
                        VillagerProfession.f_35590_, VillagerProfession.f_35597_, VillagerProfession.f_35592_}),
                new Quarter(KingdomBuilder.VILLAGE_B, 18, 4, 0, new VillagerProfession[]{
                        VillagerProfession.f_35590_, VillagerProfession.f_35591_, VillagerProfession.f_35593_}));
    }

    /** Keep every quarter populated while a player is near and its centre is loaded. */
    static void citizens(ServerLevel k) {
        RandomSource r = k.f_46441_;
        for (Quarter q : quarters()) {
            BlockPos c = q.centre();
            // A quarter is skipped unless a player is within radius + 48 of its centre point at y
            // 0.
            if (k.m_45924_(c.m_123341_() + 0.5, 0, c.m_123343_() + 0.5, q.radius() + 48, false) == null) continue;
            if (!k.m_46805_(c)) continue;
            // Counts citizens in a box reaching radius + 4 horizontally and 16 vertically around
            // the centre, so only tagged ones already near the quarter count.
            AABB box = new AABB(c)
                    .m_82377_(q.radius() + 4, 16, q.radius() + 4);
            List<Villager> people = k.m_6443_(
                    Villager.class, box, v -> v.m_19880_().contains(CITIZEN_TAG));
            List<IronGolem> guards = k.m_6443_(
                    IronGolem.class, box, g -> g.m_19880_().contains(CITIZEN_TAG));
            // Tops up from the current count, and professions cycle by index. For example, 7 city
            // citizens found gives new ones at i = 7, 8, 9 with trades[7], trades[0], trades[1].
            for (int i = people.size(); i < q.people(); i++) {
                Villager v = EntityType.f_20492_.m_20615_(k);
                // A failed creation stops this quarter's top-up until the next 10 s cycle.
                if (v == null) break;
                BlockPos p = street(k, c, q.radius(), r);
                v.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, r.m_188501_() * 360, 0);
                VillagerProfession prof = q.trades()[i % q.trades().length];
                v.m_34375_(new VillagerData(VillagerType.f_35821_, prof, 2));
                v.m_35546_(10);
                // Quarters with guards, here only the city, name their people as citizens; the
                // others as villagers.
                v.m_6593_(Component.m_237115_(q.guards() > 0 ? "kingdom.shadowslave.citizen" : "kingdom.shadowslave.villager"));
                v.m_20049_(CITIZEN_TAG);
                v.m_21530_();
                k.m_7967_(v);
            }
            for (int i = guards.size(); i < q.guards(); i++) {
                IronGolem g = EntityType.f_20460_.m_20615_(k);
                if (g == null) break;
                BlockPos p = street(k, c, q.radius(), r);
                g.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, r.m_188501_() * 360, 0);
                g.m_6593_(Component.m_237115_("kingdom.shadowslave.temple_guard"));
                g.m_20049_(CITIZEN_TAG);
                g.m_21530_();
                k.m_7967_(g);
            }
        }
    }

    /** A free spot on dry ground near a quarter's centre. */
    static BlockPos street(ServerLevel k, BlockPos c, int radius, RandomSource r) {
        for (int t = 0; t < 12; t++) {
            int x = c.m_123341_() + r.m_188503_(radius * 2 + 1) - radius;
            int z = c.m_123343_() + r.m_188503_(radius * 2 + 1) - radius;
            BlockPos p = new BlockPos(x, 0, z);
            if (k.m_8055_(p).m_60795_() && k.m_8055_(p.m_7494_()).m_60795_()
                    && k.m_6425_(p.m_7495_()).m_76178_()) return p;
        }
        // fixed fallback spot beside the centre
        return new BlockPos(c.m_123341_() + 3, 0, c.m_123343_() + 9);
    }

    // ---- death -----------------------------------------------------------------------

    /** Death inside the Kingdom is cancelled: the player is healed to half health
     *  and sent back to the Hourglass Shrine in the Dream Realm. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Highest priority runs this before other listeners, and only players inside the Kingdom
        // are affected.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !in(sp)) return;
        // Cancelling keeps the player alive; health is set to half of max before the return trip.
        event.setCanceled(true);
        sp.m_21153_(sp.m_21233_() * 0.5f);
        sp.m_20095_();
        sp.m_21219_();
        // The teleport is queued on the server's task queue instead of running inside the death
        // event.
        sp.f_8924_.execute(() -> sendBack(sp, "kingdom.shadowslave.died"));
    }

    /** No respawn point can be set in the Kingdom. */
    @SubscribeEvent
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        // Only spawn points in the Kingdom are refused; other dimensions are untouched.
        if (event.getSpawnLevel() == DIMENSION) event.setCanceled(true);
    }

    /** No portals form in the Kingdom. */
    @SubscribeEvent
    public static void onPortal(BlockEvent.PortalSpawnEvent event) {
        if (event.getLevel() instanceof ServerLevel l && l.m_46472_() == DIMENSION) event.setCanceled(true);
    }

    // ---- commands -------------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // /kingdom shows days and in-game hours left when inside. For example, 30000 ticks shows 1
        // day and (30000 % 24000) / 1000 = 6. Outside, it shows whether the shrine is awake.
        event.getDispatcher().register(Commands.m_82127_("kingdom")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    if (in(sp)) {
                        long l = left(sp);
                        sp.m_213846_(Component.m_237110_("kingdom.shadowslave.status_in",
                                l / 24000, (l % 24000) / 1000).m_130940_(ChatFormatting.GOLD));
                    } else {
                        sp.m_213846_(Component.m_237115_(awake(sp.f_8924_)
                                ? "kingdom.shadowslave.status_awake" : "kingdom.shadowslave.status_asleep")
                                .m_130940_(ChatFormatting.GRAY));
                    }
                    return 1;
                })
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    // Outside the Kingdom the command returns 0 and sends no message.
                    if (!in(sp)) return 0;
                    sendBack(sp, "kingdom.shadowslave.left");
                    return 1;
                })));
        // Admin commands need permission level 2.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("kingdom")
                    .then(Commands.m_82127_("wake").executes(ctx -> {
                        ServerPlayer sp = ctx.getSource().m_81375_();
                        // Wakes the shrine without the wyrm check or the enabled setting.
                        wake(sp);
                        return 1;
                    }))
                    .then(Commands.m_82127_("go").executes(ctx -> {
                        // Enters without the shrine, the enabled setting or the wyrm.
                        enter(ctx.getSource().m_81375_());
                        return 1;
                    }))
                    .then(Commands.m_82127_("home").executes(ctx -> {
                        sendBack(ctx.getSource().m_81375_(), "kingdom.shadowslave.left");
                        return 1;
                    }))
                    .then(Commands.m_82127_("status").executes(ctx -> {
                        Data d = Data.get(ctx.getSource().m_81377_());
                        ServerLevel k = level(ctx.getSource().m_81377_());
                        // With no Kingdom level the creature and visitor counts show 0.
                        int mobs = k == null ? 0 : kingdomMobs(k).size();
                        ctx.getSource().m_288197_(() -> Component.m_237113_("awake " + d.awake
                                + (d.wokenBy.isEmpty() ? "" : " (by " + d.wokenBy + ")")
                                + ", built " + d.built
                                + ", creatures " + mobs
                                + ", visitors " + (k == null ? 0 : k.m_6907_().size())), false);
                        return 1;
                    }))));
    }
}
