/*
 * Runs the clan vault feature on the server. Every 20 ticks scan plans a vault record near any
 * hall a player stands in and marks its sealed entrance, while use() or the unseal and open
 * commands flag a record opened and pass it to beginBuild. beginBuild turns a VaultLayout into a
 * queued Job that pump places a slice at a time on each tick; the job's callback, finishBuild,
 * drains fluid, fills chests, may spawn the warden and sets built. Every 200 ticks resume requeues
 * opened but unbuilt vaults, and ensureLinks cuts tunnels between built ones. Records live in one
 * saved Data object; the job queue, BUSY labels and the fault counter are static and reset when
 * the server stops, and per-player one-time marks gate hints and chest rewards.
 */
package com.talnolix.rift.clan;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.talnolix.clan.ClanHalls;
import com.talnolix.clan.Reputation;
import com.talnolix.entity.Quartermaster;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.Memories;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.entity.VaultWarden;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Clans;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clan vaults. A player who qualifies for a clan's honours (the configured rank, or EXALTED reputation with
 * the clan) gets a one-time hint; sneaking while right-clicking the entrance unseals an underground complex,
 * built as real blocks over the following ticks.
 *
 * The maze ({@link VaultLayout}) is pure geometry; this class owns placement, persistence, rewards and access.
 * Each vault is sealed, building or open; an unfinished build is restarted by the periodic resume pass.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class ClanVaults {

    private ClanVaults() {}

    private static final Logger LOG = LogManager.getLogger("ssriftbound");

    /** Persistent-data key for per-player one-time marks (hints shown, chests looted). */
    private static final String PLAYER_TAG = "ssr_vault";

    /** Blocks placed per tick while a vault is being carved. */
    private static final int BUDGET = 700;

    /** Echo count at which a vault no longer grants an echo. */
    private static final int MAX_ECHOES = 6;

    /** Longest distance between two vaults that still gets a tunnel. */
    private static final int MAX_TUNNEL = 520;

    /**
     * Loot tables that finishBuild assigns to the ordinary vault chests and to the single grand
     * chest.
     */
    private static final ResourceLocation LOOT = new ResourceLocation("ssriftbound", "chests/clan_vault");
    private static final ResourceLocation LOOT_GRAND = new ResourceLocation("ssriftbound", "chests/clan_vault_grand");

    // --- records -----------------------------------------------------

    static final class Rec {
        /**
         * One clan's vault: where its entrance is, how far it has got through sealed, opened and
         * built, and what finishBuild recorded about the carved rooms. stubPos and stubDir are
         * parallel lists, entry i of one belonging to entry i of the other; save, load, bestStub
         * and cutTunnel all index them together.
         */
        BlockPos entrance;       // the sealed entrance in the hall floor
        /**
         * Set by beginBuild each time a build is queued, so it reflects the latest build rather
         * than the planning step.
         */
        int floorY;
        Direction front = Direction.NORTH;
        boolean opened;          // unsealed; the build starts or resumes
        boolean built;
        /**
         * Filled by finishBuild; use() checks a clicked position against these and grand before
         * granting rewards.
         */
        final List<BlockPos> chests = new ArrayList<>();
        BlockPos grand;
        final List<BlockPos> stubPos = new ArrayList<>();
        final List<Direction> stubDir = new ArrayList<>();
        boolean bossRoom;        // this vault has a boss chamber
        boolean bossOpen;        // its seal has been undone
        /**
         * Boss-chamber positions copied from the layout in finishBuild; they stay null when the
         * layout has no seal.
         */
        BlockPos seal;
        BlockPos arenaMin, arenaMax, spawn;
        long bossNext;
        UUID boss;               // the boss entity, if any

        /**
         * Positions are stored as packed longs under short keys. Optional positions and the boss
         * UUID are written only when set, so load leaves them null when their key is absent.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("e", entrance.m_121878_());
            t.m_128405_("fy", floorY);
            t.m_128359_("f", front.m_122433_());
            t.m_128379_("o", opened);
            t.m_128379_("b", built);
            long[] cs = new long[chests.size()];
            for (int i = 0; i < cs.length; i++) cs[i] = chests.get(i).m_121878_();
            t.m_128388_("c", cs);
            if (grand != null) t.m_128356_("g", grand.m_121878_());
            long[] sp = new long[stubPos.size()];
            ListTag sd = new ListTag();
            // Both stub lists are written from the same index, so they come back paired in load.
            for (int i = 0; i < sp.length; i++) {
                sp[i] = stubPos.get(i).m_121878_();
                sd.add(StringTag.m_129297_(stubDir.get(i).m_122433_()));
            }
            t.m_128388_("sp", sp);
            t.m_128365_("sd", sd);
            t.m_128379_("br", bossRoom);
            t.m_128379_("bo", bossOpen);
            if (seal != null) t.m_128356_("bs", seal.m_121878_());
            if (arenaMin != null) t.m_128356_("a0", arenaMin.m_121878_());
            if (arenaMax != null) t.m_128356_("a1", arenaMax.m_121878_());
            if (spawn != null) t.m_128356_("sp0", spawn.m_121878_());
            t.m_128356_("bn", bossNext);
            if (boss != null) t.m_128362_("bu", boss);
            return t;
        }

        static Rec load(CompoundTag t) {
            Rec r = new Rec();
            r.entrance = BlockPos.m_122022_(t.m_128454_("e"));
            r.floorY = t.m_128451_("fy");
            // An unreadable direction name falls back to NORTH rather than leaving front null.
            r.front = Direction.m_122402_(t.m_128461_("f"));
            if (r.front == null) r.front = Direction.NORTH;
            r.opened = t.m_128471_("o");
            r.built = t.m_128471_("b");
            for (long l : t.m_128467_("c")) r.chests.add(BlockPos.m_122022_(l));
            if (t.m_128441_("g")) r.grand = BlockPos.m_122022_(t.m_128454_("g"));
            long[] sp = t.m_128467_("sp");
            // Type 8 selects string tags. Pairs are read up to the shorter of the two arrays, and
            // a pair whose direction does not parse is dropped whole, so the lists stay the same
            // length.
            ListTag sd = t.m_128437_("sd", 8);
            for (int i = 0; i < sp.length && i < sd.size(); i++) {
                Direction d = Direction.m_122402_(sd.m_128778_(i));
                if (d != null) { r.stubPos.add(BlockPos.m_122022_(sp[i])); r.stubDir.add(d); }
            }
            r.bossRoom = t.m_128471_("br");
            r.bossOpen = t.m_128471_("bo");
            if (t.m_128441_("bs")) r.seal = BlockPos.m_122022_(t.m_128454_("bs"));
            if (t.m_128441_("a0")) r.arenaMin = BlockPos.m_122022_(t.m_128454_("a0"));
            if (t.m_128441_("a1")) r.arenaMax = BlockPos.m_122022_(t.m_128454_("a1"));
            if (t.m_128441_("sp0")) r.spawn = BlockPos.m_122022_(t.m_128454_("sp0"));
            r.bossNext = t.m_128454_("bn");
            if (t.m_128403_("bu")) r.boss = t.m_128342_("bu");
            return r;
        }
    }

    /**
     * All vault records for the server, keyed by clan id. The LinkedHashMap keeps insertion order,
     * which fixes the order in which use() and info walk the records and which vault ensureLinks
     * grows its tree from.
     */
    static final class Data extends SavedData {
        final Map<ResourceLocation, Rec> recs = new LinkedHashMap<>();
        /** Vault pairs already linked (or skipped as too far), "a|b" in sorted order. */
        final Set<String> linked = new HashSet<>();

        static Data load(CompoundTag t) {
            Data d = new Data();
            CompoundTag v = t.m_128469_("v");
            // Each clan id string is a key under the "v" compound and is parsed back into a
            // ResourceLocation here.
            for (String k : v.m_128431_()) d.recs.put(new ResourceLocation(k), Rec.load(v.m_128469_(k)));
            ListTag l = t.m_128437_("l", 8);
            for (int i = 0; i < l.size(); i++) d.linked.add(l.m_128778_(i));
            return d;
        }

        /**
         * Writes the same layout that load reads: records under "v", and linked pair keys as a
         * string list under "l".
         */
        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            CompoundTag v = new CompoundTag();
            for (Map.Entry<ResourceLocation, Rec> e : recs.entrySet()) v.m_128365_(e.getKey().toString(), e.getValue().save());
            t.m_128365_("v", v);
            ListTag l = new ListTag();
            for (String s : linked) l.add(StringTag.m_129297_(s));
            t.m_128365_("l", l);
            return t;
        }
    }

    static Data data(MinecraftServer srv) {
        // Always read from the overworld's data storage, so every caller sees one shared set of
        // records whatever level it runs in.
        return srv.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "ssriftbound_vaults");
    }

    // --- build queue -------------------------------------------------

    private static final class Job {
        /**
         * One queued batch of block placements. The iterator is advanced across ticks by pump, so
         * the map must not change after the job is queued. done runs once after the last entry,
         * and label is the BUSY key held until then.
         */
        final ServerLevel level;
        final Iterator<Map.Entry<BlockPos, BlockState>> it;
        final Runnable done;
        final String label;

        Job(ServerLevel level, Map<BlockPos, BlockState> blocks, String label, Runnable done) {
            this.level = level;
            this.it = blocks.entrySet().iterator();
            this.done = done;
            this.label = label;
        }
    }

    /**
     * Shared by vault builds and tunnels and served first in, first out. Neither JOBS nor BUSY is
     * persisted; after a restart, resume and ensureLinks requeue whatever had not finished.
     */
    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();
    /**
     * Labels "vault:<clan>" and "tunnel:<pair>" of queued jobs; a failed add of an existing label
     * is how duplicate jobs are refused.
     */
    private static final Set<String> BUSY = new HashSet<>();

    /**
     * Places at most BUDGET blocks per call across the whole queue, moving on to the next job in
     * the same call when one ends. With 500 blocks left in the first job and 1000 in the second,
     * one call places 500, runs the first job's done, then places 200 of the second. A done that
     * throws is logged and its label is still released.
     */
    private static void pump() {
        int left = BUDGET;
        while (left > 0 && !JOBS.isEmpty()) {
            Job j = JOBS.peek();
            while (left > 0 && j.it.hasNext()) {
                Map.Entry<BlockPos, BlockState> e = j.it.next();
                // 18 = UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE: no neighbour updates while carving.
                j.level.m_7731_(e.getKey(), e.getValue(), 18);
                left--;
            }
            if (!j.it.hasNext()) {
                JOBS.poll();
                try {
                    j.done.run();
                } catch (Throwable t) {
                    LOG.error("Clan vault step '{}' failed", j.label, t);
                }
                BUSY.remove(j.label);
            }
        }
    }

    // --- qualification ----------------------------------------------

    /** The single definition of "honours" the vault system checks. */
    public static boolean qualifies(ServerPlayer p, ResourceLocation clan) {
        // A player without soul data never qualifies. A configured rank id that does not resolve
        // falls back to TRANSCENDENT. The rank test comes first, so reputation is consulted only
        // for players below that rank, who pass once their reputation with this clan reaches the
        // EXALTED threshold.
        SoulData d = SoulDataHelper.get(p).orElse(null);
        if (d == null) return false;
        Rank need = Rank.byId(RiftConfig.VAULT_RANK.get());
        if (need == null) need = Rank.TRANSCENDENT;
        if (d.getRank().atLeast(need)) return true;
        return d.getReputation(clan) >= Reputation.EXALTED.threshold;
    }

    // --- placement ----------------------------------------------------

    private static ResourceLocation clanOf(MinecraftServer srv, Quartermaster qm) {
        // A quartermaster without its own clan is attributed to the hall nearest its position.
        // Null comes back when neither gives a clan, and callers then skip it.
        ResourceLocation c = qm.getClan();
        return c != null ? c : ClanHalls.nearestClan(srv, qm.m_20183_());
    }

    /**
     * A chosen entrance floor position and the direction the vault faces, which findTile sets
     * opposite to the search direction the tile was found along.
     */
    public record Tile(BlockPos pos, Direction front) {}

    /**
     * A position counts as floor only when all three tests on its state pass. okTile, stale and
     * mark share this one test, so changing it moves where entrances may go and which records
     * count as stale.
     */
    private static boolean solidFloor(ServerLevel l, BlockPos p) {
        BlockState s = l.m_8055_(p);
        return s.m_60838_(l, p) && !s.m_155947_() && s.m_60734_() != Blocks.f_50752_;
    }

    /**
     * A good entrance tile is floor with two empty cells above it, a roof somewhere overhead, and
     * floor on all four horizontal sides.
     */
    private static boolean okTile(ServerLevel l, BlockPos floor) {
        if (!solidFloor(l, floor)) return false;
        BlockPos a = floor.m_7494_();
        if (!l.m_8055_(a).m_60795_() || !l.m_8055_(a.m_7494_()).m_60795_()) return false;
        if (l.m_45527_(a)) return false; // open sky above
        for (Direction d : Direction.Plane.HORIZONTAL) if (!solidFloor(l, floor.m_121945_(d))) return false;
        return true;
    }

    /**
     * A free floor tile up to 24 blocks behind the quartermaster, under a roof.
     */
    private static Tile findTile(ServerLevel l, Quartermaster qm, ResourceLocation clan) {
        // Searches one block below the quartermaster's feet. For each horizontal direction taken
        // as back, it scans 33 columns across (r) and 27 rows from two in front to 24 behind (d),
        // scoring d*2+r so depth counts double. The direction with the most okTile hits wins, and
        // ties keep the earlier one. Within it, a tile at d=24, r=16 scores 64 and beats one at
        // d=20, r=16, which scores 56.
        int fy = qm.m_20183_().m_123342_() - 1;
        // First choice: the direction with the most good tiles, and in it the tile furthest back.
        BlockPos best = null; Direction bestBack = null; int bestCount = -1; int bestScore = Integer.MIN_VALUE;
        for (Direction back : Direction.Plane.HORIZONTAL) {
            Direction right = back.m_122427_();
            BlockPos cand = null; int score = Integer.MIN_VALUE; int count = 0;
            for (int r = -16; r <= 16; r++) for (int d = -2; d <= 24; d++) {
                BlockPos p = new BlockPos(qm.m_146903_() + right.m_122429_() * r + back.m_122429_() * d, fy,
                        qm.m_146907_() + right.m_122431_() * r + back.m_122431_() * d);
                if (!okTile(l, p)) continue;
                count++;
                int sc = d * 2 + r;
                if (sc > score) { score = sc; cand = p; }
            }
            if (cand != null && count > bestCount) { best = cand; bestBack = back; bestCount = count; bestScore = score; }
        }
        if (best != null) return new Tile(best, bestBack.m_122424_());
        // Fallback: any standable floor; open sky is allowed but penalised.
        int bs = Integer.MIN_VALUE;
        // The fallback drops the side and roof checks, needs only floor with two empty cells
        // above, and subtracts 40 when the sky is open above. A roofed tile at d=10, r=0 (20) thus
        // beats an open one at d=24, r=10 (58-40=18). Here the best score across all directions
        // wins, not the count.
        for (Direction back : Direction.Plane.HORIZONTAL) {
            Direction right = back.m_122427_();
            for (int r = -14; r <= 14; r++) for (int d = -2; d <= 22; d++) {
                BlockPos p = new BlockPos(qm.m_146903_() + right.m_122429_() * r + back.m_122429_() * d, fy,
                        qm.m_146907_() + right.m_122431_() * r + back.m_122431_() * d);
                if (!solidFloor(l, p) || !l.m_8055_(p.m_7494_()).m_60795_() || !l.m_8055_(p.m_6630_(2)).m_60795_()) continue;
                int sc = d * 2 + r - (l.m_45527_(p.m_7494_()) ? 40 : 0);
                if (sc > bs) { bs = sc; best = p; bestBack = back; }
            }
        }
        if (best != null) return new Tile(best, bestBack.m_122424_());
        // Last resort: the block under the quartermaster, with the front opposite the
        // quartermaster's own facing. Null only when even that block is not floor.
        if (solidFloor(l, qm.m_20183_().m_7495_())) return new Tile(qm.m_20183_().m_7495_(), qm.m_6350_().m_122424_());
        return null;
    }

    // --- runtime marking ---------------------------------------------

    /** Re-assert a sealed entrance: restore its block and show marker particles to a nearby player. */
    private static void mark(ServerLevel level, ServerPlayer p, Rec rec) {
        // Returns at once when the entrance chunk is not loaded, so it never forces a load. The
        // entrance block is restored only on floor; a position that is neither floor nor the
        // entrance block is left for stale to discard instead.
        BlockPos e = rec.entrance;
        if (!level.m_46749_(e)) return;
        if (level.m_8055_(e).m_60734_() != Blocks.f_50723_ && solidFloor(level, e)) {
            // Put the entrance block back if it went missing.
            level.m_7731_(e, Blocks.f_50723_.m_49966_(), 3);
        }
        // Particles only while the player is within 24 blocks.
        double d2 = p.m_20183_().m_123331_(e);
        if (d2 > 24 * 24) return;
        level.m_8767_(ParticleTypes.f_123810_, e.m_123341_() + 0.5, e.m_123342_() + 1.2, e.m_123343_() + 0.5, 10, 0.12, 1.2, 0.12, 0.01);
        level.m_8767_(ParticleTypes.f_123760_, e.m_123341_() + 0.5, e.m_123342_() + 1.0, e.m_123343_() + 0.5, 16, 0.5, 0.6, 0.5, 0.3);
    }

    /**
     * An unopened record is stale when its loaded entrance is neither floor nor the entrance block, or when
     * its own clan's quartermaster stands more than 45 blocks (Manhattan) away from it.
     */
    private static boolean stale(MinecraftServer srv, ServerLevel level, ResourceLocation clan, Rec rec, Quartermaster qm) {
        // The distance rule applies only when the nearby quartermaster carries this clan itself;
        // one whose clan came from the nearest-hall lookup never makes the record stale. Example:
        // a quartermaster at x=100, z=100 and an entrance at x=130, z=120 give 30+20=50, over 45,
        // so the record is dropped and a new tile is searched.
        if (rec.opened || rec.built) return false; // opened or built records are kept
        if (level.m_46749_(rec.entrance)
                && !solidFloor(level, rec.entrance) && level.m_8055_(rec.entrance).m_60734_() != Blocks.f_50723_) return true;
        return qm != null && clan.equals(qm.getClan())
                && Math.abs(qm.m_146903_() - rec.entrance.m_123341_()) + Math.abs(qm.m_146907_() - rec.entrance.m_123343_()) > 45;
    }

    // --- carving -----------------------------------------------------

    /** Accent colour picked from the hash of the clan's path. */
    private static DyeColor accent(ResourceLocation clan) {
        // floorMod keeps the index in 0..9 even for a negative hash: a hash of -3 picks index 7,
        // YELLOW. The same clan path always gives the same colour.
        DyeColor[] cs = {DyeColor.RED, DyeColor.BLUE, DyeColor.PURPLE, DyeColor.CYAN, DyeColor.ORANGE,
                DyeColor.GREEN, DyeColor.WHITE, DyeColor.YELLOW, DyeColor.MAGENTA, DyeColor.LIGHT_BLUE};
        return cs[Math.floorMod(clan.m_135815_().hashCode(), cs.length)];
    }

    /**
     * Does nothing while a job labelled for this clan is queued, so resume and repeated unseals
     * never stack builds. Example: an entrance at y=64 with the world bottom at -64 gives
     * floorY=51. The last argument to VaultLayout is true only when floorY is at least 18 above
     * the bottom.
     */
    private static void beginBuild(MinecraftServer srv, ResourceLocation clan, Rec rec) {
        String label = "vault:" + clan;
        if (!BUSY.add(label)) return;
        ServerLevel level = srv.m_129783_();
        int minY = level.m_141937_();
        // Floor 13 below the entrance, but never closer than 6 to the bottom of the world.
        int floorY = Math.max(minY + 6, rec.entrance.m_123342_() - 13);
        rec.floorY = floorY;
        VaultLayout lay = new VaultLayout(rec.entrance, floorY, rec.front, accent(clan), floorY - 17 >= minY + 1);
        // The entrance block is placed last, after the rooms below it.
        BlockState hatch = lay.blocks.remove(rec.entrance);
        // waterproof runs before the copy, so its extra wall cells are queued ahead of the
        // entrance block and stay in lay.blocks for drain later.
        waterproof(level, lay);
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>(lay.blocks);
        if (hatch != null) blocks.put(rec.entrance, hatch);
        // finishBuild runs only after every block, the entrance included, has been placed. Until
        // then rec.built stays false, so a restart before it runs leaves the vault for resume to
        // rebuild.
        JOBS.add(new Job(level, blocks, label, () -> finishBuild(srv, clan, rec, lay)));
        data(srv).m_77762_();
    }

    /**
     * Walls off water or lava that borders any open cell of the layout, so it cannot flood the rooms.
     */
    private static void waterproof(ServerLevel level, VaultLayout lay) {
        // A cell is open when its state is air, holds fluid, or fails the m_60815_ test. Each of
        // its six neighbours that lies outside the layout and holds fluid in the world gets a wall
        // block, so nothing flows in through a side the layout does not cover.
        BlockState wall = Blocks.f_152589_.m_49966_();
        Map<BlockPos, BlockState> extra = new LinkedHashMap<>();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (Map.Entry<BlockPos, BlockState> en : lay.blocks.entrySet()) {
            BlockPos c = en.getKey();
            boolean open = en.getValue().m_60795_() || !en.getValue().m_60819_().m_76178_() || !en.getValue().m_60815_();
            // Only open cells (air, fluids, non-occluding blocks) need sealing.
            if (!open) continue;
            for (Direction d : Direction.values()) {
                q.m_122159_(c, d);
                if (!lay.blocks.containsKey(q) && !level.m_6425_(q).m_76178_()) extra.put(q.m_7949_(), wall);
            }
        }
        if (!extra.isEmpty()) LOG.info("Clan vault: walling over {} water/lava cells around the new rooms", extra.size());
        lay.blocks.putAll(extra);
    }

    /**
     * Clears fluid out of every cell the layout wants to be air.
     */
    private static void drain(ServerLevel level, VaultLayout lay) {
        // Runs after all blocks are placed and touches only layout cells meant to be air, using
        // flag 18 to avoid neighbour updates as pump does.
        BlockState air = Blocks.f_50016_.m_49966_();
        int n = 0;
        for (Map.Entry<BlockPos, BlockState> en : lay.blocks.entrySet()) {
            if (!en.getValue().m_60795_()) continue;
            if (level.m_6425_(en.getKey()).m_76178_()) continue;
            level.m_7731_(en.getKey(), air, 18);
            n++;
        }
        if (n > 0) LOG.info("Clan vault: drained {} fluid cells", n);
    }

    /**
     * Looks the Lootr chest up by id in the Forge block registry; a null or air result is treated
     * as absent.
     */
    private static Block chestBlock() {
        Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("lootr", "lootr_chest"));
        // Vanilla's chest is the fallback where Lootr is absent.
        return b != null && b != Blocks.f_50016_ ? b : Blocks.f_50087_;
    }

    /**
     * Sets the chest facing only when the state has that property, then gives the block entity the
     * loot table and seed. If the first block yields no randomizable container, the second attempt
     * uses the vanilla chest; if that also fails, the position keeps the plain block with no loot
     * table.
     */
    private static void placeChest(ServerLevel level, BlockPos pos, Direction face, ResourceLocation table, long seed) {
        Block blk = chestBlock();
        for (int attempt = 0; attempt < 2; attempt++) {
            BlockState st = blk.m_49966_();
            if (st.m_61138_(ChestBlock.f_51478_)) st = st.m_61124_(ChestBlock.f_51478_, face);
            level.m_7731_(pos, st, 2);
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof RandomizableContainerBlockEntity rb) {
                rb.m_59626_(table, seed);
                rb.m_6596_();
                return;
            }
            // Not a lootable container: retry once with the vanilla chest.
            blk = Blocks.f_50087_;
        }
    }

    /**
     * Turns the finished layout into record state: chest positions, stubs for tunnels and
     * boss-chamber positions. It then sets built and notifies players in the same level within 48
     * blocks (2304 squared).
     */
    private static void finishBuild(MinecraftServer srv, ResourceLocation clan, Rec rec, VaultLayout lay) {
        ServerLevel level = srv.m_129783_();
        // Clear any fluid that flowed in while the rooms were being built.
        drain(level, lay);
        // Seeds are per clan, and multiplying by 31L widens to long first, so the int hash cannot
        // overflow. With a hash of 10 the base is 24535; chest i gets base+i, and the grand chest
        // gets base+99 = 24634.
        long seed = clan.toString().hashCode() * 31L + 24225L;
        rec.chests.clear();
        for (int i = 0; i < lay.chests.size(); i++) {
            placeChest(level, lay.chests.get(i), lay.chestFacing.get(i), LOOT, seed + i);
            rec.chests.add(lay.chests.get(i));
        }
        if (lay.grand != null) {
            placeChest(level, lay.grand, lay.grandFacing, LOOT_GRAND, seed + 99);
            rec.grand = lay.grand;
        }
        // Stubs are copied pairwise so stubPos and stubDir stay index-aligned for bestStub and
        // cutTunnel.
        rec.stubPos.clear(); rec.stubDir.clear();
        for (VaultLayout.Stub s : lay.stubs) { rec.stubPos.add(s.pos()); rec.stubDir.add(s.out()); }
        // bossRoom is set only here, and only when the layout has a seal; nothing in this code
        // clears it.
        if (lay.seal != null) {
            rec.bossRoom = true;
            rec.seal = lay.seal;
            rec.arenaMin = lay.arenaMin;
            rec.arenaMax = lay.arenaMax;
            rec.spawn = lay.arenaSpawn;
        }
        rec.built = true;
        // A warden guards the grand chest.
        if (lay.grand != null && lay.grandFacing != null)
            spawnWarden(level, clan, lay.grand.m_5484_(lay.grandFacing, 3).m_7495_());
        data(srv).m_77762_();
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (p.m_9236_() == level && p.m_20183_().m_123331_(rec.entrance) < 48 * 48) {
                p.m_213846_(Component.m_237110_("ssriftbound.vault.opened",
                        Component.m_237115_(Clans.translationKey(clan))).m_130940_(ChatFormatting.DARK_AQUA));
            }
        }
        level.m_5594_(null, rec.entrance, SoundEvents.f_12651_, SoundSource.BLOCKS, 1.4F, 0.6F);
    }

    // --- inter-clan tunnels ------------------------------------------

    /** Order-independent key for a pair of vaults. */
    private static String edge(ResourceLocation a, ResourceLocation b) {
        // Ordering by string makes the key independent of argument order, so edge(b, a) equals
        // edge(a, b).
        return a.toString().compareTo(b.toString()) < 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * Straight-line distance between the two entrances: the square root of their squared distance,
     * compared against MAX_TUNNEL.
     */
    private static double dist(Rec a, Rec b) {
        return Math.sqrt(a.entrance.m_123331_(b.entrance));
    }

    /**
     * Only built vaults with at least three stubs take part, since cutTunnel needs stubs to attach
     * to. The tree is grown from the first such vault in record order, and each round joins the
     * outside vault closest to any joined one. For three vaults with A-B 100, B-C 200 and A-C 250,
     * the edges are A-B, then B-C; A-C is never cut.
     */
    private static void ensureLinks(MinecraftServer srv, Data d) {
        List<ResourceLocation> built = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Rec> e : d.recs.entrySet())
            if (e.getValue().built && e.getValue().stubPos.size() >= 3) built.add(e.getKey());
        if (built.size() < 2) return;
        // A spanning tree grown by shortest distance: every built vault joined.
        Set<ResourceLocation> in = new HashSet<>();
        in.add(built.get(0));
        while (in.size() < built.size()) {
            ResourceLocation bestA = null, bestB = null; double best = Double.MAX_VALUE;
            for (ResourceLocation a : in) for (ResourceLocation b : built) {
                if (in.contains(b)) continue;
                double dd = dist(d.recs.get(a), d.recs.get(b));
                if (dd < best) { best = dd; bestA = a; bestB = b; }
            }
            if (bestA == null) return;
            in.add(bestB);
            String key = edge(bestA, bestB);
            // A pair already linked, or with a tunnel job queued, still counts as joined for the
            // tree; only the cut is skipped.
            if (d.linked.contains(key) || BUSY.contains("tunnel:" + key)) continue;
            if (best > MAX_TUNNEL) {
                // Too far for a tunnel: mark the pair as linked so it is not checked again.
                LOG.info("Clan vaults {} and {} are {} blocks apart; no tunnel cut.", bestA, bestB, (int) best);
                d.linked.add(key); d.m_77762_();
                continue;
            }
            // linked gains this key only when the tunnel job finishes, so an unfinished cut is
            // tried again on a later pass.
            cutTunnel(srv, d, bestA, bestB, key);
        }
    }

    /** The stub on each vault whose doors face the other, so tunnels meet the arms head-on. */
    private static int bestStub(Rec r, int dx, int dz) {
        // Scores each stub by the dot product of its outward step with the vector toward the other
        // entrance; the highest wins and ties keep the lower index. For dx=100, dz=-30, an
        // east-facing stub scores 100 and a north-facing one 30. An empty list returns 0, but
        // ensureLinks passes only vaults with at least three stubs.
        int best = 0; double score = -1e9;
        for (int i = 0; i < r.stubPos.size(); i++) {
            Direction o = r.stubDir.get(i);
            double s = o.m_122429_() * dx + o.m_122431_() * dz;
            if (s > score) { score = s; best = i; }
        }
        return best;
    }

    /**
     * Builds an L-shaped path between the chosen stubs, running four cells straight out of each
     * and joining them through a corner. It then walks the path cell by cell into pts.
     */
    private static void cutTunnel(MinecraftServer srv, Data d, ResourceLocation a, ResourceLocation b, String key) {
        Rec ra = d.recs.get(a), rb = d.recs.get(b);
        int ia = bestStub(ra, rb.entrance.m_123341_() - ra.entrance.m_123341_(), rb.entrance.m_123343_() - ra.entrance.m_123343_());
        int ib = bestStub(rb, ra.entrance.m_123341_() - rb.entrance.m_123341_(), ra.entrance.m_123343_() - rb.entrance.m_123343_());
        BlockPos sa = ra.stubPos.get(ia), sb = rb.stubPos.get(ib);
        Direction da = ra.stubDir.get(ia), db = rb.stubDir.get(ib);
        // Run straight out of each stub for 4 blocks before turning.
        BlockPos p1 = sa.m_5484_(da, 4), p3 = sb.m_5484_(db, 4);
        // If stub a points along X, the corner takes p3's x and p1's z, so the path keeps going in
        // x; otherwise it takes p1's x and p3's z. The y stored in pts is 0 and is recomputed
        // below.
        BlockPos corner = da.m_122434_() == Direction.Axis.X
                ? new BlockPos(p3.m_123341_(), p1.m_123342_(), p1.m_123343_())
                : new BlockPos(p1.m_123341_(), p1.m_123342_(), p3.m_123343_());
        List<int[]> pts = new ArrayList<>();
        pts.add(new int[] {sa.m_123341_(), 0, sa.m_123343_()});
        walk(pts, sa, p1); walk(pts, p1, corner); walk(pts, corner, p3); walk(pts, p3, sb);
        // n counts every path cell, sa included, since walk appends each step but never its start.
        int n = pts.size();
        if (n < 2) return;
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState wall = Blocks.f_152589_.m_49966_();
        BlockState cracked = Blocks.f_152594_.m_49966_();
        BlockState floor = Blocks.f_152555_.m_49966_();
        Map<BlockPos, BlockState> lanterns = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            int[] c = pts.get(i);
            // Slope linearly from one stub's height to the other's.
            int y = (int) Math.round(sa.m_123342_() + (sb.m_123342_() - sa.m_123342_()) * (i / (double) (n - 1)));
            // Slope example: with sa at y=40, sb at y=50 and n=101, cell 50 lands at y=45. Around
            // each cell a 5x5x5 box is written. The 3x3 core from dy 0 to 2 becomes air, the cells
            // under that core become floor, and the rest becomes wall, cracked where x*31+z*17+y
            // is divisible by 6.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 3; dy++) {
                BlockPos p = new BlockPos(c[0] + dx, y + dy, c[2] + dz);
                boolean inner = Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && dy >= 0 && dy <= 2;
                if (inner) m.put(p, air);
                else if (m.get(p) != air) {
                    m.put(p, dy == -1 && Math.abs(dx) <= 1 && Math.abs(dz) <= 1 ? floor
                            : ((p.m_123341_() * 31 + p.m_123343_() * 17 + p.m_123342_()) % 6 == 0 ? cracked : wall));
                }
            }
            // Lanterns sit on the core's top row every eighth cell, starting with the fifth (i =
            // 4, 12, 20 ...). They are merged after the loop so they replace the air there.
            if (i % 8 == 4) lanterns.put(new BlockPos(c[0], y + 2, c[2]), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        m.putAll(lanterns);
        String label = "tunnel:" + key;
        // The job's completion is what records the pair in linked and marks the data changed.
        if (!BUSY.add(label)) return;
        JOBS.add(new Job(srv.m_129783_(), m, label, () -> {
            d.linked.add(key);
            d.m_77762_();
        }));
        LOG.info("Cutting a clan-vault tunnel {} <-> {} ({} blocks)", a, b, n);
    }

    /** Appends the cells from one point to another, along x first and then along z. */
    private static void walk(List<int[]> out, BlockPos from, BlockPos to) {
        // Steps one cell at a time and appends each visited cell but not the start: from (0,0) to
        // (3,-2) it adds (1,0), (2,0), (3,0), (3,-1), (3,-2).
        int x = from.m_123341_(), z = from.m_123343_();
        int tx = to.m_123341_(), tz = to.m_123343_();
        while (x != tx) { x += Integer.signum(tx - x); out.add(new int[] {x, 0, z}); }
        while (z != tz) { z += Integer.signum(tz - z); out.add(new int[] {x, 0, z}); }
    }

    // --- tick ---------------------------------------------------------

    private static int faults;

    /**
     * Runs at the end of each server tick. pump runs every tick; scan runs when the tick count is
     * 7 mod 20, and resume when it is 11 mod 200, which can never fall on the same tick as scan.
     * After three caught failures the whole system, use() included, stays off until the server
     * stops.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || faults >= 3 || !RiftConfig.VAULTS_ENABLED.get()) return;
        MinecraftServer srv = e.getServer();
        try {
            pump();
            int t = srv.m_129921_();
            if (t % 20 == 7) scan(srv);
            if (t % 200 == 11) resume(srv); // retry interrupted builds; start missing tunnels
        } catch (Throwable ex) {
            faults++;
            LOG.error("Clan vault tick failed ({}/3)", faults, ex);
        }
    }

    /** Restarts builds that were unsealed but never finished, then links the built vaults. */
    private static void resume(MinecraftServer srv) {
        // A record with opened set but built unset is either interrupted or still building;
        // beginBuild's BUSY check keeps a running build from being queued twice.
        Data d = data(srv);
        for (Map.Entry<ResourceLocation, Rec> en : d.recs.entrySet()) {
            if (en.getValue().opened && !en.getValue().built) beginBuild(srv, en.getKey(), en.getValue());
        }
        ensureLinks(srv, d);
    }

    /** Once a second: plan a vault for each hall a player is near, mark sealed entrances, hint qualifying players. */
    private static void scan(MinecraftServer srv) {
        // Works per overworld player. Quartermasters are searched in the player's box grown by 26,
        // 16 and 26, and the closest one decides the clan. The saved data is fetched only once
        // some player is near a hall. A qualifying player within 9 blocks of a sealed entrance
        // sees particles, and within 5 blocks gets the hint once per clan.
        ServerLevel level = srv.m_129783_();
        Data d = null;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            List<Quartermaster> qs = level.m_45976_(Quartermaster.class, p.m_20191_().m_82377_(26, 16, 26));
            if (qs.isEmpty()) continue;
            Quartermaster qm = qs.get(0);
            for (Quartermaster q : qs) if (q.m_20280_(p) < qm.m_20280_(p)) qm = q;
            ResourceLocation clan = clanOf(srv, qm);
            if (clan == null) continue;
            if (d == null) d = data(srv);
            Rec rec = d.recs.get(clan);
            // A stale record is dropped first, so the same pass can plan a replacement.
            if (rec != null && stale(srv, level, clan, rec, qm)) {
                d.recs.remove(clan);
                d.m_77762_();
                rec = null;
                LOG.info("Clan vault record for {} was stale; looking for a new tile", clan);
            }
            if (rec == null) {
                Tile tile = findTile(level, qm, clan);
                // With no usable tile the clan stays unplanned, and the next scan tries again.
                if (tile == null) continue;
                rec = new Rec();
                rec.entrance = tile.pos();
                rec.front = tile.front();
                LOG.info("Clan vault for {} planned at {} facing {}", clan, rec.entrance, rec.front);
                d.recs.put(clan, rec);
                d.m_77762_();
            }
            if (!rec.opened) mark(level, p, rec);
            if (!rec.opened && qualifies(p, clan)) {
                double dist2 = p.m_20183_().m_123331_(rec.entrance);
                if (dist2 < 81) {
                    level.m_8767_(ParticleTypes.f_123809_, rec.entrance.m_123341_() + 0.5, rec.entrance.m_123342_() + 1.1, rec.entrance.m_123343_() + 0.5, 6, 0.3, 0.2, 0.3, 0.6);
                    if (dist2 < 25 && markOnce(p, "hint:" + clan)) {
                        p.m_5661_(Component.m_237115_("ssriftbound.vault.hint")
                                .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
                    }
                }
            }
        }
    }

    // --- interaction ---------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void use(PlayerInteractEvent.RightClickBlock e) {
        // Registered at low priority and receiving canceled events, so the vault logic still runs
        // when another handler canceled the click. Off-hand clicks are ignored so a single click
        // is handled once.
        if (e.getLevel().m_5776_() || e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!RiftConfig.VAULTS_ENABLED.get() || faults >= 3) return;
        // Vault records live in the overworld only.
        if (p.m_9236_() != p.m_20194_().m_129783_()) return;
        BlockPos pos = e.getPos();
        MinecraftServer srv = p.m_20194_();
        Data d = data(srv);

        // Records are checked in order and the first match decides; a click that matches nothing
        // falls through untouched.
        for (Map.Entry<ResourceLocation, Rec> en : d.recs.entrySet()) {
            Rec r = en.getValue();
            // Opening needs sneaking at the entrance, and an unqualified player gets the denied
            // message with nothing changed. The event is canceled only on success.
            if (!r.opened && pos.equals(r.entrance) && p.m_6144_()) {
                if (!qualifies(p, en.getKey())) {
                    p.m_5661_(Component.m_237115_("ssriftbound.vault.denied").m_130940_(ChatFormatting.GRAY), true);
                    return;
                }
                r.opened = true;
                d.m_77762_();
                e.setCanceled(true);
                p.m_9236_().m_5594_(null, pos, SoundEvents.f_11998_, SoundSource.BLOCKS, 1.0F, 0.5F);
                p.m_213846_(Component.m_237115_("ssriftbound.vault.unseal").m_130940_(ChatFormatting.DARK_AQUA));
                beginBuild(srv, en.getKey(), r);
                return;
            }
            // A still-sealed boss seal is handed to HollowSaintFight.useSeal; once it is open, the
            // method returns without further action.
            if (r.bossRoom && pos.equals(r.seal)) {
                if (!r.bossOpen) HollowSaintFight.useSeal(p, en.getKey(), r, d);
                return;
            }
            // Chest rewards leave the event uncanceled, so the chest still opens; rewards itself
            // limits each chest to once per player.
            if (r.built && (r.chests.contains(pos) || pos.equals(r.grand))) {
                rewards(p, en.getKey(), pos, pos.equals(r.grand));
                return;
            }
        }
    }

    /** The boss seal cannot be broken while it is still sealed. */
    @SubscribeEvent
    public static void breakGuard(BlockEvent.BreakEvent e) {
        // Only overworld server levels are checked, matching where records live; breaking a
        // still-sealed boss seal is canceled.
        if (!(e.getLevel() instanceof ServerLevel l) || l.m_7654_() == null || l.m_46472_() != Level.f_46428_) return;
        for (Rec r : data(l.m_7654_()).recs.values())
            if (r.bossRoom && !r.bossOpen && e.getPos().equals(r.seal)) { e.setCanceled(true); return; }
    }

    /**
     * Static fields outlive a server in the same JVM, so the queue, busy labels and fault count
     * are reset here. Records that are opened but not built are rebuilt by resume on the next
     * server.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        JOBS.clear(); BUSY.clear(); faults = 0;
    }

    // --- one-time marks & rewards --------------------------------------

    private static CompoundTag tag(Player p) {
        // Creates the PlayerPersisted compound (type 10) and the PLAYER_TAG list (type 9) on first
        // use, then returns the compound that holds the list.
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(PLAYER_TAG, 9)) persisted.m_128365_(PLAYER_TAG, new ListTag());
        return persisted;
    }

    /** True the first time this player is seen with this key. */
    static boolean markOnce(Player p, String key) {
        // Keys are plain strings compared exactly, such as "hint:" plus a clan id, or
        // "chest:10,40,-5". The list only grows, so this code never clears a mark.
        ListTag l = tag(p).m_128437_(PLAYER_TAG, 8);
        for (int i = 0; i < l.size(); i++) if (l.m_128778_(i).equals(key)) return false;
        l.add(StringTag.m_129297_(key));
        tag(p).m_128365_(PLAYER_TAG, l);
        return true;
    }

    /**
     * Creates the warden from its registered type, sets its clan to the clan's path, centres it on
     * the block, finalises it as an EVENT spawn, then adds it to the level.
     */
    private static void spawnWarden(ServerLevel level, ResourceLocation clan, BlockPos at) {
        try {
            VaultWarden w = RiftRegistry.VAULT_WARDEN.get().m_20615_(level);
            if (w == null) return;
            w.setClan(clan.m_135815_());
            w.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            w.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            level.m_7967_(w);
        } catch (RuntimeException ex) {
            // A failed spawn must not fail the finished build.
            LogUtils.getLogger()
                    .warn("Riftbound: could not place the vault warden for {}: {}", clan, ex.toString());
        }
    }

    /** Once per player and chest: maybe the clan's relic writ, a memory and an echo. */
    private static void rewards(ServerPlayer p, ResourceLocation clan, BlockPos chest, boolean grand) {
        // The mark key is the chest's coordinates, so each player draws once from each chest
        // position. The mark is set before any roll, so a draw that grants nothing still uses it
        // up.
        if (!markOnce(p, "chest:" + chest.m_123341_() + "," + chest.m_123342_() + "," + chest.m_123343_())) return;
        RandomSource rnd = p.m_217043_();
        String relic = VaultRelics.BY_CLAN.get(clan.m_135815_());
        // The relic writ needs a relic entry for the clan's path. The grand chest always gives it;
        // other chests give it on a 25 in 100 roll. When m_36356_ returns false, the writ goes
        // through m_36176_ instead.
        if (relic != null && (grand || rnd.m_188503_(100) < 25)) {
            ItemStack writ = MemoryWritItem.writFor(new ResourceLocation("ssriftbound", relic));
            if (!p.m_36356_(writ)) p.m_36176_(writ, false);
            p.m_213846_(Component.m_237110_("ssriftbound.vault.relic",
                    Component.m_237115_("memory.ssriftbound." + relic)).m_130940_(ChatFormatting.GOLD));
            p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 0.9F);
        }

        int memPct = RiftConfig.VAULT_MEMORY_PERCENT.get();
        int echoPct = RiftConfig.VAULT_ECHO_PERCENT.get();
        // Memory: always from the grand chest, otherwise with the configured percent. The grand
        // chest and one roll in five draw from EPIC, otherwise from RARE. Up to eight random picks
        // are tried until Memories.grant accepts one, so eight refusals give no memory.
        if (grand || rnd.m_188503_(100) < memPct) {
            String[] pool = (grand || rnd.m_188503_(5) == 0) ? VaultPool.EPIC : VaultPool.RARE;
            for (int i = 0; i < 8; i++) {
                ResourceLocation id = new ResourceLocation(pool[rnd.m_188503_(pool.length)]);
                if (Memories.grant(p, id, true)) {
                    p.m_213846_(Component.m_237110_("ssriftbound.vault.memory",
                            Component.m_237115_("memory.ssriftbound." + id.m_135815_())).m_130940_(ChatFormatting.GOLD));
                    p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 0.7F);
                    break;
                }
            }
        }

        // The echo chance is the configured percent, raised to at least 60 for the grand chest: a
        // setting of 15 gives 60, and one of 80 stays 80. Nothing is added when the entity type is
        // unregistered, the player has no soul data, or the player already holds MAX_ECHOES
        // echoes.
        if (rnd.m_188503_(100) < (grand ? Math.max(echoPct, 60) : echoPct)) {
            ResourceLocation id = new ResourceLocation("ssriftbound", "reliquary_lynx");
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type == null) return;
            SoulData soul = SoulDataHelper.get(p).orElse(null);
            if (soul == null) return;
            if (soul.getEchoes().size() >= MAX_ECHOES) {
                p.m_213846_(Component.m_237115_("ssriftbound.vault.echo.full").m_130940_(ChatFormatting.GRAY));
                return;
            }
            SoulDataHelper.modify(p, sd -> sd.getEchoes().add(new EchoEntry(id, false, 0L)));
            p.m_213846_(Component.m_237110_("ssriftbound.vault.echo",
                    type.m_20676_()).m_130940_(ChatFormatting.LIGHT_PURPLE));
            p.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS, 1.2F, 0.6F);
        }
    }

    // --- admin ----------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Registers /riftbound vault (lists records), vault unseal for qualifying players, and
        // vault open and vault reset <clan>, the last two requiring permission level 3.
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("vault").executes(c -> info(c.getSource()))
                        .then(Commands.m_82127_("unseal").executes(c -> unseal(c.getSource())))
                        .then(Commands.m_82127_("open").requires(s -> s.m_6761_(3)).executes(c -> forceOpen(c.getSource())))
                        .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("clan", StringArgumentType.word())
                                        .executes(c -> reset(c.getSource(), StringArgumentType.getString(c, "clan"))))))
        );
    }

    /**
     * Returns the number of records listed. A record reads open once built, building while only
     * opened, and sealed otherwise.
     */
    private static int info(CommandSourceStack src) {
        Data d = data(src.m_81377_());
        if (d.recs.isEmpty()) { src.m_288197_(() -> Component.m_237115_("ssriftbound.vault.none"), false); return 0; }
        for (Map.Entry<ResourceLocation, Rec> en : d.recs.entrySet()) {
            Rec r = en.getValue();
            String state = r.built ? "open" : (r.opened ? "building" : "sealed");
            src.m_288197_(() -> Component.m_237113_(en.getKey() + ": " + state + " at " + r.entrance.m_123344_()), false);
        }
        return d.recs.size();
    }

    /**
     * Opens the vault of the hall the player stands in, by command. The player must qualify, as at the
     * entrance; the tile search and the build are the same.
     */
    private static int unseal(CommandSourceStack src) {
        // Searches a larger box than scan (40 by 20 by 40) for the nearest quartermaster and
        // replaces a stale record as scan does. Any exception, a non-player source included, ends
        // with the players-only error.
        try {
            ServerPlayer p = src.m_81375_();
            MinecraftServer srv = src.m_81377_();
            ServerLevel level = srv.m_129783_();
            if (p.m_9236_() != level) { src.m_81352_(Component.m_237113_("Clan halls are in the Overworld.")); return 0; }
            List<Quartermaster> qs = level.m_45976_(Quartermaster.class, p.m_20191_().m_82377_(40, 20, 40));
            if (qs.isEmpty()) { src.m_81352_(Component.m_237113_("Stand inside a clan hall, near its quartermaster.")); return 0; }
            Quartermaster qm = qs.get(0);
            for (Quartermaster q : qs) if (q.m_20280_(p) < qm.m_20280_(p)) qm = q;
            ResourceLocation clan = clanOf(srv, qm);
            if (clan == null) { src.m_81352_(Component.m_237113_("No clan hall found here.")); return 0; }
            if (!qualifies(p, clan)) { src.m_81352_(Component.m_237115_("ssriftbound.vault.denied")); return 0; }
            Data d = data(srv);
            Rec rec = d.recs.get(clan);
            if (rec != null && stale(srv, level, clan, rec, qm)) { d.recs.remove(clan); rec = null; }
            if (rec == null) {
                Tile tile = findTile(level, qm, clan);
                if (tile == null) { src.m_81352_(Component.m_237113_("Could not find floor for the vault entrance in this hall.")); return 0; }
                rec = new Rec();
                rec.entrance = tile.pos();
                rec.front = tile.front();
                d.recs.put(clan, rec);
            }
            // An opened record is refused whether its build is finished or still running, so the
            // command never queues a second build.
            if (rec.opened) { src.m_81352_(Component.m_237113_("This vault is already " + (rec.built ? "open" : "being built") + " (entrance " + rec.entrance.m_123344_() + ").")); return 0; }
            rec.opened = true;
            d.m_77762_();
            level.m_5594_(null, rec.entrance, SoundEvents.f_11998_, SoundSource.BLOCKS, 1.0F, 0.5F);
            src.m_288197_(() -> Component.m_237115_("ssriftbound.vault.unseal").m_130940_(ChatFormatting.DARK_AQUA), false);
            beginBuild(srv, clan, rec);
            return 1;
        } catch (Exception ex) { src.m_81352_(Component.m_237113_("Players only.")); return 0; }
    }

    /** Admin: open the vault nearest to the player and build it. */
    private static int forceOpen(CommandSourceStack src) {
        // Picks the record whose entrance is closest to the player by squared distance and opens
        // it with no qualification check. beginBuild still refuses while that clan's build is
        // queued.
        try {
            ServerPlayer p = src.m_81375_();
            Data d = data(src.m_81377_());
            ResourceLocation best = null; double bd = Double.MAX_VALUE;
            for (Map.Entry<ResourceLocation, Rec> en : d.recs.entrySet()) {
                double dd = p.m_20183_().m_123331_(en.getValue().entrance);
                if (dd < bd) { bd = dd; best = en.getKey(); }
            }
            if (best == null) { src.m_81352_(Component.m_237115_("ssriftbound.vault.none")); return 0; }
            Rec r = d.recs.get(best);
            r.opened = true; d.m_77762_();
            beginBuild(src.m_81377_(), best, r);
            ResourceLocation id = best;
            src.m_288197_(() -> Component.m_237113_("Opening the vault of " + id), true);
            return 1;
        } catch (Exception ex) { src.m_81352_(Component.m_237113_("Players only.")); return 0; }
    }

    /** Forget a clan's vault record; blocks already built stay in the world. */
    private static int reset(CommandSourceStack src, String clan) {
        Data d = data(src.m_81377_());
        // A bare name is taken in the shadowslave namespace, so "ember" becomes shadowslave:ember.
        ResourceLocation id = clan.contains(":") ? new ResourceLocation(clan) : new ResourceLocation("shadowslave", clan);
        if (d.recs.remove(id) == null) { src.m_81352_(Component.m_237113_("No vault record for " + id)); return 0; }
        // Linked keys containing the id are dropped, so tunnels to this clan's vault can be
        // planned again after it is rebuilt.
        d.linked.removeIf(s -> s.contains(id.toString()));
        d.m_77762_();
        src.m_288197_(() -> Component.m_237113_("Forgot the vault record for " + id + ". Blocks already built stay in the world."), true);
        return 1;
    }
}
