/*
 * Generates the steppe region in two passes run by RegionBuilder. column is called for each (x, z)
 * and lays rock, a sub-crust, one surface block and sparse plants, using SteppeLayout's ground
 * height, edge distance, river centre and zone. decorate then places the structures through a
 * Clip. Every random choice comes from rand or hash, seeded by position and a per-feature salt, so
 * rebuilding an area gives the same blocks whatever the build order. SteppeLayout's ground,
 * edgeDistance and riverCentre take offsets from (CX, CZ), while zoneAt and Clip take world
 * coordinates.
 */
package com.talnolix.dream.steppe;

import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Builds the Pale Steppe: terrain columns first, then the structures,
 * clipped to the area being built.
 * <p>
 * Random choices are keyed by position (see {@link #rand}) rather than
 * drawn from one long stream, so the same area always builds the same way.
 */
public final class SteppeBuilder extends RegionBuilder {

    /**
     * Package-private, so only classes in this package create builders; the region, level and
     * world go to RegionBuilder, which also supplies seed, set, rand and hash.
     */
    SteppeBuilder(PaleSteppeRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    /**
     * World coordinates of the Hold centre. Each call below subtracts these before using
     * SteppeLayout's local-coordinate functions.
     */
    private static final int CX = 4096;
    private static final int CZ = 0;

    @Override
    protected void column(int x, int z) {
        // lx and lz are layout-local, but zoneAt is given the world x and z.
        int lx = x - CX, lz = z - CZ;
        int g = SteppeLayout.ground(lx, lz);
        SteppeLayout.Zone zone = SteppeLayout.zoneAt(x, z);
        int edge = SteppeLayout.edgeDistance(lx, lz);
        // low ground right at the rim is left empty
        if (edge < 2 && g < 50)
            return;

        // rock base, shallower toward the rim
        int bottom = Math.max(44, g - 14 - (int) Math.round(
                8 * fractal(seed, lx, lz, 40, 2, 3)));
        // Near the rim the base is raised so the rock thins. For example, with g = 80 and edge = 2
        // the floor becomes at least 80 - 4 - 6 = 70, leaving rock only at 70..76.
        if (edge < 24)
            bottom = Math.max(bottom, g - 4 - edge * 3);
        // Matters when the 44 floor sits above low ground. With g = 45, bottom is first 44 and
        // then clamped to 43, so the rock loop is empty and only the sub-crust at 43..44 remains.
        bottom = Math.min(bottom, g - 2);

        // One salt-1 stream serves the whole column, drawn in a fixed order: one draw per rock
        // layer, then the surface, then the plant. A change in the number of rock layers therefore
        // shifts which value the surface and plant choices receive.
        RandomSource r = rand(x, z, 1);
        for (int y = bottom; y <= g - 4; y++) {
            // Each rock layer takes its own draw, split at 0.7 and 0.85 between three stones.
            float f = r.m_188501_();
            set(x, y, z, f < 0.7f ? Blocks.f_50069_.m_49966_()
                : f < 0.85f ? Blocks.f_50334_.m_49966_()
                : Blocks.f_152496_.m_49966_());
        }
        // Road surface covers the whole ROAD zone, but within PASS only the five columns with |lx|
        // <= 2.
        boolean road = zone == SteppeLayout.Zone.ROAD || (zone == SteppeLayout.Zone.PASS && Math.abs(lx) <= 2);

        // sub-crust: river beds, the rim and the interior each get their own
        boolean river = Math.abs(lx - SteppeLayout.riverCentre(lz)) <= 9;
        // River columns lie within 9 blocks of riverCentre(lz) along x, a 19-wide band. Rim
        // sub-crust applies for edge < 8, a wider band than the rim surface (edge < 6).
        BlockState sub = river ? Blocks.f_49994_.m_49966_()
            : edge < 8 ? Blocks.f_50069_.m_49966_()
            : Blocks.f_50493_.m_49966_();
        // Starts no lower than g - 3, so there are at most three sub-crust layers, and fewer when
        // bottom was clamped higher.
        for (int y = Math.max(bottom, g - 3); y < g; y++) {
            set(x, y, z, sub);
        }
        BlockState top;
        float tv = r.m_188501_();
        // River takes priority: a road column inside the river band gets the river surface mix
        // below, not the road mix.
        if (road && !river) {
            top = tv < 0.6f ? Blocks.f_152481_.m_49966_()
                : tv < 0.85f ? Blocks.f_50546_.m_49966_()
                : Blocks.f_49994_.m_49966_();
        } else if (river) {
            top = tv < 0.5f ? Blocks.f_49994_.m_49966_()
                : tv < 0.8f ? Blocks.f_49992_.m_49966_()
                : tv < 0.92f ? Blocks.f_50129_.m_49966_()
                : Blocks.f_50546_.m_49966_();
        } else if (edge < 6) {
            // Rim columns that are neither road nor river get an even split of two blocks.
            top = tv < 0.5f ? Blocks.f_50069_.m_49966_() : Blocks.f_50546_.m_49966_();
        } else {
            top = tv < 0.88f ? Blocks.f_50440_.m_49966_()
                : tv < 0.96f ? Blocks.f_50546_.m_49966_()
                : Blocks.f_49994_.m_49966_();
        }
        set(x, g, z, top);

        // sparse plants on the open ground
        if (top.m_60713_(Blocks.f_50440_) && zone != SteppeLayout.Zone.HOLD) {
            // Plants grow only where the surface is the f_50440_ block, and never in the HOLD
            // zone. The cut-offs 0.30, 0.34, 0.345, 0.35 and 0.352 pick the plant; above 0.352 the
            // column stays bare.
            float v = r.m_188501_();
            if (v < 0.30f) {
                set(x, g + 1, z, Blocks.f_50034_.m_49966_());
            } else if (v < 0.34f) {
                // Takes both g + 1 and g + 2.
                tallGrass(x, g + 1, z);
            } else if (v < 0.345f) {
                set(x, g + 1, z, Blocks.f_50120_.m_49966_());
            } else if (v < 0.35f) {
                set(x, g + 1, z, Blocks.f_50115_.m_49966_());
            } else if (v < 0.352f) {
                set(x, g + 1, z, Blocks.f_50118_.m_49966_());
            }
        } else if (river && r.m_188501_() < 0.02f) {
            set(x, g + 1, z, Blocks.f_50036_.m_49966_());
        }
    }

    /**
     * Writes the matching LOWER and UPPER halves of the double plant at y and y + 1, so the pair
     * is always placed together.
     */
    private void tallGrass(int x, int y, int z) {
        set(x, y, z, Blocks.f_50359_.m_49966_()
            .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER));
        set(x, y + 1, z, Blocks.f_50359_.m_49966_()
            .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER));
    }

    /**
     * Order matters wherever features overlap, because later writes replace earlier ones. The Hold
     * runs last, so its walls and cleared yard win over any post, stone or tree inside its square.
     */
    @Override
    protected void decorate(Clip clip) {
        standingStones(clip);
        deadTrees(clip);
        roads(clip);
        causeway(clip);
        cairnPass(clip);
        // Waygates come from the region; the barrows are a fixed list in SteppeLayout.
        for (Waygate g : region.waygates()) waygate(clip, g);
        for (SteppeLayout.Barrow b : SteppeLayout.BARROWS) barrow(clip, b);
        greatBarrow(clip);
        hold(clip);
    }

    /**
     * The Hold: a walled square with corner turrets, a central mound,
     * a house, a well and two tents.
     */
    private void hold(Clip clip) {
        final int h = 20;                  // walled square half-size
        final int y0 = 84;                 // street floor
        // The box is the 41x41 square (dx from -20 to 20) plus one block. That extra block covers
        // the turrets, which reach h + 1.
        if (!clip.overlaps(CX - h - 1, CZ - h - 1, CX + h + 1, CZ + h + 1)) return;

        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                int x = CX + dx, z = CZ + dz;
                if (!clip.contains(x, z)) continue;
                // ring is the Chebyshev distance from the centre. Rings 19 and 20 form a wall two
                // blocks thick; everything inside them is yard.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                RandomSource r = rand(x, z, 41);
                if (ring >= h - 1) {
                    // the wall, open at the four gates
                    boolean gate = Math.min(Math.abs(dx), Math.abs(dz)) <= 2;
                    // In gate columns (the five middle columns of each side) y0 + 1..y0 + 6 are
                    // cleared, leaving y0 + 7 and y0 + 8 as a lintel over the opening.
                    for (int y = y0 + 1; y <= y0 + 8; y++) {
                        clip.set(x, y, z, gate && y <= y0 + 6
                            ? Blocks.f_50016_.m_49966_()
                            : wallStone(r));
                    }
                    clip.set(x, y0, z, Blocks.f_50222_.m_49966_());
                    // Crenels stand only on the outer ring, on alternate columns where dx + dz is
                    // even, and never over a gate.
                    if (ring == h && (dx + dz) % 2 == 0 && !gate)
                        clip.set(x, y0 + 8 + 1, z, Blocks.f_50609_.m_49966_());
                    // On the inner ring of each gate, the lintel's lower block is replaced.
                    if (gate && ring == h - 1)
                        clip.set(x, y0 + 7, z, Blocks.f_50225_.m_49966_());
                } else {
                    // the yard floor, cleared above
                    clip.set(x, y0, z,
                        (Math.abs(dx) + Math.abs(dz)) % 5 == 0
                            ? Blocks.f_50387_.m_49966_()
                            : r.m_188501_() < 0.15f ? Blocks.f_50224_.m_49966_()
                                                    : Blocks.f_50222_.m_49966_());
                    // Only three blocks above the yard floor are cleared, so anything the terrain
                    // placed above y0 + 3 inside the yard stays.
                    for (int y = y0 + 1; y <= y0 + 3; y++) {
                        clip.set(x, y, z, Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }
        // corner turrets
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1}) {
            // Turret centres sit on the inner wall ring (offset h - 1), so each 5x5 turret
            // straddles both wall rings and sticks out one block past the outer one.
            int tx = CX + sx * (h - 1), tz = CZ + sz * (h - 1);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                boolean wall = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
                // The 5x5 outer ring is solid to y0 + 12 and the 3x3 inside is hollow.
                for (int y = y0 + 1; y <= y0 + 12; y++) {
                    clip.set(tx + dx, y, tz + dz, wall
                        ? wallStone(rand(tx + dx, tz + dz * 31 + y, 42))
                        : Blocks.f_50016_.m_49966_());
                }
                // Overwrites the y0 + 12 layer across the whole 5x5 as a roof, including the
                // hollow part.
                clip.set(tx + dx, y0 + 12, tz + dz, Blocks.f_50222_.m_49966_());
                if (wall && (dx + dz) % 2 == 0)
                    clip.set(tx + dx, y0 + 13, tz + dz, Blocks.f_50609_.m_49966_());
            }
            // A single block sits on the roof above each turret centre.
            clip.set(tx, y0 + 13, tz, Blocks.f_50683_.m_49966_());
        }

        // the central mound
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // A 3x3 base at y0 + 1 and a 3x3 cap at y0 + 6, joined by the single centre column
            // filled at 196.
            clip.set(CX + dx, y0 + 1, CZ + dz, Blocks.f_50735_.m_49966_());
            clip.set(CX + dx, y0 + 6, CZ + dz, Blocks.f_50708_.m_49966_());
        }
        for (int y = y0 + 2; y <= y0 + 5; y++) {
            clip.set(CX, y, CZ, Blocks.f_50737_.m_49966_());
        }
        clip.set(CX, y0 + 7, CZ, Blocks.f_50684_.m_49966_());
        // Four lanterns hang at y0 + 5 beside the centre column, just under the cap, with
        // LanternBlock.f_153459_ set true.
        for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            clip.set(CX + d[0], y0 + 5, CZ + d[1],
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        // Four corner posts stand at (±3, ±3) from the centre, each with a lantern on top.
        for (int[] d : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) {
            clip.set(CX + d[0], y0 + 1, CZ + d[1], Blocks.f_50609_.m_49966_());
            clip.set(CX + d[0], y0 + 2, CZ + d[1], Blocks.f_50681_.m_49966_());
        }

        // waking stone just east of the mound
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // A 3x3 pad at y0 + 1, seven blocks east of the centre. Its middle block is replaced
            // at 212 and the mod's waking stone goes on top of it.
            clip.set(CX + 7 + dx, y0 + 1, CZ + dz, Blocks.f_152557_.m_49966_());
        }
        clip.set(CX + 7, y0 + 1, 0, Blocks.f_152555_.m_49966_());
        clip.set(CX + 7, y0 + 2, 0, DreamRegistry.WAKING_STONE.get().m_49966_());

        // an unlit campfire between two benches
        clip.set(CX, y0 + 1, CZ + 9, Blocks.f_50683_.m_49966_()
            .m_61124_(CampfireBlock.f_51228_, false));
        // Benches are pillars laid along the Z axis, matching their run from dz = 8 to dz = 10 on
        // either side of the fire.
        BlockState bench = Blocks.f_50005_.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
        for (int dz = 8; dz <= 10; dz++) {
            clip.set(CX - 2, y0 + 1, CZ + dz, bench);
            clip.set(CX + 2, y0 + 1, CZ + dz, bench);
        }

        // the house, its door in the east wall
        final int hx0 = CX - 17, hx1 = CX - 9, hz0 = CZ - 8, hz1 = CZ + 8;
        // The footprint is 9 by 17 (x from CX - 17 to CX - 9, z from -8 to 8), inside the yard.
        // The door is a 3-wide, 3-tall gap in the east wall at |z - CZ| <= 1.
        for (int x = hx0; x <= hx1; x++) {
            for (int z = hz0; z <= hz1; z++) {
                boolean wall = x == hx0 || x == hx1 || z == hz0 || z == hz1;
                boolean corner = (x == hx0 || x == hx1) && (z == hz0 || z == hz1);
                for (int y = y0 + 1; y <= y0 + 4; y++) {
                    boolean door = x == hx1 && Math.abs(z - CZ) <= 1 && y <= y0 + 3;
                    BlockState state = wall && !door
                        ? (corner ? Blocks.f_50009_.m_49966_()
                                  : Blocks.f_50745_.m_49966_())
                        : Blocks.f_50016_.m_49966_();
                    clip.set(x, y, z, state);
                }
                // The roof layer covers the whole footprint, walls included.
                clip.set(x, y0 + 5, z, Blocks.f_50403_.m_49966_());
                // Only interior columns get the house floor; the wall columns keep the yard floor
                // laid earlier.
                if (!wall) clip.set(x, y0, z, Blocks.f_50741_.m_49966_());
            }
        }
        // Four furnishings stand in a row along the inside of the north wall.
        clip.set(hx0 + 1, y0 + 1, hz0 + 1, Blocks.f_50091_.m_49966_());
        clip.set(hx0 + 2, y0 + 1, hz0 + 1, Blocks.f_50094_.m_49966_());
        clip.set(hx0 + 3, y0 + 1, hz0 + 1, Blocks.f_50625_.m_49966_());
        clip.set(hx0 + 4, y0 + 1, hz0 + 1, Blocks.f_50322_.m_49966_());
        // The barrel and both chests are seeded from the Hold centre with the distinct salts 45,
        // 43 and 44, so each container draws from its own stream.
        clip.barrel(hx0 + 1, y0 + 1, hz1 - 1, SteppeLoot.table(SteppeLoot.Kind.HOLD_FOOD),
            rand(CX, CZ, 45));
        clip.chest(hx0 + 1, y0 + 1, hz1 - 3, Direction.EAST,
            SteppeLoot.loot(SteppeLoot.Kind.HOLD), rand(CX, CZ, 43));
        clip.chest(hx0 + 1, y0 + 1, hz1 - 4, Direction.EAST,
            SteppeLoot.loot(SteppeLoot.Kind.HOLD_FOOD), rand(CX, CZ, 44));
        // z takes the values -5, 0 and 5, giving three lanterns at y0 + 4 along the line x = hx0 +
        // 4.
        for (int z = hz0 + 3; z <= hz1 - 3; z += 5) {
            clip.set(hx0 + 4, y0 + 4, z,
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }

        // the well
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // A 3x3 at floor level: an eight-block rim around a different centre block. The rim is
            // raised one higher at 263.
            clip.set(CX + 11 + dx, y0, CZ - 11 + dz,
                (dx != 0 || dz != 0) ? Blocks.f_50652_.m_49966_()
                                     : Blocks.f_49990_.m_49966_());
            if (dx != 0 || dz != 0)
                clip.set(CX + 11 + dx, y0 + 1, CZ - 11 + dz, Blocks.f_50274_.m_49966_());
        }
        // Places a block under the well's centre at y0 - 1.
        clip.set(CX + 11, y0 - 1, CZ - 11, Blocks.f_50069_.m_49966_());

        // two tents
        tent(clip, CX + 10, y0 + 1, CZ + 12);
        tent(clip, CX + 14, y0 + 1, CZ + 6);
    }

    /** A small tent: two side walls, a roof ridge, one end open. */
    private void tent(Clip clip, int x, int y, int z) {
        // Side walls at x - 1 and x + 1 and a ridge one block higher over x, each five blocks long
        // along z.
        for (int dz = -2; dz <= 2; dz++) {
            clip.set(x - 1, y, z + dz, Blocks.f_50102_.m_49966_());
            clip.set(x + 1, y, z + dz, Blocks.f_50102_.m_49966_());
            clip.set(x, y + 1, z + dz, Blocks.f_50041_.m_49966_());
        }
        // The south end (z + 2) is cleared at ground level and the north end (z - 2) is closed
        // with a log.
        clip.set(x, y, z + 2, Blocks.f_50016_.m_49966_());
        clip.set(x, y, z - 2, Blocks.f_50005_.m_49966_());
    }

    /**
     * Lantern posts along the roads: north of the Hold at x={@code CX+4,-4},
     * east of it at z={@code CZ+4,-4}. None in the cairn pass or over the
     * causeway span.
     */
    private void roads(Clip clip) {
        // k runs 40, 64, ... 208, giving eight steps.
        for (int k = 40; k < 228; k += 24) {
            int lzN = -k;
            // The skipped range is the cairn pass box used by cairnPass. Of the northern steps, k
            // = 136 and 160 fall inside it and get no posts, which leaves six pairs.
            if (lzN < -175 || lzN > -120) {
                post(clip, CX + 4, CZ + lzN);
                post(clip, CX - 4, CZ + lzN);
            }
            // Keeps eastern posts off the causeway span, which runs from riverCentre(0) - 13 to
            // riverCentre(0) + 13.
            if (Math.abs(k - SteppeLayout.riverCentre(0)) > 13) {
                post(clip, CX + k, CZ + 4);
                post(clip, CX + k, CZ - 4);
            }
        }
    }

    /** One road post: a two-block pole with a lantern on top. */
    private void post(Clip clip, int x, int z) {
        // The whole post is skipped if its column is outside the clip, so a post is placed either
        // whole or not at all.
        if (!clip.contains(x, z)) return;
        // Height comes from the layout rather than the world, so the pole starts just above the
        // surface block that column puts at g.
        int g = SteppeLayout.ground(x - CX, z - CZ);
        clip.set(x, g + 1, z, Blocks.f_50274_.m_49966_());
        clip.set(x, g + 2, z, Blocks.f_50274_.m_49966_());
        clip.set(x, g + 3, z, Blocks.f_50681_.m_49966_());
    }

    /** Cairns standing along both sides of the pass. */
    private void cairnPass(Clip clip) {
        // The box covers the pass from lz = -175 to -120 and 26 blocks either side, which holds
        // every cairn offset (at most 14).
        if (!clip.overlaps(CX - 26, CZ - 175, CX + 26, CZ - 120))
            return;
        // Rows at lz = -171, -162, -153, -144, -135 and -126 give six rows, with one cairn on each
        // side per row.
        for (int lz = -171; lz <= -124; lz += 9) {
            for (int side : new int[]{-1, 1}) {
                // The offset from the pass axis is 9 plus floorMod(hash, 6), so 9 to 14 blocks.
                // Because side is part of the hash, the two sides vary independently.
                int lx = side * (9 + Math.floorMod(hash(lz, side, 51), 6));
                int x = CX + lx, z = CZ + lz;
                if (!clip.contains(x, z)) continue;
                int g = SteppeLayout.ground(lx, lz);
                RandomSource r = rand(x, z, 52);
                // A shared stream (salt 52) picks the height and then one stone per layer.
                int hgt = 2 + r.m_188503_(3);
                for (int y = 1; y <= hgt; y++) {
                    clip.set(x, g + y, z, r.m_188499_()
                        ? Blocks.f_50652_.m_49966_()
                        : Blocks.f_50079_.m_49966_());
                }
                // The cap goes one block above the top layer, and a single stone is set beside the
                // base at x + 1.
                clip.set(x, g + hgt + 1, z, Blocks.f_50409_.m_49966_());
                clip.set(x + 1, g + 1, z, Blocks.f_50652_.m_49966_());
            }
        }
    }

    /**
     * The causeway across the river east of the Hold: a railed deck on
     * pilings at road height, with two gap rows where only the middle
     * line is decked.
     */
    private void causeway(Clip clip) {
        final int half = 2;
        final int centre = SteppeLayout.riverCentre(0);
        final int span = 13;
        // The box spans the causeway plus the rail rows at lz = ±3.
        if (!clip.overlaps(CX + centre - span, CZ - half - 1, CX + centre + span, CZ + half + 1))
            return;
        for (int lx = centre - span; lx <= centre + span; lx++) {
            // Deck height follows roadY along the span, so the deck meets the road surface on both
            // banks.
            int deck = SteppeLayout.roadY(lx, 0);
            // The two gap rows, at centre - 3 and centre + 4, have no rails, and only their middle
            // line (lz = 0) is decked.
            boolean gap = lx == centre - 3 || lx == centre + 4;
            for (int lz = -half - 1; lz <= half + 1; lz++) {
                int x = CX + lx, z = CZ + lz;
                if (!clip.contains(x, z)) continue;
                boolean rail = Math.abs(lz) == half + 1;
                int ground = SteppeLayout.ground(lx, lz);
                // The deck and rails are placed only where the deck is above the ground, so the
                // structure stops where the banks rise to road height.
                if (deck <= ground) continue;
                if (rail) {
                    // Rail posts are omitted wherever (lx + lz) is a multiple of 3, leaving gaps
                    // in the railing.
                    if (!gap && (lx + lz) % 3 != 0)
                        clip.set(x, deck + 1, z, Blocks.f_50609_.m_49966_());
                } else if (!gap || lz == 0) {
                    // Each deck block takes its own draw with salt 61, split at 0.25.
                    clip.set(x, deck, z, rand(x, z, 61).m_188501_() < 0.25f
                        ? Blocks.f_50224_.m_49966_()
                        : Blocks.f_50222_.m_49966_());
                    // the piling, down to the river floor
                    if (Math.floorMod(lx - centre, 6) == 0 && Math.abs(lz) == half) {
                        // Pilings stand every 6 blocks from the centre (centre - 12, -6, 0, 6, 12)
                        // under the outer deck rows |lz| = 2, filled from ground + 1 to just below
                        // the deck. Gap rows never reach this.
                        for (int y = ground + 1; y < deck; y++)
                            clip.set(x, y, z, Blocks.f_50222_.m_49966_());
                    }
                }
            }
        }
    }

    /**
     * A barrow: a walled chamber with a short passage out along its facing,
     * holding a loot chest and a few furnishings.
     */
    private void barrow(Clip clip, SteppeLayout.Barrow b) {
        int bx = b.x(), bz = b.z();
        // The chamber is 7x7 (walls at ring 3), and the passage runs from step 3 out to step 8.
        final int rBase = 3, rTop = 8;     // chamber half-size, passage end
        // The box reaches 9 blocks out, covering the passage end at step 8 and the rest of its
        // width.
        if (!clip.overlaps(bx - 7 - 2, bz - 7 - 2, bx + 7 + 2, bz + 7 + 2)) return;
        // The floor height is the rounded rolling terrain value at the barrow's local position.
        int f = (int) Math.round(SteppeLayout.rolling(b.lx(), b.lz()));
        // the chamber
        for (int dx = -rBase; dx <= rBase; dx++) for (int dz = -rBase; dz <= rBase; dz++) {
            boolean wall = Math.max(Math.abs(dx), Math.abs(dz)) == rBase;
            RandomSource r = rand(bx + dx, bz + dz, 71);
            // The same per-column stream supplies the floor draw first and then the wall-stone
            // draws.
            clip.set(bx + dx, f, bz + dz, r.m_188501_() < 0.3f
                ? Blocks.f_50223_.m_49966_() : Blocks.f_50222_.m_49966_());
            for (int y = f + 1; y <= f + 3; y++) {
                clip.set(bx + dx, y, bz + dz, wall
                    ? barrowStone(r) : Blocks.f_50016_.m_49966_());
            }
            // The roof sits at f + 4 across the whole 7x7.
            clip.set(bx + dx, f + 4, bz + dz, Blocks.f_50222_.m_49966_());
        }
        // the passage axis
        int[] d = switch (b.facing()) {
            // Facing 0..3 maps to -z, +x, +z and -x; any other value falls to -x, and the matching
            // Direction below follows the same order.
            case 0 -> new int[]{0, -1};
            case 1 -> new int[]{1, 0};
            case 2 -> new int[]{0, 1};
            default -> new int[]{-1, 0};
        };
        // Starting at k = rBase breaks through the chamber wall on the passage axis to form the
        // doorway. At k = rTop only the opening is cleared, with no side or ceiling stones.
        for (int k = rBase; k <= rTop; k++) {
            int x = bx + d[0] * k, z = bz + d[1] * k;
            for (int side = -1; side <= 1; side++) {
                // (d[1], d[0]) is the axis across the passage. For example, facing east, d = (1,
                // 0), so side moves z while x stays on the axis.
                int sx = x + d[1] * side, sz = z + d[0] * side;
                for (int y = f + 1; y <= f + 3; y++) {
                    // The opening is one wide and two tall. The centre block at f + 3 and both
                    // side columns are stone for every step except the last.
                    boolean open = side == 0 && y <= f + 2;
                    if (open) clip.set(sx, y, sz, Blocks.f_50016_.m_49966_());
                    else if (k < rTop) clip.set(sx, y, sz, Blocks.f_50223_.m_49966_());
                }
                clip.set(sx, f, sz, Blocks.f_50222_.m_49966_());
            }
        }
        // contents
        RandomSource r = rand(bx, bz, 72);
        Direction toward = switch (b.facing()) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            default -> Direction.WEST;
        };
        // The chest sits two blocks back from the centre, away from the passage, facing toward it.
        // For a barrow facing east it stands at bx - 2 and faces EAST.
        clip.chest(bx - d[0] * 2, f + 1, bz - d[1] * 2, toward, SteppeLoot.loot(SteppeLoot.Kind.BARROW), r);
        // Two furnishings stand two blocks to either side, across the passage axis.
        clip.set(bx + d[1] * 2, f + 1, bz + d[0] * 2, Blocks.f_50310_.m_49966_());
        clip.set(bx - d[1] * 2, f + 1, bz - d[0] * 2, Blocks.f_50453_.m_49966_());
        clip.set(bx, f + 3, bz, Blocks.f_50033_.m_49966_());
        // A lantern goes at f + 3 above the furnishing placed at 422, with LanternBlock.f_153459_
        // set true.
        clip.set(bx - d[1] * 2, f + 3, bz - d[0] * 2,
            Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /**
     * The great barrow: a large walled chamber with pillars, a throne and
     * two loot chests, reached by a long passage from the east.
     */
    private void greatBarrow(Clip clip) {
        // World coordinates of the great barrow's centre.
        final int kx = 3946, kz = 96;
        // Walls sit at ring 11 around a 21x21 interior, nine blocks tall, with the roof at f + 10.
        final int half = 10, top = 9;
        int f = SteppeLayout.kingFloor();
        // The box reaches 28 blocks from the centre.
        if (!clip.overlaps(kx - 26 - 2, kz - 26 - 2, kx + 26 + 2, kz + 26 + 2))
            return;
        for (int dx = -half - 1; dx <= half + 1; dx++) {
            for (int dz = -half - 1; dz <= half + 1; dz++) {
                int x = kx + dx, z = kz + dz;
                boolean wall = Math.max(Math.abs(dx), Math.abs(dz)) == half + 1;
                RandomSource r = rand(x, z, 81);
                // Floor columns where |dx| + |dz| is a multiple of 4 form a diagonal lattice; the
                // others split 0.2 / 0.8 between two blocks.
                clip.set(x, f, z, (Math.abs(dx) + Math.abs(dz)) % 4 == 0
                    ? Blocks.f_152555_.m_49966_()
                    : (r.m_188501_() < 0.2f
                        ? Blocks.f_152595_.m_49966_()
                        : Blocks.f_152559_.m_49966_()));
                for (int y = f + 1; y <= f + top; y++) {
                    clip.set(x, y, z, wall ? kingStone(r) : Blocks.f_50016_.m_49966_());
                }
                clip.set(x, f + top + 1, z, Blocks.f_152589_.m_49966_());
            }
        }
        // six pillars, each with a lantern on its inner side
        for (int sx : new int[]{-6, 6}) for (int sz : new int[]{-6, 0, 6}) {
            // Pillars stand at x offsets ±6 and z offsets -6, 0 and 6, six in all, each running
            // the full interior height.
            for (int y = f + 1; y <= f + top; y++)
                clip.set(kx + sx, y, kz + sz, Blocks.f_50138_.m_49966_());
            // The lantern goes one block toward the centre line, at dx = ±5, at height f + 4.
            clip.set(kx + sx + (sx > 0 ? -1 : 1), f + 4, kz + sz,
                Blocks.f_50682_.m_49966_());
        }
        // the throne at the north end
        int tz = kz - half + 2;
        // tz = kz - 8, three blocks in from the north wall at kz - 11. There is a five-wide
        // platform row at tz and a row of north-facing stairs at tz + 1.
        for (int dx = -2; dx <= 2; dx++) {
            clip.set(kx + dx, f + 1, tz, Blocks.f_152555_.m_49966_());
            clip.set(kx + dx, f + 1, tz + 1,
                Blocks.f_152556_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        }
        // The seat centre has bottom slabs on either side as armrests.
        clip.set(kx, f + 2, tz, Blocks.f_152593_.m_49966_());
        clip.set(kx - 1, f + 2, tz, Blocks.f_152557_.m_49966_()
            .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        clip.set(kx + 1, f + 2, tz, Blocks.f_152557_.m_49966_()
            .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        // A back post of four blocks at tz - 1, with a cap block at f + 6.
        for (int y = f + 2; y <= f + 5; y++) clip.set(kx, y, tz - 1, Blocks.f_152558_.m_49966_());
        clip.set(kx, f + 6, tz - 1, Blocks.f_50074_.m_49966_());
        // Two chests flank the throne at kx ± 4, facing south, with separate salts 82 and 83.
        clip.chest(kx - 4, f + 1, tz, Direction.SOUTH, SteppeLoot.loot(SteppeLoot.Kind.GREAT_BARROW),
            rand(kx, kz, 82));
        clip.chest(kx + 4, f + 1, tz, Direction.SOUTH, SteppeLoot.loot(SteppeLoot.Kind.GREAT_BARROW),
            rand(kx, kz, 83));
        // the passage east, lit along its length
        for (int lx = half + 1; lx <= 29; lx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = kx + lx, z = kz + dz;
                boolean side = Math.abs(dz) == 2;
                for (int y = f + 1; y <= f + 5; y++) {
                    // The passage is five wide; the open part is the middle three blocks, four
                    // tall, and the rest is stone.
                    boolean open = !side && y <= f + 4;
                    if (open) clip.set(x, y, z, Blocks.f_50016_.m_49966_());
                    else if (lx <= 26) clip.set(x, y, z, kingStone(rand(x, z * 7 + y, 84)));
                }
                clip.set(x, f, z, Blocks.f_152559_.m_49966_());
            }
            // Lanterns at lx = 12, 16, 20, 24 and 28 hang at f + 4 on the row dz = -1.
            if (lx % 4 == 0) {
                clip.set(kx + lx, f + 4, kz - 1,
                    Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
            }
        }
    }

    /** Stone mix for the Hold's walls and turrets. */
    private static BlockState wallStone(RandomSource r) {
        // One draw, split at 0.55, 0.75 and 0.9 between four blocks.
        float f = r.m_188501_();
        return f < 0.55f ? Blocks.f_50222_.m_49966_()
            : f < 0.75f ? Blocks.f_50224_.m_49966_()
            : f < 0.9f ? Blocks.f_50223_.m_49966_()
            : Blocks.f_50334_.m_49966_();
    }

    /**
     * Stone mix for barrow walls: one draw, split at 0.5 and 0.8.
     */
    private static BlockState barrowStone(RandomSource r) {
        float f = r.m_188501_();
        return f < 0.5f ? Blocks.f_50223_.m_49966_()
            : f < 0.8f ? Blocks.f_50079_.m_49966_()
            : Blocks.f_50224_.m_49966_();
    }

    /** Stone mix for the great barrow. */
    private static BlockState kingStone(RandomSource r) {
        // One draw, split at 0.5 and 0.8 between three blocks.
        float f = r.m_188501_();
        return f < 0.5f ? Blocks.f_152589_.m_49966_()
            : f < 0.8f ? Blocks.f_152594_.m_49966_()
            : Blocks.f_152555_.m_49966_();
    }

    /**
     * Standing stones on the open steppe: a hash of each 22-block cell
     * decides whether it holds one and where.
     */
    private void standingStones(Clip clip) {
        // The cell loops reach one extra cell on each side of the clip. The overlaps test at 538
        // then drops any stone whose 3x3 box misses the clip.
        final int pitch = 22;
        for (int i = Math.floorDiv(clip.x0 - CX, pitch) - 1;
                i <= Math.floorDiv(clip.x1 - CX, pitch) + 1; i++) {
            for (int j = Math.floorDiv(clip.z0 - CZ, pitch) - 1;
                    j <= Math.floorDiv(clip.z1 - CZ, pitch) + 1; j++) {
                long h = hash(i, j, 91);
                // A cell holds a stone only when floorMod(h, 100) < 22.
                if (Math.floorMod(h, 100) >= 22) continue;
                // Separate hash bits set the x and z offsets, each 0 to 14 within the 22-block
                // cell.
                int lx = i * pitch + Math.floorMod(h >>> 8, 15);
                int lz = j * pitch + Math.floorMod(h >>> 16, 15);
                int x = CX + lx, z = CZ + lz;
                if (!clip.overlaps(x - 1, z - 1, x + 1, z + 1)) continue;
                // Stones stand only in the STEPPE zone.
                if (SteppeLayout.zoneAt(x, z) != SteppeLayout.Zone.STEPPE) continue;
                RandomSource r = rand(x, z, 92);
                int g = SteppeLayout.ground(lx, lz);
                // Height, width, stone type and cap each take the next draw from the salt-92
                // stream, in this order.
                int hgt = 3 + r.m_188503_(4);
                boolean wide = r.m_188499_();
                BlockState stone = switch (r.m_188503_(4)) {
                    case 0 -> Blocks.f_50334_.m_49966_();
                    case 1 -> Blocks.f_50079_.m_49966_();
                    case 2 -> Blocks.f_152496_.m_49966_();
                    default -> Blocks.f_50069_.m_49966_();
                };
                // The pillar starts at g, replacing the surface block. The wide half at x + 1
                // stops one block below the top.
                for (int y = g; y <= g + hgt; y++) {
                    clip.set(x, y, z, stone);
                    if (wide && y < g + hgt) clip.set(x + 1, y, z, stone);
                }
                if (r.m_188501_() < 0.4f)
                    clip.set(x, g + hgt + 1, z, Blocks.f_50404_.m_49966_());
            }
        }
    }

    /**
     * Dead trees on the open steppe: a hash of each 40-block cell decides
     * whether it holds one and where.
     */
    private void deadTrees(Clip clip) {
        // No extra cells are scanned here; the contains check at 575 drops any tree whose trunk
        // column lies outside the clip.
        final int pitch = 40;
        for (int i = Math.floorDiv(clip.x0 - CX, pitch);
                i <= Math.floorDiv(clip.x1 - CX, pitch); i++) {
            for (int j = Math.floorDiv(clip.z0 - CZ, pitch);
                    j <= Math.floorDiv(clip.z1 - CZ, pitch); j++) {
                long h = hash(i, j, 95);
                // A cell holds a tree only when floorMod(h, 100) < 14.
                if (Math.floorMod(h, 100) >= 14) continue;
                // Offsets are 5 to 34 within the 40-block cell, so boughs reaching 2 blocks out
                // stay inside the cell.
                int lx = i * pitch + Math.floorMod(h >>> 8, 30) + 5;
                int lz = j * pitch + Math.floorMod(h >>> 16, 30) + 5;
                int x = CX + lx, z = CZ + lz;
                if (!clip.contains(x, z)) continue;
                if (SteppeLayout.zoneAt(x, z) != SteppeLayout.Zone.STEPPE) continue;
                RandomSource r = rand(x, z, 96);
                int g = SteppeLayout.ground(lx, lz);
                int hgt = 4 + r.m_188503_(3);
                BlockState log = Blocks.f_50009_.m_49966_();
                // The trunk runs from g + 1 to g + hgt, leaving the surface block in place.
                for (int y = g + 1; y <= g + hgt; y++) clip.set(x, y, z, log);
                // broken boughs
                int bx = r.m_188499_() ? 1 : -1;
                // One bough lies along X at hgt - 1, toward a randomly chosen side. Another log
                // sits two out at the top, and a Z-axis stub at z + 1 two below the top.
                clip.set(x + bx, g + hgt - 1, z,
                    log.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
                clip.set(x + 2 * bx, g + hgt, z, log);
                clip.set(x, g + hgt - 2, z + 1,
                    log.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z));
            }
        }
    }
}
