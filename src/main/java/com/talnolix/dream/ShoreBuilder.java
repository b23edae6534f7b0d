/*
 * Shapes the shore region one column at a time and then places fixed structures over that terrain
 * through decorate. column asks ShoreLayout for the zone and fills the column as a sea bed, a
 * beach, a coral maze wall or corridor, a ramp or the raised city plateau, choosing materials with
 * a RandomSource made for that column. waterTop and waterFrom report where water lies, and their
 * heights match the sea bed and beach surfaces that column leaves. decorate runs seven builders in
 * a fixed order against a Clip; all but the cache pass return early when the clip misses their
 * footprint, and the cache pass clamps its cell range instead. The ShoreMaze fetched in the
 * constructor serves both the maze walls and the dead-end caches.
 */
package com.talnolix.dream;

import com.talnolix.compat.OreVeinsCompat;
import com.talnolix.compat.VeinShape;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.registry.ModBlocks;

import java.util.function.BiConsumer;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Region builder for the shore, whose heights line up across methods: the sea bed ends at 52, the
 * beach and maze floors at 64, and the city ground and every structure base at 86.
 */
public final class ShoreBuilder extends RegionBuilder {
    /**
     * Maze for this seed; column uses it for wall tests and labyrinthCaches uses it to count
     * openings, so both work from the same layout.
     */
    private final ShoreMaze maze;

    ShoreBuilder(ShoreRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
        // Uses the inherited seed, so super must run first.
        this.maze = ShoreMaze.get(seed);
    }

    @Override
    protected void column(int x, int z) {
        ShoreLayout.Zone zone = ShoreLayout.zoneAt(x, z);
        // Salt 1 sets this column's material draws apart from the salts the structure builders
        // pass to rand.
        RandomSource r = rand(x, z, 1);
        // Edge bands of the region; for example x = 223 is rim and x = 222 is not.
        boolean rim = x <= -224 || x >= 223 || z <= -224 || z >= 223;

        // floor under every non-sea column; the outer rim gets a thick stone base
        if (zone != ShoreLayout.Zone.SEA) {
            if (rim) {
                set(x, 50, z, Blocks.f_50752_.m_49966_());
                for (int y = 51; y <= 59; y++) set(x, y, z, Blocks.f_50069_.m_49966_());
            } else {
                set(x, 59, z, Blocks.f_50752_.m_49966_());
            }
        }

        switch (zone) {
            case SEA -> {
                // Three bed layers at 50, 51 and 52, with water from 53 up, which is the height
                // waterFrom returns for SEA.
                int floor = 52;
                set(x, floor - 2, z, Blocks.f_50752_.m_49966_());
                set(x, floor - 1, z, Blocks.f_49992_.m_49966_());
                set(x, floor, z, r.m_188501_() < 0.3F ? Blocks.f_49994_.m_49966_() : Blocks.f_49992_.m_49966_());
                water(x, z, floor + 1);
            }
            case BEACH -> {
                // Sand is filled from 60 up to the surface; when the surface drops below 63, water
                // fills from top + 1, the same height waterFrom reports.
                int top = beachTop(z);
                for (int y = 60; y < top; y++) set(x, y, z, Blocks.f_49992_.m_49966_());
                // One draw picks the surface block from cumulative thresholds: under 0.08 the
                // first block, 0.08 to 0.11 the second, otherwise the fill block.
                float f = r.m_188501_();
                set(x, top, z, f < 0.08F ? Blocks.f_49994_.m_49966_()
                        : f < 0.11F ? Blocks.f_50582_.m_49966_() : Blocks.f_49992_.m_49966_());
                if (top < 63) water(x, z, top + 1);
            }
            case MAZE -> {
                // Wall columns rise from 60 to wallTop, and the centre of a lit pillar gets a
                // different cap; corridor columns stop at 64, the floor that labyrinthCaches
                // builds on.
                if (maze.isWall(x, z)) {
                    int top = wallTop(x, z);
                    BlockState coral = DreamRegistry.CRIMSON_CORAL.get().m_49966_();
                    for (int y = 60; y < top; y++) set(x, y, z, coral);
                    set(x, top, z, isLitPillar(x, z) ? Blocks.f_50701_.m_49966_() : coral);
                } else {
                    for (int y = 60; y < 64; y++) set(x, y, z, Blocks.f_49992_.m_49966_());
                    float f = r.m_188501_();
                    set(x, 64, z, f < 0.55F ? Blocks.f_49992_.m_49966_()
                            : f < 0.75F ? Blocks.f_49994_.m_49966_()
                            : f < 0.9F ? Blocks.f_49993_.m_49966_() : Blocks.f_50546_.m_49966_());
                }
            }
            case RAMP -> {
                // Ramp height comes from ShoreLayout; only columns above 64 with a non-negative
                // uphill index get a stair.
                int top = ShoreLayout.rampTop(x, z);
                for (int y = 60; y < top; y++) set(x, y, z, Blocks.f_50222_.m_49966_());
                int uphill = ShoreLayout.rampUphill(x, z);
                if (top > 64 && uphill >= 0) {
                    set(x, top, z, Blocks.f_50194_.m_49966_()
                            .m_61124_(StairBlock.f_56841_, Direction.m_122407_((uphill + 2) % 4)));
                } else {
                    set(x, top, z, Blocks.f_50222_.m_49966_());
                }
                // Places one block above the surface along ramp edges, but only once the ramp is
                // at least 66 high.
                if (ShoreLayout.rampEdge(x, z) && top >= 66) set(x, top + 1, z, Blocks.f_50609_.m_49966_());
            }
            case CITY -> {
                // The veins setting is read once per column, not once per block.
                boolean veins = OreVeinsCompat.shoreVeinsOn();
                for (int y = 60; y < 86; y++) {
                    // f is drawn before the vein test, so the column makes 26 draws whether veins
                    // are on or off, and the ground draw at 86 and the edge check after it stay
                    // the same either way.
                    float f = r.m_188501_();
                    BlockState vein = veins ? cliffVein(x, y, z) : null;
                    set(x, y, z, vein != null ? vein
                            : f < 0.4F ? Blocks.f_50730_.m_49966_()
                            : f < 0.75F ? Blocks.f_50069_.m_49966_()
                            : f < 0.9F ? Blocks.f_152550_.m_49966_() : Blocks.f_152496_.m_49966_());
                }
                set(x, 86, z, cityGround(r));
                // Distance from the block centre. Past 70.5, outside the two ramp mouth strips and
                // when a draw bounded by 3 is nonzero, a block goes on at 87, giving a broken ring
                // round the city edge.
                double d = ShoreLayout.cityDistance(x + 0.5, z + 0.5);
                if (d > 70.5 && !nearRampMouth(x, z) && r.m_188503_(3) != 0) {
                    set(x, 87, z, Blocks.f_50274_.m_49966_());
                }
            }
            default -> { }
        }
    }

