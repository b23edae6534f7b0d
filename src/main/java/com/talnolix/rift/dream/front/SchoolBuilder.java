/*
 * Builds the school front's structures on top of the ground that SchoolLayout shapes. The shared
 * builder code calls the overridden wall, pillar, lamp, crown and altar hooks for block choices,
 * and calls extras for the school-specific pieces. extras lays out five halls, two towers, a
 * graveyard, trees and a field, all as offsets from cx and each limited to the given Clip. Halls,
 * towers and the field use the fixed pad height 76, while the graveyard and trees ask the layout
 * for zone and ground height. Random picks come from Noise.hash or rand, both fed block
 * coordinates.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The school's extras, laid out to fit SchoolLayout's terrain:
 *
 *   library, classrooms, greenhouse   west of the central axis
 *   dorm, great hall                  east of the central axis
 *   towers                            hollow square towers with a ladder
 *   graveyard                         a scatter of headstones in its zone
 *   trees and field                   zone dressing, plus a marked field
 */
public final class SchoolBuilder extends FrontBuilder {

    /**
     * Loot table for the barrel that hall places in every building except the greenhouse.
     */
    private static final ResourceLocation ROOM_LOOT =
            Riftbound.id("chests/front_ruin");
    private static final ResourceLocation ARENA_LOOT =
            Riftbound.id("chests/front_bastion");

    /**
     * The shared layout instance; graveyard and trees read its zone names and ground heights.
     */
    private final SchoolLayout layout = SchoolLayout.I;

    public SchoolBuilder(FrontRegion region, ServerLevel level,
                         RegionWorld world) {
        super(region, level, world);
    }

    /**
     * With t drawn below 10, the four buckets are 5, 2, 2 and 1 values wide, giving roughly
     * 50/20/20/10 per cent. rand(x, dy, z) is passed in per block by hall and tower.
     */
    @Override
    protected BlockState wall(RandomSource r) {
        // Mostly plain stone bricks with some weathered variants
        int t = r.m_188503_(10);
        if (t < 5) return s(Blocks.f_50222_);
        if (t < 7) return s(Blocks.f_50223_);
        if (t < 9) return s(Blocks.f_50224_);
        return s(Blocks.f_152589_);
    }

    @Override
    protected BlockState pillar() {
        return s(Blocks.f_152589_);
    }

    @Override
    protected BlockState lamp() {
        return s(Blocks.f_50681_);
    }

    @Override
    protected BlockState crown(int phase) {
        // Phases 0, 3, 6 and so on (and -3, -6) get the first state, and every other phase gets
        // the second.
        return phase % 3 == 0 ? s(Blocks.f_50682_) : s(Blocks.f_50609_);
    }

    @Override
    protected BlockState altar(boolean big) {
        return big ? s(Blocks.f_50201_) : s(Blocks.f_50078_);
    }

    @Override
    protected ResourceLocation arenaLoot() {
        return ARENA_LOOT;
    }

    /** Sets a block only where the clip covers the column. */
    private void put(RegionBuilder.Clip c, int x, int y, int z, BlockState st) {
        // Lets callers loop over whole footprints and canopies without checking each block against
        // the clip.
        if (c.contains(x, z)) c.set(x, y, z, st);
    }

    @Override
    protected void extras(RegionBuilder.Clip c) {
        // Every x position below is an offset from cx, so the campus moves as one piece with the
        // layout's axis.
        int cx = L.cx;
        // ---- the three buildings west of the central axis -------------------
        hall(c, cx - 50, 62, cx - 16, 98, 9,  Kind.LIBRARY,     true);
        // West halls pass doorEast true, so the door is cut into x1 (cx - 16) and faces the axis.
        // Footprints are 35 blocks across in x.
        hall(c, cx - 50, 10, cx - 16, 50, 8,  Kind.CLASSES,     true);
        hall(c, cx - 50, -34, cx - 16, -4, 6, Kind.GREENHOUSE,  true);
        // ---- the two buildings east of the central axis ---------------------
        hall(c, cx + 16, 62, cx + 50, 98, 10, Kind.DORM,        false);
        // East halls put the door on x0 (cx + 16), leaving 32 open columns between the facing
        // doors.
        hall(c, cx + 16, 10, cx + 50, 50, 11, Kind.GREAT_HALL,  false);
        // ---- the towers -----------------------------------------------------
        tower(c, cx + 18, -34, cx + 34, -18, 34);
        // This tower spans only 8 in x, under the dial threshold of 12. The first tower spans 16,
        // so it gets a dial.
        tower(c, cx - 66, -104, cx - 58, -96, 26);
        // These three use their own bounds and zone checks rather than the hall footprints.
        graveyard(c);
        trees(c);
        field(c);
    }

