/*
 * Builds a forest region split by a river. riverX fixes the river's line; wildHeight, water,
 * wildZone and cacheColumn all measure against that line to cut the bed, fill it and mark river
 * columns. landmarks places the camp, the walled town, the rookery ring and the boss chest, then
 * scatters trees on a jittered grid. Trees keep clear of the camp, the arena, the river and the
 * edge. makeGates and makeBosses use the same town centre (relative z 120) and arena centre
 * (relative z -130) that the structures are built around.
 */
package com.talnolix.dream.frontier;

import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ravenheart: a forest cut by a wandering river, a walled town at the camp,
 * and the Crow Mother's rookery around the arena.
 */
public final class RavenheartRegion extends FrontierRegion {

    /**
     * Seed for the terrain fractal; one more than seedSalt returns.
     */
    private static final long SHAPE = 134682904035329L;
    /**
     * Columns closer than 6 to riverX count as river, about 11 wide.
     */
    private static final int RIVER_HALF = 6;
    /**
     * Lowest bed height; the bed rises to 58 at the river's edge.
     */
    private static final int RIVER_BED = 56;
    private final List<RegionHazard> hazards = List.of(new CrimsonFogHazard());

    public RavenheartRegion() {
        super("ravenheart", 12288, 4096);
    }

    @Override
    public long seedSalt() {
        return 134682904035328L;
    }

    @Override
    public int campY() {
        return 72;
    }

    @Override
    public int campRadius() {
        return 32;
    }

    @Override
    public int arenaY() {
        return 74;
    }

    @Override
    public List<RegionHazard> hazards() {
        return hazards;
    }

    /** The river's line: a slow wander that straightens to x = 50 past lz = 60. */
    private static double riverX(int lz) {
        // The wander swings between 38 and 82 in relative x.
        double wander = 60 + Math.sin(lz / 45.0) * 22;
        // For lz <= 20 the wander is used as it is. Between 20 and 60 it blends linearly toward
        // 50; lz = 40 is halfway. At 60 the blend reaches 50 exactly, so the line has no jump
        // where the straight stretch begins.
        return lz > 60 ? 50 : wander + (50 - wander) * Math.max(0, (lz - 20) / 40.0);
    }

    private boolean inRiver(int lx, int lz) {
        return Math.abs(lx - riverX(lz)) < RIVER_HALF;
    }

    @Override
    protected int wildHeight(int lx, int lz) {
        // Forest height is 66 plus a scaled fractal.
        double h = 66 + RegionBuilder.fractal(SHAPE, lx, lz, 56.0, 3, 1) * 14;
        double d = Math.abs(lx - riverX(lz));
        if (d < RIVER_HALF) {
            // d from 0 to just under 6 gives heights 56, 56, 57, 57, 58, 58; the early return
            // skips the rounding below.
            return RIVER_BED + (int) (d / 2);        // the bed rising toward the banks
        }
        if (d < RIVER_HALF + 8) {
            // Over the 8 blocks beyond the edge, the ground blends from 64 up to forest height;
            // for example, d = 10 lands halfway between them.
            h = 64 + (h - 64) * (d - RIVER_HALF) / 8.0;
        }
        return (int) Math.round(h);
    }

    @Override
    protected int water(int lx, int lz) {
        // Water sits one above the bed's top; Integer.MIN_VALUE is returned for every column
        // outside the river, or inside the camp.
        return inRiver(lx, lz) && !inCamp(cx + lx, cz + lz)
                ? top(lx, lz) + 1 : Integer.MIN_VALUE;
    }

    @Override
    public boolean cacheColumn(int x, int z) {
        // River columns are never cached; zone takes world coordinates, while wildZone takes
        // relative ones.
        return super.cacheColumn(x, z) && !zone(x, z).equals("river");
    }

    @Override
    protected String wildZone(int lx, int lz) {
        return inRiver(lx, lz) ? "river" : "forest";
    }

