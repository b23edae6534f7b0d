package com.talnolix.rift.dream.tomb;

import com.talnolix.dream.isles.IslesLayout;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;
import com.talnolix.rift.dream.front.FrontRegion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A hanging isle off the ivory isle: a noisy cone whose crown sits at y 95,
 * with a small shrine on top, a waygate, and a laddered shaft climbing up to
 * a walkway at y 120.
 */
public final class HangingIsle {

    /** Id of the isle's waygate. */
    public static final String GATE_ID = "isle_under";

    /** Top of the cone (y 95). */
    public static final int TOP = 95;

    /**
     * Horizontal radius of the cone in blocks; the crown's rim wobbles up to 0.8 either side of
     * it.
     */
    public static final int RADIUS = 8;

    /** Height of the shaft's top and of the walkway there. */
    public static final int SHAFT_TOP = 120;

    /**
     * Unit bearing from the ivory isle towards this isle: 0.574² + 0.819² is about 1.
     */
    private static final double DX = 0.574;
    private static final double DZ = 0.819;

    /**
     * Loot table for the shrine's barrel.
     */
    private static final ResourceLocation LOOT =
            Riftbound.id("chests/front_ruin");

    // The isle's centre lies 31 steps from the ivory isle along (DX, DZ); the shaft lies 36 steps out.
    public static int cx() { return IslesLayout.IVORY.x() + (int) Math.round(31 * DX); }
    /**
     * With DZ 0.819, 31 steps round to 25 blocks in z (DX gives 18 in x).
     */
    public static int cz() { return IslesLayout.IVORY.z() + (int) Math.round(31 * DZ); }
    /**
     * The shaft foot sits 36 steps out: round(36 * 0.574) = 21 in x, round(36 * 0.819) = 29 in z,
     * five steps beyond the isle centre.
     */
    private static int sx() { return IslesLayout.IVORY.x() + (int) Math.round(36 * DX); }
    private static int sz() { return IslesLayout.IVORY.z() + (int) Math.round(36 * DZ); }

    private static Waygate gate;

    /**
     * Built lazily once and shared; synchronized so concurrent first callers do not build two
     * gates.
     */
    public static synchronized Waygate gate() {
        if (gate == null) {
            // Arrivals land five blocks north of the gate, facing north.
            gate = new Waygate(GATE_ID, new BlockPos(cx(), TOP + 1, cz()),
                    true, new Vec3(cx() + 0.5, TOP + 1, cz() - 4.5), 180f,
                    FrontRegion.TOMB.id(), FrontRegion.TOMB.exitGateId(), null);
        }
        return gate;
    }

    /**
     * Matches by id alone, so any Waygate carrying GATE_ID counts as this isle's gate.
     */
    public static boolean isOurs(Waygate g) { return GATE_ID.equals(g.id()); }

    private HangingIsle() {}

    /**
     * Default state of the block.
     */
    private static BlockState s(Block b) { return b.m_49966_(); }

    /**
     * Writes only columns inside the clip, so pieces straddling a clip edge are cut without error.
     */
    private static void put(RegionBuilder.Clip c, int x, int y, int z, BlockState st) {
        if (c.contains(x, z)) c.set(x, y, z, st);
    }

    /**
     * Per-block noise salted by y, so layers of one column differ; thresholds split into four
     * bands of 15, 20, 10 and 55 percent.
     */
    private static BlockState rock(int x, int y, int z) {
        double h = Noise.hash(5587 + y, x, z);
        return h < 0.15 ? s(Blocks.f_152496_)
                : h < 0.35 ? s(Blocks.f_152551_)
                : h < 0.45 ? s(Blocks.f_50079_) : s(Blocks.f_152550_);
    }

    /* ========================================================== * decorate */