    /**
     * Selects the furnishing branch. GREENHOUSE also switches walls and roof to glass and is
     * skipped for the loot barrel.
     */
    private enum Kind { LIBRARY, CLASSES, GREENHOUSE, DORM, GREAT_HALL }

    /**
     * A walled building with a flat roof over its footprint. The door sits
     * in the middle of the wall facing the central axis.
     */
    private void hall(RegionBuilder.Clip c, int x0, int z0, int x1, int z1,
                      int h, Kind kind, boolean doorEast) {
        // Skips the whole building before any per-column work when the clip misses the footprint
        // grown by one block.
        if (!c.overlaps(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) return;
        boolean glass = kind == Kind.GREENHOUSE;
        // Door and aisles span mz - 1 to mz + 1. For z0 = 10 and z1 = 50, mz = 30 and the door
        // covers z 29 to 31.
        int mz = (z0 + z1) / 2;

        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!c.contains(x, z)) continue;
                boolean wall = (x == x0 || x == x1 || z == z0 || z == z1);
                boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                // The floor sits at y 76, the pad height SchoolLayout.Y, so walls rise from 77.
                put(c, x, 76, z, kind == Kind.GREENHOUSE
                        ? s(Blocks.f_50440_) : s(Blocks.f_50741_));
                if (wall) {
                    // Three blocks wide around mz and, through the dy <= 3 test below, three
                    // blocks tall. It is tested before corner, but mz keeps it off the corners.
                    boolean door = (doorEast ? x == x1 : x == x0)
                            && Math.abs(z - mz) <= 1;
                    for (int dy = 1; dy <= h; dy++) {
                        if (door && dy <= 3) {
                            put(c, x, 76 + dy, z, s(Blocks.f_50016_));
                        } else if (corner) {
                            put(c, x, 76 + dy, z, pillar());
                        } else {
                            int t = x + z;
                            // Windows fall on every fourth column along a wall, where x + z ends
                            // in binary 10. They run from dy 3 up to h - 2; for h = 9 that is rows
                            // 3 to 7.
                            boolean win = (t & 3) == 2 && dy >= 3 && dy <= h - 2;
                            // Tested before win, so greenhouse walls are solid only at dy 1 and
                            // glass above, with no separate windows.
                            if (glass && dy >= 2) {
                                put(c, x, 76 + dy, z, s(Blocks.f_50058_));
                            } else if (win) {
                                put(c, x, 76 + dy, z, s(Blocks.f_50185_));
                            } else {
                                put(c, x, 76 + dy, z, wall(rand(x, dy, z)));
                            }
                        }
                    }
                    // Roof edge, crenellations, and a lamp on each corner
                    put(c, x, 76 + h + 1, z, s(glass ? Blocks.f_50058_ : Blocks.f_50222_));
                    // Corners always get a crenel; other wall columns alternate by the parity of x
                    // + z. The greenhouse gets none.
                    if (!glass) put(c, x, 76 + h + 2, z,
                            (corner || ((x + z) & 1) == 0)
                                    ? s(Blocks.f_50609_) : s(Blocks.f_50016_));
                    if (corner) put(c, x, 76 + h + 3, z, s(Blocks.f_50681_));
                } else {
                    // Hollow interior under a flat roof (glass for the greenhouse)
                    for (int dy = 1; dy <= h; dy++) {
                        // Clears every interior block up to the roof, so terrain or anything built
                        // earlier inside the footprint is removed.
                        put(c, x, 76 + dy, z, s(Blocks.f_50016_));
                    }
                    put(c, x, 76 + h + 1, z, glass
                            ? s(Blocks.f_50058_) : s(Blocks.f_50411_));
                }
            }
        }

        // ---- interior furnishing, each room its own purpose -----------------
        switch (kind) {
            case LIBRARY -> {
                // Shelf rows every 4 blocks from x0 + 2. In a 35-wide hall that gives offsets 2, 6
                // … 30, eight rows, each four high with a gap at the door aisle.
                for (int ax = x0 + 2; ax <= x1 - 2; ax += 4) {
                    for (int z = z0 + 3; z <= z1 - 3; z++) {
                        if (Math.abs(z - mz) <= 1) continue;
                        for (int dy = 1; dy <= 4; dy++) {
                            put(c, ax, 76 + dy, z, s(Blocks.f_50078_));
                        }
                    }
                }
                for (int ax = x0 + 2; ax <= x1 - 2; ax += 4) {
                    // One block per shelf row, placed in the aisle beside it at floor level.
                    put(c, ax + 1, 77, mz, s(Blocks.f_50624_));
                }
            }
            case CLASSES -> {
                // Desks in a 3x5 grid
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 5; col++) {
                        // Desk x offsets are 6, 11, 16, 21, 26 and z offsets 6, 13, 20. These fit
                        // inside the 35 by 41 classes footprint whichever side the door is on.
                        int px = x0 + 6 + col * 5;
                        int pz = z0 + 6 + row * 7;
                        put(c, px, 77, pz, s(Blocks.f_50132_));
                        put(c, px, 78, pz, s(Blocks.f_50167_));
                    }
                }
                // A board along the wall opposite the door
                for (int z = z0 + 3; z <= z1 - 3; z++) {
                    for (int dy = 2; dy <= 4; dy++) {
                        // The inside face of the wall away from the door: x0 + 1 for west halls,
                        // x1 - 1 for east ones.
                        put(c, doorEast ? x0 + 1 : x1 - 1, 76 + dy, z,
                                s(Blocks.f_50730_));
                    }
                }
            }
            case GREENHOUSE -> {
                // Rows of plants, each picked by a position hash
                Block[] plants = {Blocks.f_50112_, Blocks.f_50111_, Blocks.f_50115_,
                        Blocks.f_50035_, Blocks.f_50121_, Blocks.f_50120_};
                // Plant rows every second x, with the door aisle left open.
                for (int ax = x0 + 2; ax <= x1 - 2; ax += 2) {
                    for (int z = z0 + 2; z <= z1 - 2; z++) {
                        if (Math.abs(z - mz) <= 1) continue;
                        put(c, ax, 77, z,
                                s(plants[(int) (Noise.hash(81, ax, z) * plants.length)]));
                    }
                }
            }
            case DORM -> {
                for (int z = z0 + 3; z <= z1 - 3; z += 4) {
                    // One unit against each side wall. With x0 = cx + 16 and x1 = cx + 50, bx is
                    // cx + 18 and cx + 47, so bx + 1 still lands inside the walls.
                    for (int bx : new int[]{x0 + 2, x1 - 3}) {
                        put(c, bx, 77, z, s(Blocks.f_50041_));
                        put(c, bx + 1, 77, z, s(Blocks.f_50108_));
                        put(c, bx, 77, z + 1, s(Blocks.f_50087_));
                    }
                }
            }
            case GREAT_HALL -> {
                // Rows at x0 + 5, + 11, + 17, + 23, + 29 for the 35-wide great hall, each running
                // z0 + 4 to z1 - 4.
                for (int ax = x0 + 5; ax <= x1 - 5; ax += 6) {
                    for (int z = z0 + 4; z <= z1 - 4; z++) {
                        put(c, ax, 77, z, s(Blocks.f_50399_));
                        // Every z divisible by 4 gets two blocks hung below the roof. For h = 11
                        // they sit at y 86 and 85.
                        if (z % 4 == 0) put(c, ax, 76 + h - 1, z,
                                s(Blocks.f_50184_));
                        if (z % 4 == 0) put(c, ax, 76 + h - 2, z,
                                s(Blocks.f_50681_));                    // hanging lamps
                    }
                }
            }
        }

        // A loot barrel in every room but the greenhouse
        if (kind != Kind.GREENHOUSE && c.contains((x0 + x1) / 2, z1 - 2)) {
            // c.barrel does not go through put, so the contains test above guards it. Placement is
            // mid-x, two blocks in from the z1 wall.
            c.barrel((x0 + x1) / 2, 77, z1 - 2, ROOM_LOOT, rand(x0, 4, z0));
        }
    }

    /** A hollow square tower: a floor every 8 blocks, slit windows, a ladder
     *  in one corner, a round dial high on the north face of wide towers and
     *  a lamp on top. */
    private void tower(RegionBuilder.Clip c, int x0, int z0, int x1, int z1, int h) {
        // Same early exit as hall, so clips that miss the tower cost nothing.
        if (!c.overlaps(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!c.contains(x, z)) continue;
                boolean wall = (x == x0 || x == x1 || z == z0 || z == z1);
                boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                put(c, x, 76, z, s(Blocks.f_50741_));
                for (int dy = 1; dy <= h; dy++) {
                    if (!wall) {
                        // Hollow inside, with a floor every 8 blocks
                        boolean land = dy % 8 == 0;
                        put(c, x, 76 + dy, z, land ? s(Blocks.f_50741_) : s(Blocks.f_50016_));
                        continue;
                    }
                    // A three-wide, three-tall door centred on the z1 wall.
                    boolean door = (z == z1) && Math.abs(x - (x0 + x1) / 2) <= 1
                            && dy <= 3;
                    // Slits recur every 6 blocks up a column and shift by one per step along the
                    // wall, forming diagonals. None appear at dy 4 or below.
                    boolean slit = !corner && ((x + z + dy) % 6 == 0) && dy > 4;
                    put(c, x, 76 + dy, z, door ? s(Blocks.f_50016_)
                            : (corner ? pillar()
                            : (slit ? s(Blocks.f_50185_) : wall(rand(x, dy, z)))));
                }
                // A roof cap over the whole footprint at h + 1.
                put(c, x, 76 + h + 1, z, s(Blocks.f_50222_));
                if (wall) put(c, x, 76 + h + 2, z,
                        (corner || ((x + z) & 1) == 0) ? s(Blocks.f_50609_) : s(Blocks.f_50016_));
            }
        }
        int mx = (x0 + x1) / 2;
        int mz = (z0 + z1) / 2;
        // A round dial on the north face, only on wide towers
        if (x1 - x0 >= 12) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -3; dy <= 3; dy++) {
                    // Keeps offsets with dx² + dy² ≤ 10: 37 cells in a disc centred six blocks
                    // below the roof.
                    if (dx * dx + dy * dy > 10) continue;
                    // The inner state fills the centre and its four neighbours plus (0, 2) and (0,
                    // 3), an upward stroke. The other 30 cells get the rim state.
                    boolean rim = dx * dx + dy * dy > 1 && (dx != 0 || dy <= 0);
                    // Placed on the z0 face. For h = 34 the disc centre is at y 104 and spans 101
                    // to 107.
                    put(c, mx + dx, 76 + h - 6 + dy, z0,
                            rim ? s(Blocks.f_50542_) : s(Blocks.f_50505_));
                }
            }
        }
        // Runs after the floors are laid, so it replaces the floor block in its column and leaves
        // a climbable gap at each level.
        for (int dy = 2; dy <= h - 2; dy++) {
            put(c, x1 - 1, 76 + dy, z0 + 1,
                    s(Blocks.f_50155_).m_61124_(LadderBlock.f_54337_, Direction.SOUTH));
        }
        // Sits two blocks above the roof cap at the tower's centre column.
        put(c, mx, 76 + h + 3, mz, s(Blocks.f_50681_)); // lamp on top
    }

    /** A scatter of headstones in the graveyard zone west of campus. */
    private void graveyard(RegionBuilder.Clip c) {
        int cx = L.cx;
        // Candidates every 5 blocks: 10 x values and 11 z values, 110 in all before filtering.
        for (int x = cx - 130; x <= cx - 82; x += 5) {
            for (int z = 70; z <= 120; z += 5) {
                // Roughly 70 per cent of grid points pass the hash test, assuming a uniform hash
                // below 1. The contains test here is why c.set can be used directly below.
                if (!c.contains(x, z) || Noise.hash(91, x, z) > 0.7) continue;
                if (!layout.zone(x, z).equals("graveyard")) continue;
                int gy = layout.groundY(x, z);
                // 1 or 2 blocks tall while the hash stays below 1, then capped one block higher.
                int h = 1 + (int) (Noise.hash(92, x, z) * 2);
                for (int dy = 1; dy <= h; dy++) {
                    c.set(x, gy + dy, z, s(Blocks.f_50274_));
                }
                c.set(x, gy + h + 1, z, s(Blocks.f_50411_));
                if (Noise.hash(93, x, z) < 0.12) {
                    c.set(x, gy + h + 2, z, s(Blocks.f_50682_));
                }
            }
        }
    }

    private void trees(RegionBuilder.Clip c) {
        int cx = L.cx;
        // A 6-block grid from cx - 130 to the layout's max X, each point jittered by 0 to 3 in x
        // and z.
        for (int gx = cx - 130; gx < L.maxX - 6; gx += 6) {
            for (int gz = -186; gz < 186; gz += 6) {
                int x = gx + (int) (Noise.hash(41, gx, gz) * 4);
                int z = gz + (int) (Noise.hash(42, gx, gz) * 4);
                // The ±4 margin covers the canopy's reach of 3 blocks, so trees rooted just
                // outside the clip still place their leaves inside it.
                if (!c.overlaps(x - 4, z - 4, x + 4, z + 4)) continue;
                String zone = layout.zone(x, z);
                // A tree is kept when hash 43 is at or below this value: about 65 per cent in the
                // grove, 12 per cent on the grounds and the outer quad, and a zero threshold
                // elsewhere.
                double skip = zone.equals("grove") ? 0.65
                        : zone.equals("grounds") ? 0.12
                        : (zone.equals("quad") && Math.abs(x - cx) > 52) ? 0.12 : 0.0;
                if (Noise.hash(43, x, z) > skip) continue;
                if (Math.abs(x - cx) < 8) continue;     // keep the central axis clear
                int gy = layout.groundY(x, z);
                boolean dark = zone.equals("grove");
                // Trunks are 5 to 11 tall in the grove and 5 to 8 elsewhere.
                int trunk = 5 + (int) (Noise.hash(44, x, z) * (dark ? 7 : 4));
                BlockState wood = s(dark ? Blocks.f_50004_ : Blocks.f_49999_);
                BlockState leaf = dark ? s(Blocks.f_50055_) : s(Blocks.f_50050_);
                for (int dy = 1; dy <= trunk; dy++) put(c, x, gy + dy, z, wood);
                int top = gy + trunk;
                for (int dy = trunk - 2; dy <= trunk + 2; dy++) {
                    // Radius 3 for the three lower canopy layers and 2 for the two above the
                    // trunk. The r² + 1 test rounds the square to ≤ 10 and ≤ 5.
                    int r = (dy >= trunk + 1) ? 2 : 3;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (dx * dx + dz * dz > r * r + 1) continue;
                            // Leaves the trunk column free up to the trunk top and caps it above.
                            if (dx == 0 && dz == 0 && dy <= trunk) continue;
                            put(c, x + dx, top + (dy - trunk), z + dz,
                                    leaf.m_61124_(LeavesBlock.f_54419_, true));
                        }
                    }
                }
            }
        }
    }

    /** A field outlined in the ground with a centre line and a frame at each end. */
    private void field(RegionBuilder.Clip c) {
        int cx = L.cx;
        // A 39 by 47 block rectangle west of the axis.
        int ax = cx - 62, bx = cx - 24, az = -118, bz = -72;
        if (!c.overlaps(ax, az, bx, bz)) return;
        for (int x = ax; x <= bx; x++) {
            for (int z = az; z <= bz; z++) {
                if (!c.contains(x, z)) continue;
                // The outline plus a middle line at z -95, written into the ground layer at y 76
                // rather than above it.
                boolean fence = x == ax || x == bx || z == az || z == bz
                        || z == (az + bz) / 2;
                if (fence) c.set(x, 76, z, s(Blocks.f_50506_));
            }
        }
        // A frame at each end
        for (int z : new int[]{az, bz}) {
            // Posts at gx ± 3 (cx - 46 and cx - 40) rise 4 blocks, and the crossbar at y 80 joins
            // their tops.
            int gx = (ax + bx) / 2;
            for (int dy = 1; dy <= 4; dy++) {
                put(c, gx - 3, 76 + dy, z, s(Blocks.f_50132_));
                put(c, gx + 3, 76 + dy, z, s(Blocks.f_50132_));
            }
            for (int x = gx - 3; x <= gx + 3; x++) put(c, x, 80, z, s(Blocks.f_50132_));
        }
    }
}