    @Override
    protected BlockState surface(int lx, int lz, int y, RandomSource random) {
        if (inCamp(cx + lx, cz + lz)) {
            return Blocks.f_50652_.m_49966_();
        }
        // Below 64 only the river bed and the lowest bank slope occur, so they get their own 50/50
        // mix.
        if (y < 64) {
            return random.m_188501_() < 0.5f
                    ? Blocks.f_49994_.m_49966_() : Blocks.f_220864_.m_49966_();
        }
        float f = random.m_188501_();
        // One roll splits into 60%, 25% and 15%.
        return f < 0.6f ? Blocks.f_50599_.m_49966_()
                : f < 0.85f ? Blocks.f_50699_.m_49966_()
                : Blocks.f_50546_.m_49966_();
    }

    @Override
    protected BlockState subsurface(int lx, int lz, RandomSource random) {
        return Blocks.f_50493_.m_49966_();
    }

    @Override
    protected BlockState rock(RandomSource random) {
        return random.m_188501_() < 0.8f
                ? Blocks.f_50069_.m_49966_() : Blocks.f_50334_.m_49966_();
    }

    @Override
    protected void landmarks(Builder b, RegionBuilder.Clip clip) {
        // Structure steps run before the trees, so any tree block set in the same place replaces
        // an earlier one.
        b.camp(clip, campRadius());
        town(b, clip);
        rookery(clip);
        chestOfTheBoss(b, clip);
        // Trees on a jittered 13-block grid, clear of camp, arena, river banks and the edge.
        for (int gx = -14; gx <= 14; gx++) {
            for (int gz = -14; gz <= 14; gz++) {
                int lx = gx * 13 + (int) Math.floorMod(b.hashed(gx, gz, 31), 9L);
                int lz = gz * 13 + (int) Math.floorMod(b.hashed(gx, gz, 32), 9L);
                // Trees are kept 8 blocks from the river line, 2 more than the river's half-width,
                // so crowns don't hang over the water.
                if (inCamp(cx + lx, cz + lz) || inArena(cx + lx, cz + lz)
                        || Math.abs(lx - riverX(lz)) < 8) {
                    continue;
                }
                // Skips trees more than 178 out on either axis; for example, the whole gx = 14
                // column (lx 182..190) is dropped.
                if (192 - Math.max(Math.abs(lx), Math.abs(lz)) < 14) continue;
                tree(b, clip, lx, lz, gx, gz);
            }
        }
    }