    public static void decorate(RegionBuilder.Clip c) {
        int cx = cx(), cz = cz();
        // Skips clips touching neither the isle (radius plus a 4-block margin for the noisy rim)
        // nor the shaft; both boxes must miss.
        if (!c.overlaps(cx - RADIUS - 4, cz - RADIUS - 4, cx + RADIUS + 4, cz + RADIUS + 4)
                && !c.overlaps(sx() - 6, sz() - 6, sx() + 6, sz() + 6)) {
            return;
        }
        // Order matters: the shrine and shaft overwrite the crown blocks the island lays down.
        island(c, cx, cz);
        shrine(c, cx, cz);
        shaft(c);
    }

    /** The cone: a noisy rim, a soil crown, and rock deepening towards the middle. */
    private static void island(RegionBuilder.Clip c, int cx, int cz) {
        // One block past RADIUS so rims pushed outward by noise (up to RADIUS + 0.8) are still
        // reached.
        for (int dx = -(RADIUS + 1); dx <= RADIUS + 1; dx++) {
            for (int dz = -(RADIUS + 1); dz <= RADIUS + 1; dz++) {
                int x = cx + dx, z = cz + dz;
                if (!c.contains(x, z)) continue;
                // Rim radius varies from RADIUS - 0.8 to RADIUS + 0.8 per column.
                double edge = RADIUS + (Noise.hash(5588, x, z) - 0.5) * 1.6;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > edge) continue;
                // Depth grows towards the middle: at the centre with edge 8 it is about 2 + 13.6 +
                // noise, so 16 to 18 blocks; at the rim only 2 to 4.
                int depth = (int) Math.round(2 + (edge - d) * 1.7 + Noise.hash(5589, x, z) * 2.0);
                for (int k = 0; k <= depth; k++) {
                    int y = TOP - k;
                    BlockState st = k == 0
                            ? (Noise.hash(5590, x, z) < 0.7 ? s(Blocks.f_152544_) : s(Blocks.f_50440_))
                            : k <= 2 ? s(Blocks.f_50493_) : rock(x, y, z);
                    // Written directly because the column was already checked with contains.
                    c.set(x, y, z, st);
                }
                // Sparse blocks hung beneath the underside.
                if (Noise.hash(5591, x, z) < 0.18) put(c, x, TOP - depth - 1, z, s(Blocks.f_152548_));
                // Scattered cover on the crown, clear of the shrine and the rim.
                if (Noise.hash(5592, x, z) < 0.25 && d > 5 && d < edge - 1) {
                    // The d > 5 bound keeps cover off the dais, which reaches 5 blocks out along
                    // x.
                    put(c, x, TOP + 1, z, s(Blocks.f_50035_));
                }
            }
        }
        // Eight short posts ringing the crown.
        for (int k = 0; k < 8; k++) {
            // Eight angles 45 degrees apart, turned by 0.4 rad so posts fall off the axes.
            double a = k * Math.PI / 4 + 0.4;
            // Posts sit one block in from RADIUS so they stay on the crown.
            int bx = cx + (int) Math.round(Math.cos(a) * (RADIUS - 1));
            int bz = cz + (int) Math.round(Math.sin(a) * (RADIUS - 1));
            put(c, bx, TOP + 1, bz, s(Blocks.f_152554_));
            put(c, bx, TOP + 2, bz, s(Blocks.f_50682_));
        }
    }

    /** A small shrine: a dais, a back wall with two pillars, and a loot barrel. */
    private static void shrine(RegionBuilder.Clip c, int cx, int cz) {
        // Dais with a small inlaid centre.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Diamond cut of the 11x7 dais; only its four corners (|dx| 5, |dz| 3, sum 8) fail
                // this test.
                if (Math.abs(dx) + Math.abs(dz) <= 7) {
                    put(c, cx + dx, TOP, cz + dz,
                            Math.abs(dx) + Math.abs(dz) <= 1
                                    ? s(Blocks.f_50734_) : s(Blocks.f_50735_));
                }
            }
        }
        // Back wall with a patterned middle and a capped top.
        for (int dx = -5; dx <= 5; dx++) {
            // Wall rows 1 to 6 above the crown; row 6 is the cap.
            for (int y = 1; y <= 6; y++) {
                boolean top = y == 6;
                put(c, cx + dx, TOP + y, cz + 3, top
                        ? s(Blocks.f_50737_)
                        : (Math.abs(dx) == 5 ? s(Blocks.f_50735_)
                        : ((dx + y) % 3 == 0 && y >= 2 && y <= 4 ? s(Blocks.f_50706_) : s(Blocks.f_50735_))));
            }
        }
        // Two pillars just in front of the wall, one block in from its ends.
        for (int dx : new int[] {-4, 4}) {
            for (int y = 1; y <= 5; y++) {
                put(c, cx + dx, TOP + y, cz + 2, s(Blocks.f_50735_));
            }
            put(c, cx + dx, TOP + 6, cz + 2, s(Blocks.f_50682_));
        }
        put(c, cx - 4, TOP + 1, cz - 3, s(Blocks.f_50087_));
        // Barrel is placed only when its column is in the clip; the fixed seed gives the same roll
        // every time.
        if (c.contains(cx + 4, cz - 3)) {
            c.barrel(cx + 4, TOP + 1, cz - 3, LOOT, RandomSource.m_216335_(387548L));
        }
    }

    /** The shaft: a walkway at its top and a 3x3 column with a ladder up its core. */
    private static void shaft(RegionBuilder.Clip c) {
        // Shaft position from the 36-step bearing.
        int sx = sx(), sz = sz();
        int ix = IslesLayout.IVORY.x(), iz = IslesLayout.IVORY.z();
        // Walkway along the isle's bearing from t = 24 to t = 36, widened past t = 28.
        for (int t = 24; t <= 36; t++) {
            // Walkway follows the bearing in rounded steps, so it may jog diagonally by a block.
            int x = ix + (int) Math.round(DX * t), z = iz + (int) Math.round(DZ * t);
            put(c, x, SHAFT_TOP, z, s(Blocks.f_50222_));
            put(c, x + 1, SHAFT_TOP, z, s(Blocks.f_50223_));
            // Past t = 28 the walkway gains a block on each side, four wide in all.
            if (t > 28) { put(c, x - 1, SHAFT_TOP, z, s(Blocks.f_152551_)); put(c, x + 2, SHAFT_TOP, z, s(Blocks.f_152551_)); }
        }
        // The column: a ladder in the centre, walls around it.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                boolean centre = dx == 0 && dz == 0;
                // Base slab at the crown height under the whole 3x3 column.
                put(c, sx + dx, TOP, sz + dz, s(Blocks.f_152551_));
                for (int y = TOP + 1; y <= SHAFT_TOP; y++) {
                    if (centre) {
                        // The ladder stops one short of SHAFT_TOP; the centre's top block joins
                        // the walkway level.
                        put(c, sx, y, sz, y == SHAFT_TOP
                                ? s(Blocks.f_50217_)
                                : s(Blocks.f_50155_).m_61124_(LadderBlock.f_54337_, Direction.SOUTH));
                    } else {
                        // Walls get per-height noise so the pattern varies up the column.
                        put(c, sx + dx, y, sz + dz,
                                Noise.hash(5593 + y, sx + dx, sz + dz) < 0.3 ? s(Blocks.f_50079_) : s(Blocks.f_50222_));
                    }
                }
            }
        }
        // Opening at the foot of the shaft, and two corner pieces on top.
        for (int y = TOP + 1; y <= TOP + 2; y++) put(c, sx, y, sz + 1, s(Blocks.f_50016_));
        // Caps on two opposite corners of the column's top.
        put(c, sx + 1, SHAFT_TOP + 1, sz + 1, s(Blocks.f_50682_));
        put(c, sx - 1, SHAFT_TOP + 1, sz - 1, s(Blocks.f_50682_));
    }
}
