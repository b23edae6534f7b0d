package com.talnolix.dream.region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Per-region record of what has been built. Lives in the dream dimension's
 * data storage under the region's own save name, so every region keeps its
 * own record and it survives restarts.
 *
 * <p>Which tiles are wanted is recomputed from the players' positions and
 * never saved; only the built tiles, the tiles reopened for a rebuild and
 * the placed sites persist.
 *
 * <p>Tiles are queued nearest player first and built one row at a time, so
 * the work can be spread over ticks.
 */
public final class RegionWorld extends SavedData {

    /** A tile being built one row at a time. */
    private static final class Job {
        /**
         * Tile coordinates, 32 blocks to a tile; row is the next row to build, 0 to 31.
         */
        final int tx;
        final int tz;
        final boolean clear;
        int row;

        /**
         * clear is fixed when the job starts, so a rebuild scheduled later does not change a tile
         * already in hand.
         */
        Job(int tx, int tz, boolean clear) {
            this.tx = tx;
            this.tz = tz;
            this.clear = clear;
        }
    }

    private final Region region;
    /** The world seed mixed with the region's salt. */
    private long seed;

    /** Keys of the tiles that have been built. */
    private final Set<Long> built = new HashSet<>();
    /** Tiles reopened for a rebuild; their rows are built with clearing. */
    private final Set<Long> rebuild = new HashSet<>();
    /** Every unique site that has been placed, by name. */
    private final Set<String> sites = new HashSet<>();

    /** Tiles still to build, nearest player first. */
    private final List<Long> queue = new ArrayList<>();
    @Nullable
    private Job job = null;

    private RegionWorld(Region region) {
        this.region = region;
    }

    /**
     * Loads the record saved under the region's save name, or creates a new one the first time the
     * region is asked for.
     */
    public static RegionWorld get(ServerLevel dream, Region region) {
        return dream.m_8895_().m_164861_(tag -> load(region, tag),
                () -> create(region, dream.m_7328_()), region.saveName());
    }

    private static RegionWorld create(Region region, long worldSeed) {
        RegionWorld w = new RegionWorld(region);
        // XOR with the salt gives every region its own seed from one world seed, and the same one
        // again on the next create.
        w.seed = worldSeed ^ region.seedSalt();
        // Marked dirty so a new record is written even before any tile is built.
        w.m_77762_();
        return w;
    }

    public Region region() {
        return region;
    }

    public long seed() {
        return seed;
    }

    public boolean isBuilt(int tx, int tz) {
        return built.contains(key(tx, tz));
    }

    public boolean isBuiltAt(int x, int z) {
        // floorDiv keeps negative blocks in negative tiles: x = -1 gives tile -1, where plain
        // division would give 0.
        return isBuilt(Math.floorDiv(x, 32), Math.floorDiv(z, 32));
    }

    public int builtCount() {
        return built.size();
    }

    /** Queued tiles, counting the one in hand. */
    public int queued() {
        return queue.size() + (job != null ? 1 : 0);
    }

    public boolean siteBuilt(String name) {
        return sites.contains(name);
    }

    public void markSite(String name) {
        sites.add(name);
        m_77762_();
    }

    /** Build every row of every tile near a position, there and then. */
    public void buildNow(ServerLevel dream, double x, double z, int radius) {
        RegionBuilder builder = region.builder(dream, this);
        // Does not touch the queue or the job. step drops a job or queued key whose tile this
        // finishes.
        for (long k : tilesNear(x, z, radius)) {
            if (built.contains(k)) {
                continue;
            }
            int tx = tileX(k);
            int tz = tileZ(k);
            // A tile reopened by scheduleRebuild is built with clearing, like a queued rebuild.
            boolean clear = rebuild.contains(k);
            for (int row = 0; row < 32; row++) {
                builder.buildRow(tx, tz, row, clear);
            }
            finish(builder, tx, tz);
        }
    }

    /**
     * Forget the build near a spot so it is done again. Returns how many
     * tiles were reopened.
     */
    public int scheduleRebuild(double x, double z, int radius) {
        int n = 0;
        for (long k : tilesNear(x, z, radius)) {
            // Every in-range tile near the spot is counted, including tiles that were never built.
            built.remove(k);
            rebuild.add(k);
            n++;
        }
        // The tile in hand is dropped half done; the next plan refills the queue without the
        // reopened tiles marked built.
        queue.clear();
        job = null;
        // Sites are placed again by the rebuild.
        if (n > 0) {
            // All sites are forgotten, not only those near the spot.
            sites.clear();
        }
        m_77762_();
        return n;
    }