    /** Shore ore vein: Soul Crystal ore with a filler shell; null outside the vein. */
    @Nullable
    private BlockState cliffVein(int x, int y, int z) {
        // The shape is rebuilt on every call from the seed and fixed parameters, so the same x, y,
        // z always gets the same answer for one seed.
        VeinShape shape = VeinShape.of(seed, 357695443525L, 5.0, 1.5);
        // Only y from 60 to 84 is passed as the vein's band; column asks for y 60 to 85, and a
        // NONE result sends it back to the random stone mix.
        var kind = shape.at(x, y, z, 60, 84, 4, 0.40, 0.05, 0.14);
        return switch (kind) {
            case ORE -> ModBlocks.SHORE_SOUL_CRYSTAL_ORE.get().m_49966_();
            case FILLER -> Blocks.f_152597_.m_49966_();
            case NONE -> null;
        };
    }

    /** Beach surface height: flat at 64, sloping down into the sea past z 208. */
    static int beachTop(int z) {
        // Integer division steps the slope down one block every four z; for example z = 215 gives
        // 64 - 7 / 4 = 63, and z = 216 gives 62, the first height with water above it.
        return z < 208 ? 64 : 64 - (z - 208) / 4;
    }

    private int wallTop(int x, int z) {
        // Maze cell indices; the height bit is hashed per cell and per part, so every block of one
        // wall run gets the same height.
        int ci = ShoreLayout.cellX(x), cj = ShoreLayout.cellZ(z);
        // the 3x3 corner of each cell is a pillar, one block taller than the walls
        boolean pillar = ShoreLayout.withinX(x) < 3 && ShoreLayout.withinZ(z) < 3;
        // Salt 11 for the corner pillar, 12 for the wall where withinX is under 3, and 13 for the
        // other wall, so each part of a cell gets its own height bit.
        int salt = pillar ? 11 : (ShoreLayout.withinX(x) < 3 ? 12 : 13);
        int h = (int) Math.floorMod(hash(seed, ci, cj, salt), 2L);
        // Walls end at 80 or 81 and pillars at 81 or 82.
        return 80 + h + (pillar ? 1 : 0);
    }

