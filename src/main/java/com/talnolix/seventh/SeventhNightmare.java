/*
 * Runs a group fight in up to four separate copies of one round room, all built in a single
 * dimension and kept apart by a fixed spacing along z. A door in the Empty is clicked or tried,
 * which calls open: it checks config and every group member, claims the first free slot, builds
 * the room, records where each player came from and moves them in. Each server tick advances every
 * run: the DOOR phase is handled here, and the later phases are handed to Fullness, LooksBack and
 * TheRing through phase(). A run stops by ended (WON) or lose (LOST), then finish clears mobs,
 * sends players home, releases chunk tickets and frees the slot after a short delay. RUNS (by
 * slot) and BY_PLAYER (by fighter) are the shared in-memory state, and the event handlers keep the
 * rooms from being broken or built in.
 */
package com.talnolix.seventh;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;
import com.talnolix.gathering.Gathering;
import com.talnolix.gathering.Unnamed;
import com.talnolix.keys.Keys;
import com.talnolix.party.Parties;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Seventh Nightmare: a round room in its own dimension, opened from the door in the Empty.
 *
 * <p>A group answers the seven keyholes in the floor, then fights through the phases that follow.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SeventhNightmare {

    // --- The room --------------------------------------------------------------

    /** Radius of the room. */
    public static final int RADIUS = 34;
    /** Height of the floor, in its own world. */
    public static final int FLOOR_Y = 120;
    /** How many rooms can run at once. */
    public static final int SLOTS = 4;
    /**
     * Distance along negative z between slot centres, so slots 0 to 3 sit at z = 0, -400, -800 and
     * -1200, far beyond each room's radius plus its loaded margin.
     */
    public static final int SPACING = 400;

    /**
     * Centre of slot 0; every other slot is offset from here along z only.
     */
    public static final int BASE_X = 0;
    public static final int BASE_Z = 0;

    /** The dimension the rooms are built in. */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, TalnoLix.id("the_threshold"));

    /** How far from the centre the seven keyholes stand. */
    public static final int KEYHOLE_R = 10;
    /** How far from the centre the seven lanterns stand. */
    public static final int LANTERN_R = 22;
    /** Offset of the door from the centre along z. */
    public static final int DOOR_DZ = -30;

    // --- State -----------------------------------------------------------------

    /** Tag on every mob this summons, holding the slot plus one. */
    public static final String MOB_TAG = "shadowslave.seventh";

    /** Persistent record on the player. */
    public static final String RECORD = "shadowslave_seventh";
    /**
     * Key in the persisted tag holding the dimension and coordinates a player entered from,
     * written by bringIn and removed by sendBack.
     */
    static final String RETURN = RECORD + "_return";

    /**
     * Fixed modifier ids, so boss() can see a modifier it already added and never stacks a second
     * one on the same mob.
     */
    private static final UUID GROUP_HEALTH = UUID.fromString("5e7e0040-4c2b-4b5e-9a10-6e3a1d2c0f01");
    private static final UUID GROUP_DAMAGE = UUID.fromString("5e7e0040-4c2b-4b5e-9a10-6e3a1d2c0f02");

    /**
     * DOOR, FULLNESS, LOOKS_BACK and RING are the playing phases; WON and LOST only wait for endAt
     * before finish runs.
     */
    public enum Phase { DOOR, FULLNESS, LOOKS_BACK, RING, WON, LOST }

    /** One fight, in one of the rooms. */
    public static final class Run {
        public final int slot;
        public final List<UUID> fighters = new ArrayList<>();
        /** Who has been taken out of the fight. */
        public final Set<UUID> out = new HashSet<>();
        public Phase phase = Phase.DOOR;
        /**
         * Counts up once per server tick and starts negative, so tick() does nothing for the first
         * 60 ticks after the room is built.
         */
        public int ticks = -60;
        /**
         * Reset to 0 by phase() on every change and counted only while ticks is non-negative and
         * the run is still playing.
         */
        public int phaseTicks;

        // DOOR — the seven keyholes and lanterns.
        public final long[] keyholeUntil = new long[7];
        /**
         * Beside the expiry game time kept for each keyhole, this holds the player who last
         * renewed it, so takeOut can expire the keyholes of a player who leaves.
         */
        public final UUID[] keyholeBy = new UUID[7];
        public final int[] lanternTicks = new int[7];
        public final boolean[] lanternLit = new boolean[7];

        // FULLNESS — per player.
        public final Map<UUID, Float> fullness = new HashMap<>();

        // LOOKS_BACK — the forms, in the order they come.
        public final List<LooksBack.Form> forms = new ArrayList<>();
        /**
         * Index into forms; -1 means no form has come yet.
         */
        public int form = -1;
        /**
         * UUID of the current boss; wave() leaves it out of its mob count and onHurt uses it to
         * find the protected mob.
         */
        @Nullable public UUID boss;

        // RING — the blocks linked to the boss.
        public final List<BlockPos> links = new ArrayList<>();

        /**
         * Game time at which a WON or LOST run is handed to finish.
         */
        public long endAt;

        /**
         * One boss bar per run, shown to each fighter as they enter and removed from them when
         * taken out or finished.
         */
        public final ServerBossEvent bar = new ServerBossEvent(
                Component.m_237115_("seventh.shadowslave.bar.door"),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);

        Run(int slot) { this.slot = slot; }

        public BlockPos center() { return SeventhNightmare.center(slot); }
        public BlockPos door() { return center().m_7918_(0, 1, DOOR_DZ); }
        /**
         * Fighters still in the fight; out only ever holds ids that were added to fighters, so
         * this never drops below zero.
         */
        public int size() { return fighters.size() - out.size(); }
    }

    /**
     * Active runs keyed by slot 0 to SLOTS-1; a missing key means that slot is free for open.
     */
    private static final Map<Integer, Run> RUNS = new HashMap<>();
    /**
     * Each fighter's run, kept until they are taken out or the run finishes, so a player is in at
     * most one run.
     */
    private static final Map<UUID, Run> BY_PLAYER = new HashMap<>();

    private SeventhNightmare() {}

    // --- The world -------------------------------------------------------------

    public static BlockPos center(int slot) {
        // Example: slot 2 gives (0, 120, -800).
        return new BlockPos(BASE_X, FLOOR_Y, BASE_Z - slot * SPACING);
    }

    @Nullable
    public static Run runOf(Player p) {
        // Only players still in the fight are found here; once taken out they get null even while
        // the run goes on.
        return BY_PLAYER.get(p.m_20148_());
    }

    public static Collection<Run> runs() {
        return RUNS.values();
    }

    /**
     * Uses the Forge sub-tag that is carried over when the player respawns, creating it on first
     * use so callers can always write into it.
     */
    public static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Same create-on-first-use pattern one level deeper, for the fail record.
     */
    public static CompoundTag record(Player p) {
        CompoundTag per = persisted(p);
        if (!per.m_128441_(RECORD)) per.m_128365_(RECORD, new CompoundTag());
        return per.m_128469_(RECORD);
    }

    /**
     * Every run and fail record reads this one clock, so expiry times stay comparable across
     * dimensions.
     */
    static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    // --- Opening ---------------------------------------------------------------

    /** How many ticks are left before this player may try again after failing. */
    public static long waitLeft(ServerPlayer sp) {
        CompoundTag r = record(sp);
        if (!r.m_128441_("failedAt")) return 0;
        // The reset is in game ticks at 1000 per configured hour: with 24 hours, a failure at tick
        // 50000 blocks until tick 74000.
        long until = r.m_128454_("failedAt") + SoulConfig.SEVENTH_RESET_HOURS.get() * 1000L;
        return Math.max(0, until - now(sp.f_8924_));
    }

    /**
     * Returns a translation key naming the first unmet condition, checked in order of rank, seven
     * keys, wait and an existing run; null means this player may enter.
     */
    @Nullable
    public static String why(ServerPlayer m) {
        if (!SoulDataHelper.get(m).map(d -> d.getRank().atLeast(Rank.DIVINE)).orElse(false))
            return "seventh.shadowslave.no.rank";
        if (Keys.count(m) < 7) return "seventh.shadowslave.no.keys";
        if (waitLeft(m) > 0) return "seventh.shadowslave.no.wait";
        if (runOf(m) != null) return "seventh.shadowslave.no.already";
        return null;
    }

    /** The leader and the online party members close by in the same world. */
    public static List<ServerPlayer> group(ServerPlayer leader) {
        List<ServerPlayer> group = new ArrayList<>();
        group.add(leader);
        for (ServerPlayer m : Parties.online(leader)) {
            if (m == leader) continue;
            // Skips members in another world or more than 32 blocks from the leader (squared
            // distance 1024).
            if (m.m_9236_() != leader.m_9236_() || m.m_20280_(leader) > 1024) continue;
            group.add(m);
        }
        return group;
    }

    /**
     * Open the door for this group.
     *
     * @return null if it opened, otherwise the reason it did not
     */
    @Nullable
    public static Component open(ServerPlayer leader) {
        // Checks run cheapest-first; nothing is built or claimed until every one has passed.
        if (!SoulConfig.SEVENTH_ENABLED.get()) return Component.m_237115_("seventh.shadowslave.no.disabled");
        ServerLevel dream = leader.f_8924_.m_129880_(DIMENSION);
        if (dream == null) return Component.m_237115_("seventh.shadowslave.no.dream");

        List<ServerPlayer> group = group(leader);
        if (group.size() > SoulConfig.SEVENTH_MAX_GROUP.get())
            return Component.m_237110_("seventh.shadowslave.no.group", group.size(),
                    SoulConfig.SEVENTH_MAX_GROUP.get());

        // The lantern requirement is server-wide through Gathering, not per player, and can be
        // switched off by config.
        if (SoulConfig.SEVENTH_NEEDS_LANTERNS.get() && Gathering.lanterns(leader.f_8924_) < 7)
            return Component.m_237110_("seventh.shadowslave.no.lanterns",
                    Gathering.lanterns(leader.f_8924_), 7);

        for (ServerPlayer m : group) {
            String why = why(m);
            if (why != null) {
                // Rounds the remaining ticks up to whole hours for the message, so 1500 ticks
                // shows as 2; for reasons other than waiting this is 0.
                long hours = (waitLeft(m) + 999) / 1000;
                return Component.m_237110_(why, m.m_36316_().getName(), hours);
            }
        }

        // Takes the lowest free slot; with all SLOTS taken the door refuses.
        int slot = -1;
        for (int i = 0; i < SLOTS; i++) if (!RUNS.containsKey(i)) { slot = i; break; }
        if (slot < 0) return Component.m_237115_("seventh.shadowslave.no.full");

        // The run is registered before build and bringIn, so its slot is reserved before any
        // player is added.
        Run run = new Run(slot);
        RUNS.put(slot, run);
        build(dream, run);
        for (ServerPlayer m : group) bringIn(dream, run, m);

        TalnoLix.LOGGER.info("Shadow Slave: the Seventh Door opened for {} in slot {}",
                group.stream().map(p -> p.m_36316_().getName()).toList(), slot);
        return null;
    }

    /**
     * Adds the player to both maps, then moves them; being in BY_PLAYER is what later makes runOf
     * and the event handlers see them.
     */
    static void bringIn(ServerLevel dream, Run run, ServerPlayer m) {
        run.fighters.add(m.m_20148_());
        BY_PLAYER.put(m.m_20148_(), run);

        // Remember where they came from, whatever world that was.
        CompoundTag back = new CompoundTag();
        // Saved before the teleport, so sendBack can return them to any dimension and position.
        back.m_128359_("dim", m.m_9236_().m_46472_().m_135782_().toString());
        back.m_128347_("x", m.m_20185_());
        back.m_128347_("y", m.m_20186_());
        back.m_128347_("z", m.m_20189_());
        persisted(m).m_128365_(RETURN, back);

        // Spread out around the centre, facing the door.
        BlockPos c = run.center();
        // The angle grows by 0.7 radians per fighter already added, on a circle of radius 3, so
        // the first lands at 0.7 rad and the second at 1.4 rad.
        double a = run.fighters.size() * 0.7;
        m.m_8999_(dream, c.m_123341_() + 0.5 + Math.cos(a) * 3, c.m_123342_() + 1,
                c.m_123343_() + 0.5 + Math.sin(a) * 3, 180, 0);
        m.m_183634_();

        run.bar.m_6543_(m);
        m.m_213846_(Component.m_237115_("seventh.shadowslave.enter")
                .m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        m.m_6330_(SoundEvents.f_11860_, SoundSource.MASTER, 0.8f, 0.6f);
        Ending.story(m, "entered");
    }

    // --- The room --------------------------------------------------------------

    /** Keep the room's chunks loaded while it runs, or release them. */
    static void ticket(ServerLevel level, Run run, boolean add) {
        BlockPos c = run.center();
        // Example for slot 1 (centre x 0, z -400): x runs from -38>>4 = -3 to 38>>4 = 2 and z from
        // -438>>4 = -28 to -362>>4 = -23, so 6 by 6 chunks. Removal must use the same type, level
        // and value as the add, so finish calls this with the same run.
        for (int cx = (c.m_123341_() - RADIUS - 4) >> 4; cx <= (c.m_123341_() + RADIUS + 4) >> 4; cx++)
            for (int cz = (c.m_123343_() - RADIUS - 4) >> 4; cz <= (c.m_123343_() + RADIUS + 4) >> 4; cz++) {
                ChunkPos p = new ChunkPos(cx, cz);
                if (add) level.m_7726_().m_8387_(TicketType.f_9445_, p, 2, p);
                else level.m_7726_().m_8438_(TicketType.f_9445_, p, 2, p);
            }
    }

    /** Keyhole {@code k} of seven, in a ring around the centre. */
    public static BlockPos keyhole(Run run, int k) {
        // Seven points evenly spaced starting at -pi/2: keyhole 0 sits at offset (0, 0, -10), on
        // the same side as the door.
        double a = -Math.PI / 2 + k * Math.PI * 2 / 7;
        return run.center().m_7918_((int) Math.round(Math.cos(a) * KEYHOLE_R), 0,
                (int) Math.round(Math.sin(a) * KEYHOLE_R));
    }

    /** Lantern {@code k}, halfway between two keyholes. */
    public static BlockPos lantern(Run run, int k) {
        // Half a step further round and farther out, one block up: lantern 0 is at angle -pi/2 +
        // pi/7, giving roughly (9.55, -19.82) rounded to (10, 1, -20).
        double a = -Math.PI / 2 + (k + 0.5) * Math.PI * 2 / 7;
        return run.center().m_7918_((int) Math.round(Math.cos(a) * LANTERN_R), 1,
                (int) Math.round(Math.sin(a) * LANTERN_R));
    }

    /**
     * Claims the chunks first so every block written below is in a loaded chunk.
     */
    static void build(ServerLevel level, Run run) {
        ticket(level, run, true);
        BlockPos c = run.center();
        BlockState floor = Blocks.f_50472_.m_49966_();
        BlockState edge = Blocks.f_152497_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();

        // Scans a square two blocks wider than the radius and keeps only columns within RADIUS +
        // 1.5 of the centre.
        for (int dx = -RADIUS - 2; dx <= RADIUS + 2; dx++)
            for (int dz = -RADIUS - 2; dz <= RADIUS + 2; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > RADIUS + 1.5) continue;
                // Three layers of floor; the top layer uses a second block wherever dx*dx + dz*dz
                // is a multiple of 11, which includes the centre itself (0).
                for (int dy = -2; dy <= 0; dy++)
                    level.m_7731_(c.m_7918_(dx, dy, dz),
                            dy == 0 && (dx * dx + dz * dz) % 11 == 0 ? Blocks.f_50542_.m_49966_() : floor, 2);
                // Clears 24 blocks of headroom so a reused slot starts empty.
                for (int dy = 1; dy <= 24; dy++) level.m_7731_(c.m_7918_(dx, dy, dz), air, 2);
                // Only the outer ring, more than 33.5 but at most 35.5 from the centre, gets a
                // four-high wall.
                if (d > RADIUS - 0.5)
                    for (int dy = 1; dy <= 4; dy++) level.m_7731_(c.m_7918_(dx, dy, dz), edge, 2);
            }

        // The door, with its frame.
        BlockPos dp = c.m_7918_(0, 1, DOOR_DZ - 1);
        // A 15 by 16 slab just past DOOR_DZ - 1, i.e. at z offset -32 from the centre, with its
        // two sides and top row as frame.
        for (int dx = -7; dx <= 7; dx++)
            for (int dy = 0; dy <= 15; dy++) {
                boolean frame = Math.abs(dx) == 7 || dy == 15;
                level.m_7731_(dp.m_7918_(dx, dy, -1),
                        frame ? Blocks.f_50283_.m_49966_() : Blocks.f_50505_.m_49966_(), 2);
            }

        // Keyholes start in their closed state; doorTick swaps them between two block states.
        for (int k = 0; k < 7; k++) level.m_7731_(keyhole(run, k), Blocks.f_50723_.m_49966_(), 2);
        for (int k = 0; k < 7; k++) {
            BlockPos l = lantern(run, k);
            level.m_7731_(l, Blocks.f_50283_.m_49966_(), 2);
            // Each lantern is a base block with a second block set on the position above it.
            level.m_7731_(l.m_7494_(), Blocks.f_152483_.m_49966_(), 2);
        }
    }

    /** Whether {@code pos} is inside a room. */
    public static boolean inArena(Run run, BlockPos pos) {
        BlockPos c = run.center();
        double dx = pos.m_123341_() - c.m_123341_(), dz = pos.m_123343_() - c.m_123343_();
        // A disc of radius 37, three past the wall, and less than 30 blocks above or below the
        // floor.
        return dx * dx + dz * dz <= (RADIUS + 3) * (RADIUS + 3) && Math.abs(pos.m_123342_() - c.m_123342_()) < 30;
    }

    /**
     * First run whose room contains pos, or null; rooms never overlap because of SPACING.
     */
    @Nullable
    static Run runAt(BlockPos pos) {
        for (Run r : RUNS.values()) if (inArena(r, pos)) return r;
        return null;
    }

    // --- Ticking ---------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works only at the end of the tick and only when some run exists.
        if (event.phase != TickEvent.Phase.END || RUNS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel dream = server.m_129880_(DIMENSION);
        if (dream == null) return;

        // Iterates a copy because finish removes runs from RUNS while this loop is running.
        for (Run run : new ArrayList<>(RUNS.values())) {
            run.ticks++;
            try {
                tick(server, dream, run);
            } catch (RuntimeException ex) {
                // End the run rather than let it fail every tick.
                TalnoLix.LOGGER.error("Shadow Slave: the Seventh Nightmare in slot {} failed and was ended", run.slot, ex);
                // Marked LOST so finish and any later reader see it as ended; no fail record is
                // written on this path.
                run.phase = Phase.LOST;
                finish(server, dream, run);
            }
        }
    }

    /** The players still in the room, with everyone else counted out. */
    public static List<ServerPlayer> inside(MinecraftServer server, Run run) {
        List<ServerPlayer> in = new ArrayList<>();
        BlockPos c = run.center();
        for (UUID u : run.fighters) {
            // Players already out are skipped without being checked again.
            if (run.out.contains(u)) continue;
            ServerPlayer p = server.m_6846_().m_11259_(u);
            // Gone from the world entirely is still gone from the room.
            if (p == null || !p.m_6084_() || p.m_9236_().m_46472_() != DIMENSION
                    || p.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5) > (RADIUS + 12) * (RADIUS + 12)) {
                takeOut(server, run, u, p, "seventh.shadowslave.out.left");
                continue;
            }
            in.add(p);
        }
        return in;
    }

    /** Remove one player from the fight for good. */
    static void takeOut(MinecraftServer server, Run run, UUID u, @Nullable ServerPlayer p, String why) {
        // A second call for the same player does nothing, because out already holds them.
        if (!run.out.add(u)) return;
        BY_PLAYER.remove(u);
        // A key they were holding answers nothing now.
        for (int k = 0; k < 7; k++) if (u.equals(run.keyholeBy[k])) run.keyholeUntil[k] = 0;
        run.fullness.remove(u);
        // With no player object only the run's own state is cleaned; the bar, effects, return and
        // fail record are left to the caller.
        if (p == null) return;
        run.bar.m_6539_(p);
        Fullness.clear(p);
        p.m_213846_(Component.m_237115_(why).m_130940_(ChatFormatting.GRAY));
        // Only sent home if still alive, in the rooms' dimension and within 80 blocks; otherwise
        // they stay where they are.
        if (p.m_6084_() && p.m_9236_().m_46472_() == DIMENSION
                && p.m_20275_(run.center().m_123341_(), run.center().m_123342_(), run.center().m_123343_()) < 80 * 80)
            sendBack(p);
        // Leaving after a win costs nothing; any other way out starts the reset wait.
        if (run.phase != Phase.WON) fail(p);
    }

    /** Start this player's wait before they may try again. */
    static void fail(ServerPlayer p) {
        // waitLeft measures the reset from this tick.
        record(p).m_128356_("failedAt", now(p.f_8924_));
    }

    static void tick(MinecraftServer server, ServerLevel dream, Run run) {
        // Ended runs only wait for endAt, and are checked even during the opening delay.
        if (run.phase == Phase.WON || run.phase == Phase.LOST) {
            if (now(server) >= run.endAt) finish(server, dream, run);
            return;
        }
        // Opening delay: phaseTicks does not advance and players are not checked while ticks is
        // negative.
        if (run.ticks < 0) return;

        run.phaseTicks++;
        List<ServerPlayer> in = inside(server, run);
        // If nobody is left inside, the run is lost before any phase logic runs.
        if (in.isEmpty()) { lose(server, dream, run); return; }

        switch (run.phase) {
            case DOOR -> doorTick(server, dream, run, in);
            case FULLNESS -> Fullness.tick(server, dream, run, in);
            case LOOKS_BACK -> LooksBack.tick(server, dream, run, in);
            case RING -> TheRing.tick(server, dream, run, in);
            default -> {}
        }
        // The phase handler runs first, so a phase change made this tick is already in place
        // before mobs are retargeted.
        if (run.ticks % 20 == 0) keepMobs(dream, run, in);
    }

    /**
     * Resets the phase timer and the bar to full, tells everyone still inside, then runs the new
     * phase's begin so it starts from a clean timer.
     */
    public static void phase(MinecraftServer server, ServerLevel dream, Run run, Phase next) {
        run.phase = next;
        run.phaseTicks = 0;
        // Bar and message keys come from the lowercase phase name, e.g. RING gives
        // "seventh.shadowslave.bar.ring".
        run.bar.m_6456_(Component.m_237115_("seventh.shadowslave.bar." + next.name().toLowerCase(Locale.ROOT)));
        run.bar.m_142711_(1);
        for (ServerPlayer p : inside(server, run)) {
            p.m_213846_(Component
                    .m_237115_("seventh.shadowslave.phase." + next.name().toLowerCase(Locale.ROOT))
                    .m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD));
            p.m_6330_(SoundEvents.f_215771_, SoundSource.HOSTILE, 0.6f, 0.5f);
        }
        TalnoLix.LOGGER.info("Shadow Slave: the Seventh Nightmare in slot {} reached {}", run.slot, next);
        // WON, LOST and DOOR have no begin step here.
        switch (next) {
            case FULLNESS -> Fullness.begin(server, dream, run);
            case LOOKS_BACK -> LooksBack.begin(server, dream, run);
            case RING -> TheRing.begin(server, dream, run);
            default -> {}
        }
    }

    // --- DOOR ------------------------------------------------------------------

    static void doorTick(MinecraftServer server, ServerLevel dream, Run run, List<ServerPlayer> in) {
        // Keyhole expiries are absolute game times compared against this value.
        long t = now(server);
        // A keyhole stays open for this many seconds after last being stood on: 10 seconds gives
        // 200 ticks.
        long hold = SoulConfig.SEVENTH_KEYHOLE_SECONDS.get() * 20L;

        // Checked every 5 ticks, so the wave check below still runs on the other ticks.
        if (run.ticks % 5 == 0) {
            for (int k = 0; k < 7; k++) {
                BlockPos kh = keyhole(run, k);
                // Someone stands over it, it records them.
                for (ServerPlayer p : in) {
                    double dx = p.m_20185_() - (kh.m_123341_() + 0.5), dz = p.m_20189_() - (kh.m_123343_() + 0.5);
                    // A player counts when within 1.6 blocks horizontally of the block's centre
                    // and their feet are within 1.5 of the top of the block.
                    if (dx * dx + dz * dz > 1.6 * 1.6 || Math.abs(p.m_20186_() - (kh.m_123342_() + 1)) > 1.5) continue;
                    // Announces only when the keyhole was closed; opened() does not yet count it,
                    // hence the + 1 in the message.
                    if (run.keyholeUntil[k] < t) {
                        for (ServerPlayer q : in)
                            q.m_213846_(Component.m_237110_("seventh.shadowslave.keyhole.open",
                                    p.m_36316_().getName(), opened(run, t) + 1).m_130940_(ChatFormatting.GOLD));
                        dream.m_5594_(null, kh, SoundEvents.f_11859_, SoundSource.BLOCKS, 1.2f, 0.8f + k * 0.05f);
                    }
                    // Standing on it keeps pushing the expiry forward, so a held keyhole never
                    // closes; a group of fewer than seven must open the others before the first
                    // expires.
                    run.keyholeUntil[k] = t + hold;
                    run.keyholeBy[k] = p.m_20148_();
                }
                // Placing a block only when the state differs avoids rewriting the same block
                // every check.
                boolean open = run.keyholeUntil[k] >= t;
                BlockState want = open ? Blocks.f_50386_.m_49966_() : Blocks.f_50723_.m_49966_();
                if (dream.m_8055_(kh) != want) {
                    dream.m_7731_(kh, want, 2);
                }
            }

            int n = opened(run, t);
            run.bar.m_142711_(n / 7f);
            // All seven must be open at the same moment; after the change, return skips the wave
            // check for this tick.
            if (n >= 7) {
                for (ServerPlayer p : in) Ending.story(p, "door");
                dream.m_5594_(null, run.door(), SoundEvents.f_11860_, SoundSource.MASTER, 2f, 0.5f);
                phase(server, dream, run, Phase.FULLNESS);
                return;
            }
        }

        // Every 200 ticks, starting at tick 0, up to 2 + n mobs with at most 6 + 2n: 3 players
        // give 5 spawns and a cap of 12.
        if (run.ticks % 200 == 0) {
            wave(dream, run, in.size(), 2 + in.size(), 6 + 2 * in.size());
        }
    }

    /** How many keyholes are answered right now. */
    public static int opened(Run run, long t) {
        // A keyhole counts while its expiry is at or after t, so one expiring exactly now still
        // counts.
        int n = 0;
        for (int k = 0; k < 7; k++) if (run.keyholeUntil[k] >= t) n++;
        return n;
    }

    /**
     * Marks the run WON with a 60-tick delay before finish, and fades the run's mobs instead of
     * removing them outright.
     */
    static void ended(MinecraftServer server, ServerLevel dream, Run run, List<ServerPlayer> in, String key) {
        for (ServerPlayer p : in) p.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.LIGHT_PURPLE));
        run.phase = Phase.WON;
        run.endAt = now(server) + 60;
        for (Mob m : mobs(dream, run)) Unnamed.fade(dream, m);
    }

    // --- Mobs ------------------------------------------------------------------

    public static List<Mob> mobs(ServerLevel level, Run run) {
        // Mobs are matched by slot + 1, so an untagged mob, which reads as 0, never matches any
        // slot; the box reaches 50 blocks out and 30 up or down.
        return level.m_6443_(Mob.class,
                new AABB(run.center()).m_82377_(RADIUS + 16, 30, RADIUS + 16),
                m -> m.m_6084_() && m.getPersistentData().m_128451_(MOB_TAG) == run.slot + 1);
    }

    /** Spawn up to {@code count} mobs, keeping at most {@code cap} besides the boss. */
    public static void wave(ServerLevel dream, Run run, int fighters, int count, int cap) {
        // The boss is not counted toward the cap, so it never blocks a wave.
        int have = 0;
        for (Mob m : mobs(dream, run)) if (!m.m_20148_().equals(run.boss)) have++;
        RandomSource r = dream.m_213780_();
        // Stops at count tries or once have reaches cap; a failed spawn still uses one try.
        for (int i = 0; i < count && have < cap; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            // Spawn distance is 12 to 30 blocks from the centre, inside the wall at 34.
            double d = 12.0 + r.m_188500_() * 18.0;
            BlockPos at = run.center().m_7918_((int) (Math.cos(a) * d), 1, (int) (Math.sin(a) * d));
            Mob m = Unnamed.spawn(dream, at, CreatureRank.CURSED, "seventh");
            // Only mobs that really spawned are tagged, counted and scaled.
            if (m == null) continue;
            m.getPersistentData().m_128405_(MOB_TAG, run.slot + 1);
            m.m_21530_();
            have++;
            RebornScaling.apply(m, RebornScaling.strongest(dream.m_7654_(), run.fighters));
        }
    }

    /** Summon one named thing, scaled to the room. */
    @Nullable
    public static Mob boss(ServerLevel level, Run run, ResourceLocation typeId, BlockPos at, double healthMult,
                            int fighters) {
        // An unknown id gives null and spawns nothing.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) return null;
        Entity e = type.m_20615_(level);
        // A created entity that is not a Mob is discarded before returning null.
        if (!(e instanceof Mob mob)) {
            if (e != null) e.m_146870_();
            return null;
        }
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180, 0);
        if (Creatures.def(mob) != null) Creatures.assign(mob, CreatureRank.UNHOLY);
        mob.getPersistentData().m_128405_(MOB_TAG, run.slot + 1);
        mob.m_21530_();
        level.m_7967_(mob);

        // More health for every fighter past the first.
        double mult = healthMult * (1.0 + SoulConfig.SEVENTH_PER_FIGHTER.get() * (fighters - 1));
        // Health scales by healthMult * (1 + perFighter * (fighters - 1)), applied as a total
        // multiplier of mult - 1: healthMult 2, perFighter 0.5 and 3 fighters give 4, an amount of
        // 3.
        AttributeInstance hp = mob.m_21051_(Attributes.f_22276_);
        if (hp != null && hp.m_22111_(GROUP_HEALTH) == null) {
            hp.m_22125_(new AttributeModifier(GROUP_HEALTH,
                    "Seventh Nightmare", mult - 1, AttributeModifier.Operation.MULTIPLY_TOTAL));
            // Health is set to the new maximum after the modifier, so the boss starts full.
            mob.m_21153_(mob.m_21233_());
        }
        // Damage gets one config multiplier regardless of group size, also guarded by a fixed id.
        AttributeInstance dmg = mob.m_21051_(Attributes.f_22281_);
        if (dmg != null && dmg.m_22111_(GROUP_DAMAGE) == null)
            dmg.m_22125_(new AttributeModifier(GROUP_DAMAGE,
                    "Seventh Nightmare", SoulConfig.SEVENTH_DAMAGE.get() - 1,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));

        // Scaling by the strongest fighter comes after the group modifiers.
        RebornScaling.apply(mob, RebornScaling.strongest(level.m_7654_(), run.fighters));
        return mob;
    }

    // Pull stray mobs back into the room and point them at a player still inside.
    static void keepMobs(ServerLevel dream, Run run, List<ServerPlayer> in) {
        // Only called from tick after the empty check, so in always has at least one player for
        // the random choice.
        BlockPos c = run.center();
        for (Mob m : mobs(dream, run)) {
            // Moves back above the centre any mob more than 32 blocks away or more than 4 below
            // the floor.
            if (m.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5) > 32 * 32
                    || m.m_20186_() < c.m_123342_() - 4) {
                m.m_6021_(c.m_123341_() + 0.5, c.m_123342_() + 1, c.m_123343_() + 0.5);
            }
            // Retargets to a random player inside unless its current target is a living player
            // still in the fight.
            if (m.m_5448_() == null || !m.m_5448_().m_6084_() || !(m.m_5448_() instanceof ServerPlayer t) || !in.contains(t))
                m.m_6710_(in.get(dream.m_213780_().m_188503_(in.size())));
        }
    }

    // --- End -------------------------------------------------------------------

    static void lose(MinecraftServer server, ServerLevel dream, Run run) {
        // LOST with a 20-tick delay, shorter than the 60 after a win.
        run.phase = Phase.LOST;
        run.endAt = now(server) + 20;
        for (UUID u : run.fighters) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) continue;
            p.m_213846_(Component.m_237110_("seventh.shadowslave.lost",
                    SoulConfig.SEVENTH_RESET_HOURS.get()).m_130940_(ChatFormatting.RED));
            // Every fighter still online gets the fail record, including those already taken out.
            fail(p);
        }
        TalnoLix.LOGGER.info("Shadow Slave: the Seventh Nightmare in slot {} was lost", run.slot);
    }

    /**
     * The single place a run is torn down; every ended run reaches here, from tick, onServerTick's
     * error path or stopAll.
     */
    static void finish(MinecraftServer server, ServerLevel dream, Run run) {
        // Mobs are removed before players leave, while the room's chunks are still held.
        for (Mob m : mobs(dream, run)) m.m_146870_();

        for (UUID u : run.fighters) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            BY_PLAYER.remove(u);
            if (p == null) continue;
            run.bar.m_6539_(p);
            Fullness.clear(p);
            if (p.m_6084_() && p.m_9236_().m_46472_() == DIMENSION
                    && p.m_20275_(run.center().m_123341_(), run.center().m_123342_(), run.center().m_123343_()) < 80 * 80)
                sendBack(p);
        }
        // Removes the bar from any players it still shows to.
        run.bar.m_7706_();
        // Released with the same arguments build added them with, so the chunks can unload.
        ticket(dream, run, false);
        // Removing the slot last makes it free for the next open.
        RUNS.remove(run.slot);
    }

    /** Send the player back to where they entered from, or else to the Empty's door. */
    public static void sendBack(ServerPlayer p) {
        // With no saved return this reads an empty tag, and the else branch below is used.
        CompoundTag back = persisted(p).m_128469_(RETURN);
        ResourceLocation dim = ResourceLocation.m_135820_(back.m_128461_("dim"));
        // Goes to the Empty's door if the dimension cannot be resolved or no coordinates were
        // saved.
        ServerLevel to = dim == null ? null : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        if (to != null && back.m_128441_("x")) {
            p.m_8999_(to, back.m_128459_("x"), back.m_128459_("y"), back.m_128459_("z"), p.m_146908_(), 0);
        } else {
            ServerLevel dream = p.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
            BlockPos d = Regions.THE_EMPTY.door();
            if (dream != null) p.m_8999_(dream, d.m_123341_() + 0.5, d.m_123342_(), d.m_123343_() + 3.5, 0, 0);
        }
        // Cleared after use so a stale return cannot be used again.
        persisted(p).m_128473_(RETURN);
        p.m_183634_();
    }

    /**
     * Ends every run as LOST; without the rooms' dimension, runs are only marked, not finished.
     */
    public static void stopAll(MinecraftServer server) {
        ServerLevel dream = server.m_129880_(DIMENSION);
        for (Run run : new ArrayList<>(RUNS.values())) {
            run.phase = Phase.LOST;
            if (dream != null) finish(server, dream, run);
        }
    }

    // --- Events ----------------------------------------------------------------

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Only the main hand, so one click does not try the door twice.
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) return;
        BlockPos pos = event.getPos();
        // Only a click on one of two block types near the Empty's door, in the dream realm,
        // counts.
        if (!Regions.THE_EMPTY.nearDoor(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)) return;
        // Only these blocks near the door answer this.
        if (!sp.m_9236_().m_8055_(pos).m_60713_(Blocks.f_50723_) && !sp.m_9236_().m_8055_(pos).m_60713_(Blocks.f_50080_)) return;
        // The normal block use is cancelled whether or not the door opens.
        event.setCanceled(true);
        tryOpen(sp);
    }

    /** Try the door and tell the player why it did not open. Returns 1 if it opened, otherwise 0. */
    public static int tryOpen(ServerPlayer sp) {
        // Checks the player's own position as well as the clicked block, because tryOpen can also
        // be called on its own.
        if (!Regions.THE_EMPTY.nearDoor(sp.m_20185_(), sp.m_20189_()) || sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) {
            sp.m_213846_(Component.m_237115_("seventh.shadowslave.no.far").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        Component why = open(sp);
        if (why != null) sp.m_213846_(why.m_6881_().m_130940_(ChatFormatting.RED));
        return why == null ? 1 : 0;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only players matter; mob deaths are not tracked here.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        Run run = runOf(sp);
        if (run == null) return;
        // With no player given, takeOut only clears run state, so the three calls below apply the
        // fail record, bar removal and effect clear; a dead player is not sent home.
        takeOut(sp.f_8924_, run, sp.m_20148_(), null, "seventh.shadowslave.out.died");
        if (run != null) { fail(sp); run.bar.m_6539_(sp); Fullness.clear(sp); }
    }

    /** The ring's boss takes no damage while any of its links still stands. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        Entity e = event.getEntity();
        // Runs only on the server side.
        if (e.m_9236_().m_5776_()) return;
        for (Run run : RUNS.values()) {
            if (run.boss == null || !run.boss.equals(e.m_20148_())) continue;
            // Damage is blocked only in the RING phase and only while links remain.
            if (run.phase != Phase.RING || run.links.isEmpty()) continue;
            event.setCanceled(true);
            return;
        }
    }

    /** Blocks in a room cannot be broken, except the ring's links. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only player breaks inside the rooms' dimension are checked.
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().m_46472_() != DIMENSION) return;
        Run run = runAt(event.getPos());
        if (run == null) return;
        // A link block is let through and reported to TheRing; every other block in a room is
        // protected.
        if (run.phase == Phase.RING && run.links.contains(event.getPos())) {
            TheRing.broke(sp, run, event.getPos());
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Any entity placement inside an active room is cancelled, not just placements by
        // fighters.
        if (event.getLevel() instanceof ServerLevel l && l.m_46472_() == DIMENSION && runAt(event.getPos()) != null)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            Run run = runOf(sp);
            // Logging out counts as leaving: they are taken out, sent home if near and given the
            // fail record.
            if (run != null) takeOut(sp.f_8924_, run, sp.m_20148_(), sp, "seventh.shadowslave.out.left");
        }
    }

    /**
     * Runs live only in memory, so after a restart a player left in the rooms' dimension has no
     * run and is moved out.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Logged back in inside the rooms' world with no run to be in: send them back out.
        if (runOf(sp) == null && sp.m_9236_().m_46472_() == DIMENSION) sendBack(sp);
    }

    /**
     * Ends every run before shutdown so players are not left inside empty rooms.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        stopAll(event.getServer());
    }

    static void sparkle(ServerLevel dream, BlockPos at) {
        // Three particles slightly above the block's centre, with a small spread.
        dream.m_8767_(ParticleTypes.f_123810_,
                at.m_123341_() + 0.5, at.m_123342_() + 1.2, at.m_123343_() + 0.5, 3, 0.2, 0.4, 0.2, 0.01);
    }
}
