package com.talnolix.dream.region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Hidden loot chests over a region's land: {@link Region#cacheCount()} spots,
 * picked deterministically from the world seed, each placed once when a player
 * comes near and its columns are built and loaded.
 */
public final class LootCaches {

    private LootCaches() { }

    /** A cache is placed only when a player is within this many blocks. */
    private static final int PLACE_WITHIN = 48;
    /** Minimum distance between two caches. */
    private static final int MIN_GAP = 24;
    /** Spot attempts per wanted cache. */
    private static final int TRIES_EACH = 60;

    /** Mixed into the world seed for the spot picks. */
    private static final long SALT = 0x1007cac4e5L;

    record Spot(int x, int z, ResourceLocation table, Direction facing, long lootSeed) { }

    private static final Map<String, List<Spot>> SPOTS = new HashMap<>();

    /** Server tick, per player in the region: place the caches that are ready. */
    static void tick(ServerPlayer sp, Region region) {
        // Regions without caches skip everything, including the spot computation.
        if (region.cacheCount() <= 0) return;
        ServerLevel level = sp.m_284548_();
        RegionWorld world = RegionWorld.get(level, region);
        List<Spot> spots = spots(region, world.seed());
        for (int i = 0; i < spots.size(); i++) {
            Spot s = spots.get(i);
            double dx = s.x + 0.5 - sp.m_20185_(), dz = s.z + 0.5 - sp.m_20189_();
            // Squared distance is compared to 48² = 2304, so no square root is needed.
            if (dx * dx + dz * dz > (double) PLACE_WITHIN * PLACE_WITHIN) continue;
            String site = "loot_cache_" + i;
            // Both the chest column and the marker column (x+1) must be built and loaded. A spot
            // that fails here is retried on a later tick.
            if (world.siteBuilt(site)
                    || !world.isBuiltAt(s.x, s.z) || !world.isBuiltAt(s.x + 1, s.z)
                    || !level.m_46749_(new BlockPos(s.x, 64, s.z))
                    || !level.m_46749_(new BlockPos(s.x + 1, 64, s.z)))
                continue; // already done, or columns not yet built and loaded
            place(level, region, s);
            // The site is marked even if place() returned without placing, so a rejected spot is
            // never retried.
            world.markSite(site); // each cache gets a single attempt
        }
    }

    /** The region's cache spots for a seed: deterministic, spread apart, memoized. */
    static List<Spot> spots(Region region, long seed) {
        // The memo is keyed by region id and seed, and entries are never evicted.
        return SPOTS.computeIfAbsent(region.id() + "/" + seed, k -> {
            // XOR with SALT separates these picks from other uses of the same world seed.
            RandomSource r = RandomSource.m_216335_(seed ^ SALT);
            List<ResourceLocation> tables = region.cacheTables();
            List<Spot> out = new ArrayList<>();
            // The box max is exclusive, so x falls in [minX, maxX-1] and z in [minZ, maxZ-1].
            int w = region.maxX() - region.minX(), d = region.maxZ() - region.minZ();
            // There are at most cacheCount × 60 attempts. A crowded or small box can end up with
            // fewer spots than cacheCount.
            for (int t = 0; t < region.cacheCount() * TRIES_EACH && out.size() < region.cacheCount();
                    t++) {
                int x = region.minX() + r.m_188503_(w);
                int z = region.minZ() + r.m_188503_(d);
                // The neighbour column is checked as well because the marker goes at x+1.
                if (!region.cacheColumn(x, z) || !region.cacheColumn(x + 1, z)) continue;
                boolean crowded = false;
                for (Spot s : out)
                    if ((s.x - x) * (s.x - x) + (s.z - z) * (s.z - z) < (long) MIN_GAP * MIN_GAP) crowded = true;
                if (crowded) continue;
                // The random draws follow a fixed order: table, then facing, then loot seed.
                // Reordering them changes every later spot for the same seed.
                out.add(new Spot(x, z, tables.get(r.m_188503_(tables.size())),
                        Direction.m_122407_(r.m_188503_(4)), r.m_188505_()));
            }
            return out;
        });
    }

    /** Places the chest on the surface, with a two-block marker beside it on level ground. */
    static void place(ServerLevel level, Region region, Spot s) {
        // This is the top of motion-blocking blocks excluding leaves. belowCanopy then walks down
        // further past logs and similar tagged blocks.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x, s.z);
        // sink below the canopy so the chest does not end up in a tree
        y = belowCanopy(level, s.x, y, s.z);
        BlockPos pos = new BlockPos(s.x, y, s.z);
        BlockPos below = pos.m_7495_();
        // needs a sturdy top face below, no fluid in or under the cell, a replaceable
        // cell, and no protected or safe ground
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)
                || !level.m_6425_(pos).m_76178_() || !level.m_6425_(below).m_76178_()
                || !level.m_8055_(pos).m_247087_()
                || region.isProtected(pos) || region.isSafe(s.x + 0.5, y, s.z + 0.5))
            return;
        // Flag 2 sends the change to clients.
        level.m_7731_(pos, Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, s.facing), 2);
        if (level.m_7702_(pos)
                instanceof ChestBlockEntity chest)
            chest.m_59626_(s.table, s.lootSeed); // loot is rolled when the chest is opened
        // the marker next to the chest, only if the ground there is within one block
        int py = belowCanopy(level, s.x + 1,
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x + 1, s.z), s.z);
        BlockPos post = new BlockPos(s.x + 1, py, s.z);
        // The marker needs ground within one block of the chest's y, and both of its cells must be
        // replaceable.
        if (Math.abs(py - y) <= 1 && level.m_8055_(post).m_247087_()
                && level.m_8055_(post.m_7494_()).m_247087_()) {
            level.m_7731_(post, Blocks.f_50274_.m_49966_(), 2);
            level.m_7731_(post.m_7494_(), Blocks.f_50681_.m_49966_(), 2);
        }
    }

    /**
     * Walks down from just below y past air and the tagged canopy blocks, and
     * returns the y just above the first other block.
     */
    private static int belowCanopy(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y - 1, z);
        // The walk stops at the level's minimum build height even if everything above it was air
        // or canopy.
        while (pos.m_123342_() > level.m_141937_()) {
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(BlockTags.f_13106_)
                    || state.m_204336_(BlockTags.f_13035_)
                    || state.m_204336_(BlockTags.f_13078_)
                    || state.m_60795_())
                pos.m_122173_(Direction.DOWN);
            else
                break;
        }
        // The result is one above the first block that is neither air nor one of the three tags.
        return pos.m_123342_() + 1;
    }
}