    /** A tree: a tall trunk under a rounded crown. */
    private void tree(Builder b, RegionBuilder.Clip clip, int lx, int lz, int gx, int gz) {
        int x = cx + lx, z = cz + lz;
        // The 4-block margin covers the crown's 3-block reach.
        if (!clip.overlaps(x - 4, z - 4, x + 4, z + 4)) return;
        int y = top(lx, lz);
        // Height is 7 to 13, from salt 33, so the same grid cell always yields the same tree.
        int h = 7 + (int) Math.floorMod(b.hashed(gx, gz, 33), 7L);
        for (int i = 1; i <= h; i++) clip.set(x, y + i, z, Blocks.f_50004_.m_49966_());
        BlockState crown = Blocks.f_50451_.m_49966_();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    // The crown is 3 wide at dy -1 and 0, 2 at dy 1 and 1 at dy 2; the +1 in the
                    // test rounds out each disc.
                    int reach = 3 - Math.max(0, dy);
                    if (dx * dx + dz * dz > reach * reach + 1) continue;
                    // Leaves the trunk's top two blocks in place; the crown covers the centre
                    // column only above the trunk.
                    if (dx == 0 && dz == 0 && dy < 1) continue;
                    clip.set(x + dx, y + h + dy, z + dz, crown);
                }
            }
        }
    }

    /** The town: a square wall with a gate in each side, and four houses inside. */
    private void town(Builder b, RegionBuilder.Clip clip) {
        // Centred on the camp; the walls sit 22 out, giving a 45-block square.
        int x0 = cx, z0 = cz + 120, y = campY(), w = 22;
        if (!clip.overlaps(x0 - w - 2, z0 - w - 2, x0 + w + 2, z0 + w + 2)) return;
        for (int d = -w; d <= w; d++) {
            // One d walks all four sides at once; the corners come up twice and get the same
            // blocks.
            for (int[] edge : new int[][]{{d, -w}, {d, w}, {-w, d}, {w, d}}) {
                // |d| <= 2 puts a 5-wide gate in the middle of each side, open for 4 blocks with
                // wall above it.
                boolean gate = Math.abs(d) <= 2;
                for (int h = 1; h <= 7; h++) {
                    boolean open = gate && h <= 4;
                    clip.set(x0 + edge[0], y + h, z0 + edge[1],
                            open ? Blocks.f_50016_.m_49966_()
                                    : Blocks.f_50222_.m_49966_());
                }
                // every other block along the wall top
                if (Math.floorMod(d, 2) == 0) {
                    clip.set(x0 + edge[0], y + 8, z0 + edge[1], Blocks.f_50609_.m_49966_());
                }
            }
        }
        // houses inside the wall
        int[][] houses = {{-12, -12}, {12, -12}, {-13, 2}, {13, -2}};
        for (int[] hy : houses) {
            house(clip, x0 + hy[0], y, z0 + hy[1]);
        }
    }

    private void house(RegionBuilder.Clip clip, int x, int y, int z) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // A 7x7 shell; the corners use a different block from the rest of the walls.
                boolean wall = Math.abs(dx) == 3 || Math.abs(dz) == 3;
                for (int h = 1; h <= 3; h++) {
                    // The door is two high, in the middle of the +z wall.
                    boolean door = dz == 3 && dx == 0 && h <= 2;
                    clip.set(x + dx, y + h, z + dz,
                            wall && !door ? (Math.abs(dx) == 3 && Math.abs(dz) == 3
                                    ? Blocks.f_50004_ : Blocks.f_50741_).m_49966_()
                                    : Blocks.f_50016_.m_49966_());
                }
                // The roof covers the whole 7x7 footprint.
                clip.set(x + dx, y + 4, z + dz, Blocks.f_50745_.m_49966_());
            }
        }
        // a hanging lantern inside
        clip.set(x, y + 3, z, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /** The rookery: a ring of capped spires around the arena. */
    private void rookery(RegionBuilder.Clip clip) {
        // Centred at relative z -130, at arena height, at the arena's radius.
        int x0 = cx, z0 = cz - 130, y = arenaY(), r = arenaRadius();
        if (!clip.overlaps(x0 - r - 1, z0 - r - 1, x0 + r + 1, z0 + r + 1)) return;
        // Spires every 30 degrees; skipping k = 3 (90 degrees) opens the side facing +z, toward
        // the town, leaving 11 spires.
        for (int k = 0; k < 12; k++) {
            if (k == 3) continue;                    // leave a gap in the ring
            double a = k * Math.PI / 6.0;
            int x = x0 + (int) Math.round(Math.cos(a) * r);
            int z = z0 + (int) Math.round(Math.sin(a) * r);
            // Heights cycle 14, 18, 22 around the ring.
            int h = 14 + (k % 3) * 4;
            for (int i = 1; i <= h; i++) {
                clip.fill(x - 1, y + i, z - 1, x + 1, y + i, z + 1, Blocks.f_50009_.m_49966_());
            }
            // A 5x5 cap overhangs the 3x3 shaft by one block.
            clip.fill(x - 2, y + h + 1, z - 2, x + 2, y + h + 1, z + 2, Blocks.f_50335_.m_49966_());
        }
    }

    @Override
    protected List<Waygate> makeGates() {
        int y = campY() + 1;
        int z = cz + 120;
        // Links back to the Hollow Mountains gate named wilds_road, which names this gate in
        // return.
        return List.of(new Waygate("mountain_road", new BlockPos(cx, y, z + 16), true,
                new Vec3(cx + 0.5, y, z + 12.5), 180f,
                Regions.HOLLOW_MOUNTAINS.id(), "wilds_road", null));
    }

    @Override
    protected List<RegionBoss> makeBosses() {
        Vec3 arena = new Vec3(cx + 0.5, arenaY() + 1, cz - 130 + 0.5);
        // The first position is 4 above the arena centre and 6 toward -z.
        return List.of(new RegionBoss("crow_mother", DreamRegistry.CROW_MOTHER,
                arena.m_82520_(0, 4, -6), arena, arenaRadius() - 2, 16, 60,
                BossEvent.BossBarColor.RED, ChatFormatting.DARK_RED, List.of(), null));
    }
}