    private boolean isLitPillar(int x, int z) {
        // Only the centre block of the 3x3 corner pillar can be lit, and only in cells whose
        // salt-14 hash mod 9 is 0.
        if (ShoreLayout.withinX(x) != 1 || ShoreLayout.withinZ(z) != 1) return false;
        return Math.floorMod(hash(seed, ShoreLayout.cellX(x), ShoreLayout.cellZ(z), 14), 9L) == 0L;
    }

    private static boolean nearRampMouth(int x, int z) {
        // Two five-block-wide strips: one along x = 0 south of z = -150, and one across z = -150;
        // column leaves the edge ring off in both.
        return (Math.abs(x - 0) <= 5 && z > -150)
                || Math.abs(z - -150) <= 5;
    }

    private static BlockState cityGround(RandomSource r) {
        // One draw, cumulative thresholds: 25%, 25%, 10%, 15%, 15% and 10% for the six blocks in
        // order.
        float f = r.m_188501_();
        return f < 0.25F ? Blocks.f_50652_.m_49966_()
                : f < 0.5F ? Blocks.f_50222_.m_49966_()
                : f < 0.6F ? Blocks.f_50224_.m_49966_()
                : f < 0.75F ? Blocks.f_49994_.m_49966_()
                : f < 0.9F ? Blocks.f_50546_.m_49966_() : Blocks.f_50079_.m_49966_();
    }

    @Override
    protected int waterTop() {
        // Highest water level used for the whole region.
        return 63;
    }

