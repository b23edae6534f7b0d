package com.talnolix.dream.region;

import com.talnolix.dream.DreamRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Builds one {@link #TILE}×{@link #TILE} tile of a region, row by row, deterministically from
 * the world seed; {@link #finish} then decorates the tile, refills edge water along built
 * neighbours and paints the region's biome.
 */
public abstract class RegionBuilder {

    /**
     * 32 blocks is two chunks per side; paintBiome relies on this to paint a 2×2 chunk block.
     */
    public static final int TILE = 32;

    /** Block update flags for placement: notify clients only. */
    protected static final int FLAGS = 2;

    protected final Region region;
    protected final ServerLevel level;
    protected final RegionWorld world;
    protected final long seed;

    protected RegionBuilder(Region region, ServerLevel level, RegionWorld world) {
        this.region = region;
        this.level = level;
        this.world = world;
        this.seed = world.seed();
    }

    /** Build one terrain column. */
    protected abstract void column(int x, int z);

    /** Decorate inside a clip, after the tile's terrain is built. */
    protected abstract void decorate(Clip clip);

    /** Lowest Y of edge water at this column, or {@link Integer#MIN_VALUE} for none. */
    protected int waterFrom(int x, int z) { return Integer.MIN_VALUE; }

    /** Top Y of edge water. */
    protected int waterTop() { return 63; }

    // =============================================================================
    // Row building
    // =============================================================================

    /** Build one row of a tile's columns inside the region, clearing the headroom first if asked. */
    public final void buildRow(int tx, int tz, int row, boolean first) {
        // Row is the local z offset inside the tile, from 0 to TILE−1.
        int z = tz * TILE + row;
        for (int x = tx * TILE; x < tx * TILE + TILE; x++) {
            if (!region.contains(x, z)) continue;
            if (first) {
                // Headroom is cleared only on the first pass, before the column is built into that
                // space.
                for (int y = region.clearFromY(); y <= region.clearToY(); y++) set(x, y, z, Blocks.f_50016_.m_49966_());
            }
            column(x, z);
        }
    }

    /** Run a decoration body over one clip. */
    public final void decorateWith(int x0, int z0, int x1, int z1, Consumer<Clip> body) {
        body.accept(new Clip(x0, z0, x1, z1));
    }

    /** Finish a tile after all its rows are built: decoration over the whole tile,
     *  edge water along built neighbours, biome paint. */
    public final void finish(int tx, int tz) {
        // Bounds are inclusive: tile (1, 0) covers x 32..63 and z 0..31.
        var clip = new Clip(tx * TILE, tz * TILE, tx * TILE + TILE - 1, tz * TILE + TILE - 1);
        decorate(clip);
        // Runs after decoration, so edge water is not overwritten by decorating this tile.
        reopenEdges(tx, tz);
        paintBiome(tx, tz);
    }

    protected void water(int x, int z, int from) {
        // An edge facing an unbuilt tile is walled off instead of filled with water.
        BlockState water = edgeFacesUnbuilt(x, z)
                ? Blocks.f_50375_.m_49966_()
                : Blocks.f_49990_.m_49966_();
        // Both ends are inclusive; a from above waterTop places nothing.
        for (int y = from; y <= waterTop(); y++) set(x, y, z, water);
    }

    private boolean edgeFacesUnbuilt(int x, int z) {
        // floorDiv and floorMod keep negative coordinates right: x −1 is tile −1, local 31.
        int tx = Math.floorDiv(x, TILE), tz = Math.floorDiv(z, TILE);
        int lx = Math.floorMod(x, TILE), lz = Math.floorMod(z, TILE);
        // Only the outermost column or row of a tile can face a neighbour; inner columns never
        // count as facing an unbuilt tile.
        return (lx == 0 && !world.isBuilt(tx - 1, tz)) || (lx == TILE - 1 && !world.isBuilt(tx + 1, tz))
                || (lz == 0 && !world.isBuilt(tx, tz - 1)) || (lz == TILE - 1 && !world.isBuilt(tx, tz + 1));
    }

    /** Refill the edge water on the facing edge of every already-built neighbour, now that
     *  this tile is built next to it. */
    private void reopenEdges(int tx, int tz) {
        int[][] nbrs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : nbrs) {
            int nx = tx + d[0], nz = tz + d[1];
            if (!world.isBuilt(nx, nz)) continue;
            for (int i = 0; i < TILE; i++) {
                int x, z;
                if (d[0] != 0) {                      // neighbour to the east / west
                    // Writes to the neighbour's edge that faces this tile: its west edge for an
                    // eastern neighbour, its east edge for a western one.
                    x = d[0] > 0 ? nx * TILE : nx * TILE + TILE - 1;
                    z = nz * TILE + i;
                } else {                              // neighbour to the north / south
                    x = nx * TILE + i;
                    z = d[1] > 0 ? nz * TILE : nz * TILE + TILE - 1;
                }
                if (!region.contains(x, z)) continue;
                int from = waterFrom(x, z);
                // Runs after this tile is marked built, so the water check now sees it and places
                // water, not a wall.
                if (from != Integer.MIN_VALUE) water(x, z, from);
            }
        }
    }

    /** Paint every chunk of the tile with the region's biome, if it has one, and resend
     *  the changed chunks' biomes to clients. */
    private void paintBiome(int tx, int tz) {
        ResourceKey<Biome> key = region.biome();
        if (key == null) return;
        Holder<Biome> biome = level.m_9598_().m_175515_(Registries.f_256952_).m_203636_(key).orElse(null);
        if (biome == null) return;

        List<ChunkAccess> painted = new ArrayList<>(4);
        // tx·2 works because TILE is exactly two 16-block chunks; changing TILE breaks this loop.
        for (int cx = tx * 2; cx <= tx * 2 + 1; cx++) for (int cz = tz * 2; cz <= tz * 2 + 1; cz++) {
            LevelChunk chunk = level.m_6325_(cx, cz);
            chunk.m_183442_((ix, iy, iz, sampler) -> biome, level.m_7726_().m_214994_().m_224579_());
            // Marks the chunk changed so the new biomes are saved.
            chunk.m_8092_(true);
            painted.add(chunk);
        }
        // Resends biome data for the painted chunks; without it clients keep the old biomes until
        // the chunks reload.
        level.m_7726_().f_8325_.m_274524_(painted);
    }

    // =============================================================================
    // Bounded placement: writes through a clip stay inside its window
    // =============================================================================

    /** A rectangular window of columns a builder may write. */
    public final class Clip {

        public final int x0, z0, x1, z1;

        Clip(int x0, int z0, int x1, int z1) {
            this.x0 = x0; this.z0 = z0; this.x1 = x1; this.z1 = z1;
        }

        public boolean contains(int x, int z) {
            return x >= x0 && x <= x1 && z >= z0 && z <= z1;
        }

        public boolean overlaps(int ax0, int az0, int ax1, int az1) {
            // Inclusive overlap test; rectangles that share only an edge column still overlap.
            return ax1 >= x0 && ax0 <= x1 && az1 >= z0 && az0 <= z1;
        }

        /** Set one block if it lies inside the window. */
        public void set(int x, int y, int z, BlockState state) {
            if (contains(x, z)) RegionBuilder.this.set(x, y, z, state);
        }

        /** Fill an axis-aligned box, clipped to the window. */
        public void fill(int ax, int ay, int az, int bx, int by, int bz, BlockState state) {
            // Corners may come in any order; min/max sort them before clamping to the window.
            for (int x = Math.max(Math.min(ax, bx), x0); x <= Math.min(Math.max(ax, bx), x1); x++) {
                for (int z = Math.max(Math.min(az, bz), z0); z <= Math.min(Math.max(az, bz), z1); z++) {
                    // y is not clipped, because the window bounds only x and z.
                    for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++) RegionBuilder.this.set(x, y, z, state);
                }
            }
        }

        /** Place an empty barrel with a loot table, if the position lies inside the window. */
        public void barrel(int x, int y, int z, ResourceLocation lootTable, RandomSource rand) {
            if (!contains(x, z)) return;
            BlockPos p = new BlockPos(x, y, z);
            level.m_7731_(p, Blocks.f_50618_.m_49966_(), FLAGS);
            if (level.m_7702_(p) instanceof BarrelBlockEntity b) {
                // Cleared before the loot table is set, so the barrel fills from the table when
                // opened.
                b.m_6211_();
                b.m_59626_(lootTable, rand.m_188505_());
            }
        }

        /** Place an emptied chest facing a direction and let {@code fill} stock it, if the
         *  position lies inside the window. */
        public void chest(int x, int y, int z, Direction facing,
                                 BiConsumer<ChestBlockEntity, RandomSource> fill,
                                 RandomSource rand) {
            if (!contains(x, z)) return;
            BlockPos p = new BlockPos(x, y, z);
            level.m_7731_(p, Blocks.f_50087_.m_49966_().m_61124_(
                    ChestBlock.f_51478_, facing), FLAGS);
            if (level.m_7702_(p) instanceof ChestBlockEntity c) {
                c.m_6211_();
                fill.accept(c, rand);
            }
        }
    }

    /** Rebuild a waygate's footprint around its portal. */
    public final void rebuildGate(Waygate g) {
        int px = g.portal().m_123341_(), pz = g.portal().m_123343_();
        // The 9×9 clip covers the whole footprint, which reaches 3 blocks along the gate and 2
        // across it.
        waygate(new Clip(px - 4, pz - 4, px + 4, pz + 4), g);
    }

    /** Build the waygate footprint inside a clip. */
    protected void waygate(Clip c, Waygate g) {
        int px = g.portal().m_123341_(), py = g.portal().m_123342_(), pz = g.portal().m_123343_();
        // Exits early when a tile clip misses the footprint, so decorate can call this for every
        // tile.
        if (!c.overlaps(px - 4, pz - 4, px + 4, pz + 4)) return;

        // A checkered floor with cleared headroom around the gate.
        for (int a = -3; a <= 3; a++) {
            for (int b = -2; b <= 2; b++) {
                int x = g.alongX() ? px + a : px + b, z = g.alongX() ? pz + b : pz + a;
                // Alternating floor blocks; Java's % stays 0 for negative even sums, so the
                // pattern holds on both sides.
                c.set(x, py - 1, z, ((a + b) % 2 == 0 ? Blocks.f_152555_ : Blocks.f_152559_).m_49966_());
                for (int y = py; y <= py + 5; y++) c.set(x, y, z, Blocks.f_50016_.m_49966_());
            }
        }
        // The frame, filled with waygate blocks.
        for (int a = -2; a <= 2; a++) {
            for (int y = py - 1; y <= py + 4; y++) {
                int x = g.alongX() ? px + a : px, z = g.alongX() ? pz : pz + a;
                // Edges at |a| = 2 and the bottom and top rows form the frame; the 3×4 inside
                // becomes waygate blocks.
                boolean frame = Math.abs(a) == 2 || y == py - 1 || y == py + 4;
                BlockState st = frame
                        ? ((a == 0 && y == py + 4) ? Blocks.f_50706_ : Blocks.f_50737_).m_49966_()
                        : DreamRegistry.WAYGATE.get().m_49966_();
                c.set(x, y, z, st);
            }
        }
        // Markers on both sides of the gate.
        for (int a : new int[]{-3, 3}) {
            int x = g.alongX() ? px + a : px, z = g.alongX() ? pz : pz + a;
            c.set(x, py, z, Blocks.f_50711_.m_49966_());
            c.set(x, py + 1, z, Blocks.f_50711_.m_49966_());
            c.set(x, py + 2, z, Blocks.f_50682_.m_49966_());
        }
    }

    // =============================================================================
    // Low-level helpers
    // =============================================================================

    protected final void set(int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, FLAGS);
    }

    protected final BlockState get(int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y, z));
    }

    protected final RandomSource rand(int x, int z, int salt) {
        return RandomSource.m_216335_(hash(seed, x, z, salt));
    }

    protected final long hash(int x, int z, int salt) {
        return hash(seed, x, z, salt);
    }

    /** Stateless integer hash → deterministic, order-independent variety. */
    public static long hash(long seed, int x, int z, int salt) {
        // Uses the seed, coordinates and salt only, so a result never depends on build order.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
        // The following multiply-xorshift rounds mix the bits so that nearby coordinates give
        // unrelated values.
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** A deterministic value in [0, 1) for a lattice point. */
    public static double unit(long seed, int a, int b, int salt) {
        // Keeps the top 53 bits, so the result times 2⁻⁵³ is evenly spread in [0, 1) and never
        // reaches 1.
        return (hash(seed, a, b, salt) >>> 11) * 0x1.0p-53;
    }

    /** Smooth value noise at (x, z) with a {@code scale}-block feature size. */
    public static double noise(long seed, double x, double z, double scale, int salt) {
        double gx = x / scale, gz = z / scale;
        // floor, not a cast, so negative coordinates use the lower lattice point: −0.5 gives −1.
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double tx = gx - x0, tz = gz - z0;
        // Smoothstep easing removes the creases at cell edges that straight linear blending would
        // leave.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double v00 = unit(seed, x0, z0, salt), v10 = unit(seed, x0 + 1, z0, salt);
        double v01 = unit(seed, x0, z0 + 1, salt), v11 = unit(seed, x0 + 1, z0 + 1, salt);
        // Bilinear blend of the four corners, so the result stays in [0, 1).
        return v00 + (v10 - v00) * tx + ((v01 + (v11 - v01) * tx) - (v00 + (v10 - v00) * tx)) * tz;
    }

    /** Fractal value noise — several octaves of {@link #noise}, each at half the scale and weight. */
    public static double fractal(long seed, double x, double z, double scale, int octaves, int salt) {
        double sum = 0, amp = 1, total = 0;
        double s = scale;
        for (int o = 0; o < octaves; o++) {
            // Each octave gets a different salt, so octaves do not repeat the same lattice.
            sum += noise(seed, x, z, s, salt + o * 101) * amp;
            total += amp;
            amp *= 0.5;
            s *= 0.5;
        }
        // Divides by the weights summed, so the result stays in [0, 1); octaves ≤ 0 gives 0/0,
        // which is NaN.
        return sum / total;
    }
}