    /** Turn the players' positions into a queue of unbuilt tiles, nearest first. */
    void plan(List<ServerPlayer> players, int radius) {
        // A set, so tiles wanted by several players are queued once.
        Set<Long> wanted = new HashSet<>();
        for (ServerPlayer p : players) {
            wanted.addAll(tilesNear(p.m_20185_(), p.m_20189_(), radius));
        }
        wanted.removeAll(built);
        queue.clear();
        queue.addAll(wanted);
        // Sorted by squared distance to the closest of these players.
        queue.sort((a, b) -> Double.compare(nearest(a, players), nearest(b, players)));
    }

    /** Whether a tile is in hand or queued. */
    boolean hasWork() {
        return job != null || !queue.isEmpty();
    }

    /** Build one row. {@code false} when there was nothing to build. */
    boolean step(RegionBuilder builder) {
        // A tile can become built while in hand, so check before building the next row.
        if (job != null && built.contains(key(job.tx, job.tz))) {
            job = null; // finished elsewhere, e.g. by buildNow
        }
        if (job == null) {
            if (queue.isEmpty()) {
                return false;
            }
            long k = queue.remove(0);
            if (built.contains(k)) {
                // Counts as a step though no row was built, so the caller's row count and budget
                // still move on.
                return true; // already done
            }
            job = new Job(tileX(k), tileZ(k), rebuild.contains(k));
        }
        builder.buildRow(job.tx, job.tz, job.row, job.clear);
        // Row 31 is the last; the tile is finished and recorded after it.
        if (++job.row >= 32) {
            finish(builder, job.tx, job.tz);
            job = null;
        }
        return true;
    }

    private void finish(RegionBuilder builder, int tx, int tz) {
        // Recording the tile as built also clears its rebuild mark, so later builds of it are not
        // clearing builds.
        long k = key(tx, tz);
        built.add(k);
        rebuild.remove(k);
        builder.finish(tx, tz);
        m_77762_();
    }

    private List<Long> tilesNear(double x, double z, int radius) {
        List<Long> out = new ArrayList<>();
        // Covers every tile touching the square x ± radius. For x = 40 and radius 50, blocks -10
        // to 90 give tiles -1 to 2.
        int t0x = Math.floorDiv((int) Math.floor(x) - radius, 32);
        int t1x = Math.floorDiv((int) Math.floor(x) + radius, 32);
        int t0z = Math.floorDiv((int) Math.floor(z) - radius, 32);
        int t1z = Math.floorDiv((int) Math.floor(z) + radius, 32);
        for (int tx = t0x; tx <= t1x; tx++) {
            for (int tz = t0z; tz <= t1z; tz++) {
                if (region.tileInRange(tx, tz)) {
                    out.add(key(tx, tz));
                }
            }
        }
        return out;
    }

    private static double nearest(long k, List<ServerPlayer> players) {
        // Tile centre: tile 2 starts at block 64, so its centre is 80.
        double cx = tileX(k) * 32 + 16.0;
        double cz = tileZ(k) * 32 + 16.0;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            // The player's own y is passed, so only horizontal distance counts. The result is
            // squared, which is enough for ordering.
            best = Math.min(best, p.m_20275_(cx, p.m_20186_(), cz));
        }
        return best;
    }

    static long key(int tx, int tz) {
        // tx fills the high 32 bits and tz the low 32. The mask keeps a negative tz from setting
        // the high bits: key(1, -1) = 0x00000001FFFFFFFF.
        return ((long) tx << 32) | (tz & 0xFFFFFFFFL);
    }

    static int tileX(long key) {
        // The arithmetic shift restores the sign of tx.
        return (int) (key >> 32);
    }

    static int tileZ(long key) {
        // The cast keeps the low 32 bits, so 0xFFFFFFFF reads back as -1.
        return (int) key;
    }

    // --- persistence ----------------------------------------------------

    private static RegionWorld load(Region region, CompoundTag tag) {
        RegionWorld w = new RegionWorld(region);
        w.seed = tag.m_128454_("seed");
        for (long k : tag.m_128467_("built")) {
            w.built.add(k);
        }
        for (long k : tag.m_128467_("rebuild")) {
            w.rebuild.add(k);
        }
        // Type 8 is the NBT string tag.
        for (Tag t : tag.m_128437_("sites", 8)) {
            w.sites.add(t.m_7916_());
        }
        return w;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("seed", seed);
        tag.m_128365_("built", new LongArrayTag(new ArrayList<>(built)));
        tag.m_128365_("rebuild", new LongArrayTag(new ArrayList<>(rebuild)));
        ListTag siteList = new ListTag();
        for (String s : sites) {
            siteList.add(StringTag.m_129297_(s));
        }
        tag.m_128365_("sites", siteList);
        return tag;
    }
}