    @Override
    protected int waterFrom(int x, int z) {
        ShoreLayout.Zone zone = ShoreLayout.zoneAt(x, z);
        if (zone == ShoreLayout.Zone.SEA) return 53;
        // Beach water starts just above the sloped sand, so the water begins right where column
        // stopped placing sand.
        if (zone == ShoreLayout.Zone.BEACH && beachTop(z) < 63) return beachTop(z) + 1;
        // Every other zone, and every beach column with its surface at 63 or more, returns
        // Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    @Override
    protected void decorate(Clip c) {
        // The order matters where footprints meet: the castle comes before the ruins and roads,
        // and the ruins skip the castle and spire areas rather than building over them.
        wreckRock(c);
        castle(c);
        spire(c);
        cityRuins(c);
        roads(c);
        labyrinthCaches(c);
        beachDrift(c);
    }

    // --- the wreck rock ---------------------------------------------------

    private void wreckRock(Clip c) {
        // Rock disk of radius 6 centred on (0, 196); its bounding box reaches one block further on
        // the low x and z sides, so the ladder row at z = 189 counts as overlap.
        int cx = 0, cz = 196, r = 6;
        if (!c.overlaps(cx - r - 1, cz - r - 1, cx + r, cz + r)) return;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // dx² + dz² ≤ 38 widens the disk slightly. Edge columns, where dx² + dz² > 25,
                // lose one block from their top when the salt-21 hash bit is set, giving 80
                // instead of 81.
                if (dx * dx + dz * dz <= r * r + 2) {
                    int x = cx + dx, z = cz + dz;
                    boolean edge = dx * dx + dz * dz > (r - 1) * (r - 1);
                    int top = 81 - (edge ? (int) Math.floorMod(hash(seed, x, z, 21), 2L) : 0);
                    for (int y = 65; y < top; y++) c.set(x, y, z, Blocks.f_50062_.m_49966_());
                    c.set(x, top, z, Blocks.f_50471_.m_49966_());
                }
            }
        }
        // pillar shaft with a ladder on the north side
        int lz = cz - r - 1;
        // (0, 190) is dx 0, dz -6, an edge column that may have been left at 80, so the shaft is
        // rebuilt to a full 81 to reach the ladder's top.
        c.set(cx, 81, lz + 1, Blocks.f_50471_.m_49966_());
        for (int y = 65; y < 81; y++) c.set(cx, y, lz + 1, Blocks.f_50062_.m_49966_());
        // The ladder runs from 65 to 81 on z = 189, against the shaft just south of it.
        for (int y = 65; y <= 81; y++)
            c.set(cx, y, lz, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.NORTH));
        // the survivor camp on top
        int y = 82;
        c.set(cx + 2, y, cz + 1, Blocks.f_50683_.m_49966_());
        c.set(cx - 3, y, cz + 3, Blocks.f_50741_.m_49966_());
        c.set(cx - 2, y, cz + 3, Blocks.f_50399_.m_49966_());
        // The barrel takes the raw CAMP loot table, while the chest takes the filler from loot;
        // each uses a RandomSource with its own salt.
        c.barrel(cx - 3, y, cz + 2, ShoreLoot.table(ShoreLoot.Kind.CAMP), rand(cx, cz, 23));
        c.chest(cx - 2, y, cz - 1, Direction.EAST, loot(ShoreLoot.Kind.CAMP), rand(cx, cz, 22));
    }

    // --- the castle ---------------------------------------------------------

    private void castle(Clip c) {
        // h is the half-size, so the castle spans 29 by 29 around (0, -150).
        int cx = 0, cz = -150, h = 14;
        if (!c.overlaps(cx - h, cz - h, cx + h, cz + h)) return;
        int ground = 86;
        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                int x = cx + dx, z = cz + dz;
                // Chebyshev distance gives square rings; ring 13 and ring 14 together make a wall
                // two blocks thick.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                RandomSource r = rand(x, z, 31);
                if (ring >= h - 1) {
                    // The gate is on the positive-z side, five blocks wide, with its lower five
                    // layers, 87 to 91, given the interior block.
                    boolean gate = dz > 0 && Math.abs(dx) <= 2;
                    for (int y = ground + 1; y <= ground + 9; y++) {
                        if (gate && y <= ground + 5) c.set(x, y, z, Blocks.f_50016_.m_49966_());
                        else c.set(x, y, z, wallBrick(r));
                    }
                    // Crenels stand only on the outer ring, where dx + dz is even, at 96 on top of
                    // the 87 to 95 wall.
                    if (ring == h && (dx + dz) % 2 == 0) c.set(x, ground + 10, z, Blocks.f_50222_.m_49966_());
                } else {
                    // Only the inside gets a new floor at ground level; the wall rings keep the
                    // city ground from column.
                    c.set(x, ground, z, (dx + dz) % 2 == 0 ? Blocks.f_50387_.m_49966_() : Blocks.f_50222_.m_49966_());
                }
            }
        }
        // centre piece + four lamp posts around it
        c.set(cx, ground + 1, cz, Blocks.f_50683_.m_49966_());
        // Four posts two blocks diagonally from the centre, each one block with a second on top.
        for (int[] o : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}}) {
            c.set(cx + o[0], ground + 1, cz + o[1], Blocks.f_50609_.m_49966_());
            c.set(cx + o[0], ground + 2, cz + o[1], Blocks.f_50681_.m_49966_());
        }
        // lanterns along the inside of the walls
        for (int k = -9; k <= 9; k += 6) {
            c.set(cx + k, ground + 1, cz - h + 2, Blocks.f_50681_.m_49966_());
            c.set(cx - h + 2, ground + 1, cz + k, Blocks.f_50681_.m_49966_());
            c.set(cx + h - 2, ground + 1, cz + k, Blocks.f_50681_.m_49966_());
        }
        // two lanterns flanking the gate
        c.set(cx - 4, ground + 1, cz + h - 2, Blocks.f_50681_.m_49966_());
        c.set(cx + 4, ground + 1, cz + h - 2, Blocks.f_50681_.m_49966_());
        // keep at the rear
        int hx0 = cx - 6, hx1 = cx + 6, hz0 = cz - 11, hz1 = cz - 5;
        for (int x = hx0; x <= hx1; x++) {
            for (int z = hz0; z <= hz1; z++) {
                boolean wall = x == hx0 || x == hx1 || z == hz0 || z == hz1;
                for (int y = ground + 1; y <= ground + 4; y++) {
                    // The doorway is three wide and three tall on the z = hz1 face, facing the
                    // gate.
                    boolean door = z == hz1 && Math.abs(x - cx) <= 1 && y <= ground + 3;
                    c.set(x, y, z, wall && !door ? Blocks.f_50745_.m_49966_() : Blocks.f_50016_.m_49966_());
                }
                // Roof at ground + 5, over the four-block-high walls and their interior.
                c.set(x, ground + 5, z, Blocks.f_50403_.m_49966_());
            }
        }
        c.set(hx0 + 1, ground + 1, hz0 + 1, Blocks.f_50091_.m_49966_());
        c.set(hx0 + 2, ground + 1, hz0 + 1, Blocks.f_50094_.m_49966_());
        // The lantern property is set to true for this one lantern, placed at the top of the inner
        // space.
        c.set(hx1 - 1, ground + 4, hz0 + 3, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        c.chest(hx1 - 1, ground + 1, hz0 + 1, Direction.SOUTH, loot(ShoreLoot.Kind.CASTLE), rand(cx, cz, 32));
        // The two keep chests sit side by side in the back row, facing SOUTH, with separate loot
        // kinds and salts.
        c.chest(hx1 - 2, ground + 1, hz0 + 1, Direction.SOUTH, loot(ShoreLoot.Kind.CASTLE_FOOD), rand(cx, cz, 33));
    }

    // --- the dark spire -------------------------------------------------

    private void spire(Clip c) {
        // The shell is 11 by 11 (half 5), while pr = 9 is the deck radius, which sets the overlap
        // box.
        int cx = 0, cz = -200, half = 5, pr = 9;
        if (!c.overlaps(cx - pr, cz - pr, cx + pr, cz + pr)) return;
        int ground = 86, top = 118;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                int x = cx + dx, z = cz + dz;
                boolean wall = Math.max(Math.abs(dx), Math.abs(dz)) == half;
                // The inside is cleared from 87 to 117, so the shell stands hollow above the city
                // ground.
                for (int y = ground + 1; y < top; y++) {
                    if (!wall) {
                        c.set(x, y, z, Blocks.f_50016_.m_49966_());
                    } else {
                        boolean door = dz == half && Math.abs(dx) <= 1 && y <= ground + 3;
                        // Window holes appear only above ground + 6, where a per-block hash mod 17
                        // is 0; the door is three wide and three tall on the dz = half face.
                        boolean window = y > ground + 6 && Math.floorMod(hash(seed, x * 31 + y, z, 41), 17L) == 0L;
                        c.set(x, y, z, door || window ? Blocks.f_50016_.m_49966_() : spireBrick(rand(x * 7 + y, z, 42)));
                    }
                }
            }
        }
        // Corner columns at (±6, ±6) stand one block outside the shell corners and run the full
        // height.
        for (int[] o : new int[][]{{-6, -6}, {6, -6}, {-6, 6}, {6, 6}}) {
            for (int y = ground + 1; y < top; y++) c.set(cx + o[0], y, cz + o[1], Blocks.f_50735_.m_49966_());
        }
        // crown deck
        for (int dx = -pr; dx <= pr; dx++) {
            for (int dz = -pr; dz <= pr; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 <= pr * pr) {
                    int x = cx + dx, z = cz + dz;
                    // The hole sits over the ladder at dz = -4, which is placed after the deck and
                    // fills the hole at y = top.
                    boolean ladderHole = dx == 0 && dz == -half + 1;
                    c.set(x, top, z, ladderHole ? Blocks.f_50016_.m_49966_()
                            : (dx + dz) % 3 == 0 ? Blocks.f_152559_.m_49966_() : Blocks.f_50734_.m_49966_());
                    boolean rim = d2 > (pr - 1) * (pr - 1);
                    // The rim railing is left off over |dx| ≤ 3 at the negative-z edge, leaving a
                    // gap that leads to the gateway at dz = -8.
                    boolean front = Math.abs(dx) <= 3 && dz <= -pr + 3;
                    if (rim && !front) c.set(x, top + 1, z, Blocks.f_50740_.m_49966_());
                }
            }
        }
        // Each of the three points gets a block at top + 2, and the next line sets the block under
        // it at top + 1.
        for (int[] o : new int[][]{{-6, 0}, {6, 0}, {0, 6}}) c.set(cx + o[0], top + 2, cz + o[1], Blocks.f_50682_.m_49966_());
        for (int[] o : new int[][]{{-6, 0}, {6, 0}, {0, 6}}) c.set(cx + o[0], top + 1, cz + o[1], Blocks.f_50740_.m_49966_());
        // ladder up the inner wall
        for (int y = ground + 1; y <= top; y++)
            c.set(cx, y, cz - half + 1, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH));
        // the gateway
        int gz = -208;
        for (int dx = -2; dx <= 2; dx++) {
            for (int y = top + 1; y <= top + 6; y++) {
                // A 5 by 6 frame whose inner 3 by 4 holds the GATEWAY block.
                boolean frame = Math.abs(dx) == 2 || y == top + 1 || y == top + 6;
                c.set(cx + dx, y, gz, frame ? Blocks.f_50723_.m_49966_() : DreamRegistry.GATEWAY.get().m_49966_());
            }
            // A row just on the positive-z side of the gateway's bottom edge, at top + 1.
            c.set(cx + dx, top + 1, gz + 1, Blocks.f_50080_.m_49966_());
        }
    }

    // --- the city -----------------------------------------------------------

    private void cityRuins(Clip c) {
        int cx = 0, cz = -150, r = 72;
        if (!c.overlaps(cx - r, cz - r, cx + r, cz + r)) return;
        // Plots sit on a 14-block grid around (0, -150), with i and j from -5 to 5.
        int pitch = 14;
        for (int i = -5; i <= 5; i++) {
            for (int j = -5; j <= 5; j++) {
                if (i == 0 || j == 0) continue; // the two main roads stay clear
                int px = cx + i * pitch, pz = cz + j * pitch;
                // Each plot has a 13 by 13 footprint; plots the clip cannot touch are skipped
                // before any random draw.
                if (!c.overlaps(px - 6, pz - 6, px + 6, pz + 6)) continue;
                // Keeps the plot plus an 8-block margin inside r - 2 = 70; for example a plot 63
                // out gives 71 and is skipped.
                if (ShoreLayout.cityDistance(px, pz) + 8.0 > r - 2) continue;
                // Plots inside the 43 by 43 square around the castle centre are skipped.
                if (Math.abs(px - cx) <= 21 && Math.abs(pz - cz) <= 21) continue; // keep clear of the castle
                if (ShoreLayout.nearSpire(px, pz)) continue;
                if (Math.hypot(px - 0, pz - -200) < 18.0) continue; // keep clear of the spire
                RandomSource pr = rand(px, pz, 51);
                // Draws 0–34 make a house, 35–54 a stump, 55–69 rubble, 70–79 a statue, and 80–99
                // leave the plot empty.
                int kind = pr.m_188503_(100);
                if (kind < 35) ruinedHouse(c, px, pz, pr);
                else if (kind < 55) towerStump(c, px, pz, pr);
                else if (kind < 70) rubble(c, px, pz, pr);
                else if (kind < 80) statue(c, px, pz, pr);
            }
        }
    }

    private void ruinedHouse(Clip c, int px, int pz, RandomSource r) {
        // Width and depth are 6 to 9 each; for example w = 7 gives x0 = px - 3 and x1 = px + 3.
        int w = 6 + r.m_188503_(4), d = 6 + r.m_188503_(4);
        int x0 = px - w / 2, z0 = pz - d / 2, x1 = x0 + w - 1, z1 = z0 + d - 1;
        // 0 and 1 choose the z0 and z1 walls, 2 the x0 wall, and 3 the x1 wall; the doorway is the
        // single block in line with the plot centre.
        int door = r.m_188503_(4); // which wall keeps the doorway
        int ground = 86;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                if (!wall) {
                    // The interior draws happen inside the same loop as the wall draws, so
                    // changing the loop order changes the whole house.
                    c.set(x, ground, z, r.m_188501_() < 0.7F ? Blocks.f_50741_.m_49966_() : Blocks.f_50546_.m_49966_());
                } else {
                    boolean isDoor = switch (door) {
                        case 0 -> z == z0 && Math.abs(x - px) <= 0;
                        case 1 -> z == z1 && Math.abs(x - px) <= 0;
                        case 2 -> x == x0 && Math.abs(z - pz) <= 0;
                        default -> x == x1 && Math.abs(z - pz) <= 0;
                    };
                    // broken walls: varying heights with holes punched in
                    int height = isDoor ? 0 : Math.max(0, 1 + r.m_188503_(6) - (r.m_188501_() < 0.25F ? 3 : 0));
                    for (int y = 1; y <= height; y++) {
                        c.set(x, ground + y, z, wallBrick(r));
                    }
                }
            }
        }
        // A 35% chance of a chest in the interior corner just inside x0, z0.
        if (r.m_188501_() < 0.35F) {
            c.chest(x0 + 1, ground + 1, z0 + 1, Direction.SOUTH, loot(ShoreLoot.Kind.RUIN), r);
        }
    }

    private void towerStump(Clip c, int px, int pz, RandomSource r) {
        int ground = 86;
        // Base height 6 to 14; each of the 16 ring columns drops 0 to 3 from it, giving a jagged
        // top.
        int height = 6 + r.m_188503_(9);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) continue;
                int h = height - r.m_188503_(4);
                boolean door = dz == 2 && dx == 0;
                // The door column on the dz = 2 side starts at y = 3, leaving a two-high opening.
                for (int y = door ? 3 : 1; y <= h; y++) c.set(px + dx, ground + y, pz + dz, wallBrick(r));
            }
        }
        if (r.m_188501_() < 0.2F)
            c.chest(px, ground + 1, pz - 1, Direction.SOUTH, loot(ShoreLoot.Kind.RUIN), r);
    }

    private void rubble(Clip c, int px, int pz, RandomSource r) {
        int ground = 86;
        // Fourteen piles at random spots in the 9 by 9 square around the plot, each 1 to 3 high;
        // piles may land on the same column.
        for (int k = 0; k < 14; k++) {
            int x = px - 4 + r.m_188503_(9), z = pz - 4 + r.m_188503_(9);
            int h = 1 + r.m_188503_(3);
            for (int y = 1; y <= h; y++) {
                float f = r.m_188501_();
                c.set(x, ground + y, z, f < 0.4F ? Blocks.f_50652_.m_49966_()
                        : f < 0.7F ? Blocks.f_50224_.m_49966_()
                        : f < 0.9F ? Blocks.f_50079_.m_49966_() : Blocks.f_49994_.m_49966_());
            }
        }
    }

    private void statue(Clip c, int px, int pz, RandomSource r) {
        int ground = 86;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) c.set(px + dx, ground, pz + dz, Blocks.f_50387_.m_49966_());
        // A column 2 to 4 high on a 5 by 5 plinth, with the cap at h + 1.
        int h = 2 + r.m_188503_(3);
        for (int y = 1; y <= h; y++) c.set(px, ground + y, pz, Blocks.f_50222_.m_49966_());
        c.set(px, ground + h + 1, pz, Blocks.f_50225_.m_49966_()); // cap atop the column
        // A second cap block lies loose on the plinth beside the column.
        c.set(px + 2, ground + 1, pz + 1, Blocks.f_50225_.m_49966_());
    }

    private void roads(Clip c) {
        int cx = 0, cz = -150, r = 72, ground = 86;
        if (!c.overlaps(cx - r, cz - r, cx + r, cz + r)) return;
        // k takes 18, 28 … 68, staying under r - 2 = 70, with posts four blocks to each side of
        // the two main roads.
        for (int k = 18; k < r - 2; k += 10) {
            for (int side : new int[]{-4, 4}) {
                lamp(c, cx + side, ground, cz + k);
                lamp(c, cx + k, ground, cz + side);
                lamp(c, cx - k, ground, cz + side);
                // The negative-z road stops at k = 38, since cz - k must stay above -191, short of
                // the spire.
                if (cz - k > -191) lamp(c, cx + side, ground, cz - k);
            }
        }
    }

    /**
     * A two-block lamp post sitting on the ground level passed in.
     */
    private static void lamp(Clip c, int x, int ground, int z) {
        c.set(x, ground + 1, z, Blocks.f_50609_.m_49966_());
        c.set(x, ground + 2, z, Blocks.f_50681_.m_49966_());
    }

    // --- labyrinth caches -------------------------------------------------

    private void labyrinthCaches(Clip c) {
        // Clip bounds converted to cell indices and clamped to cells 0–55 by 0–49.
        int ci0 = Math.max(0, ShoreLayout.cellX(c.x0)), ci1 = Math.min(55, ShoreLayout.cellX(c.x1));
        int cj0 = Math.max(0, ShoreLayout.cellZ(c.z0)), cj1 = Math.min(49, ShoreLayout.cellZ(c.z1));
        int floor = 64;
        for (int ci = ci0; ci <= ci1; ci++) {
            for (int cj = cj0; cj <= cj1; cj++) {
                if (!ShoreLayout.isMazeCell(ci, cj)) continue;
                // The cache spot is two blocks into the cell corridor; it is checked against the
                // MAZE zone, since edge cells can reach into other zones.
                int x = ShoreLayout.cellCorridorX(ci) + 2, z = ShoreLayout.cellCorridorZ(cj) + 2;
                if (ShoreLayout.zoneAt(x, z) != ShoreLayout.Zone.MAZE) continue;
                if (ShoreShards.isShrineCell(ci, cj) || ShoreSites.isSinkCell(ci, cj)) continue;
                // h, from 0 to 999, picks the case: a dead end (one opening) with h < 220 gets the
                // chest set, otherwise h < 40 scatters one or two blocks and 40–69 places a coral
                // stub.
                long h = Math.floorMod(hash(seed, ci, cj, 61), 1000L);
                RandomSource r = rand(ci, cj, 62);
                if (maze.openings(ci, cj) == 1 && h < 220) {
                    // some dead ends hold a cache chest
                    c.chest(x, floor + 1, z, Direction.m_122407_(r.m_188503_(4)), loot(ShoreLoot.Kind.CACHE), r);
                    // Two extra blocks flank the chest at floor + 1, on the corridor floor of 64.
                    c.set(x + 1, floor + 1, z, Blocks.f_50453_.m_49966_());
                    c.set(x - 1, floor + 1, z + 1, Blocks.f_50310_.m_49966_());
                } else if (h < 40) {
                    c.set(x, floor + 1, z, Blocks.f_50453_.m_49966_());
                    if (r.m_188499_()) c.set(x + 1, floor + 1, z - 1, Blocks.f_50453_.m_49966_());
                } else if (h < 70) {
                    c.set(x, floor + 1, z, DreamRegistry.CRIMSON_CORAL.get().m_49966_());
                    if (r.m_188499_()) c.set(x, floor + 2, z, DreamRegistry.CRIMSON_CORAL.get().m_49966_());
                }
            }
        }
    }

    private void beachDrift(Clip c) {
        // Runs only for clips reaching z from 179 to 207; the inner test narrows this to z 179 to
        // 205.
        if (c.z1 < 179 || c.z0 >= 208) return;
        // Aligns to the multiple of 8 at or below the clip edge; for example x0 = -13 gives
        // floorMod 3, so x starts at -16.
        for (int x = c.x0 - Math.floorMod(c.x0, 8); x <= c.x1; x += 8) {
            for (int z = c.z0 - Math.floorMod(c.z0, 8); z <= c.z1; z += 8) {
                if (z < 179 || z >= 206) continue;
                // Skips grid points within 9 of (0, 196), the wreck rock footprint.
                if (Math.abs(x - 0) <= 9 && Math.abs(z - 196) <= 9) continue;
                long h = Math.floorMod(hash(seed, x, z, 71), 100L);
                int y = 65;
                // h under 10 lays a three-block log along X (even h) or Z (odd h); 10–14 places
                // one block; the rest stay bare.
                if (h < 10) {
                    BlockState log = Blocks.f_50010_.m_49966_()
                            .m_61124_(RotatedPillarBlock.f_55923_,
                                    h % 2 == 0 ? Direction.Axis.X : Direction.Axis.Z);
                    for (int k = 0; k < 3; k++) c.set(h % 2 == 0 ? x + k : x, y, h % 2 == 0 ? z : z + k, log);
                } else if (h < 15) {
                    c.set(x, y, z, Blocks.f_50453_.m_49966_());
                }
            }
        }
    }

    // --- materials --------------------------------------------------------

    private static BlockState wallBrick(RandomSource r) {
        // 50%, 25%, 17% and 8% for the four bricks; the caller's RandomSource moves forward one
        // draw per block.
        float f = r.m_188501_();
        return f < 0.5F ? Blocks.f_50222_.m_49966_()
                : f < 0.75F ? Blocks.f_50224_.m_49966_()
                : f < 0.92F ? Blocks.f_50223_.m_49966_() : Blocks.f_50652_.m_49966_();
    }

    private static BlockState spireBrick(RandomSource r) {
        float f = r.m_188501_();
        // 45%, 25%, 20% and 10%; spire callers pass a fresh RandomSource per block, so one block's
        // result does not depend on the blocks before it.
        return f < 0.45F ? Blocks.f_152589_.m_49966_()
                : f < 0.7F ? Blocks.f_152594_.m_49966_()
                : f < 0.9F ? Blocks.f_50735_.m_49966_() : Blocks.f_50736_.m_49966_();
    }

    /**
     * The chest filler for the given kind, which Clip.chest runs with the RandomSource passed
     * beside it.
     */
    private static BiConsumer<ChestBlockEntity, RandomSource> loot(ShoreLoot.Kind kind) {
        return ShoreLoot.loot(kind);
    }
}
