package com.talnolix.dream.isles;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Landing courtyard: a walled compound with towers at the four corners, a gateway
 * in the middle of each wall and a hanging lantern over each gateway. It is raised once
 * the tiles at all four corners of the wall ring are built, and only once per world
 * (guarded by the RegionWorld site key).
 */
final class IslesCourtyard {

    /**
     * Site key for this courtyard; changing it would raise the courtyard again in worlds that
     * already have one.
     */
    private static final String SITE = "landing_courtyard";

    /* Heights above the Landing deck top: wall, gateway opening and corner towers.
       GATE_HALF is how far the gateway reaches to each side of a wall's middle. */

    private static final int WALL_H = 6;

    private static final int GATE_H = 4;

    private static final int TOWER_H = 9;

    private static final int GATE_HALF = 2;

    static void raiseIfNeeded(ServerLevel level) {
        RegionWorld world = RegionWorld.get(level, Regions.CHAINED_ISLES);
        // Checked first, so a courtyard that is already up is never rebuilt or overwritten.
        if (world.siteBuilt(SITE)) return;
        int x = IslesLayout.LANDING.x(), z = IslesLayout.LANDING.z();
        int w = IslesLayout.COURT_WALL;
        // All four corner tiles of the wall ring must be built before anything is placed, so the
        // walls do not land on ground that is still missing.
        if (!world.isBuiltAt(x - w, z - w) || !world.isBuiltAt(x + w, z - w)
            || !world.isBuiltAt(x - w, z + w) || !world.isBuiltAt(x + w, z + w)) {
            return;
        }
        raise(level);
        // Marked only after raise returns, so if raising throws, the next call tries again.
        world.markSite(SITE);
    }

    private static void raise(ServerLevel level) {
        IslesLayout.Isle isle = IslesLayout.LANDING;
        int w = IslesLayout.COURT_WALL;
        int y0 = isle.top();
        for (int dx = -w; dx <= w; dx++) {
            for (int dz = -w; dz <= w; dz++) {
                // ring is the square (Chebyshev) distance from the centre and side the smaller
                // offset; for example dx = 8, dz = 3 gives ring 8 and side 3.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                int side = Math.min(Math.abs(dx), Math.abs(dz));
                // With w = 8, the corner columns are (8,7), (7,8) and (8,8); together with (7,7)
                // from the tower test, each tower is a 2x2 block.
                boolean corner = ring == w && side >= w - 1;
                boolean tower = corner || (ring == w - 1 && side == w - 1);
                // wall ring, plus body columns on the four corner towers
                if (ring != w && !tower) continue;
                int x = isle.x() + dx, z = isle.z() + dz;
                // top() takes plane-local coordinates, so the world position is shifted by the
                // plane centre, not by the isle centre.
                int ground = IslesLayout.top(isle, x - IslesLayout.CX, z - IslesLayout.CZ);
                // side <= 2 gives a 5-block opening in the middle of each wall; tower columns are
                // never part of a gate.
                boolean gate = !tower && side <= GATE_HALF; // opening in the middle of a wall
                int top = y0 + (tower ? TOWER_H : WALL_H);
                // The column starts at the real ground, which can sit a block below y0 near the
                // rim, so no gap is left under the wall.
                for (int y = ground; y <= top; y++) {
                    // the gateway is open from the deck up to GATE_H, with a lintel above
                    boolean open = gate && y > y0 && y <= y0 + GATE_H;
                    set(level, x, y, z, open ? Blocks.f_50016_.m_49966_()
                        : gate && y == y0 + GATE_H + 1 ? Blocks.f_50225_.m_49966_()
                        : stone(level, x, y, z));
                }
                // crenellation on every other column of the outer wall ring
                if (ring == w && (dx + dz) % 2 == 0) {
                    set(level, x, top + 1, z, Blocks.f_50609_.m_49966_());
                }
                // a hanging lantern at the top of each gateway's middle column
                if (gate && side == 0) {
                    set(level, x, y0 + GATE_H, z,
                        Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
                }
            }
        }
    }

    /** Place unless the position holds a block entity. */
    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        if (level.m_7702_(pos) != null) return;
        // Flag 2 sends the change to clients without neighbour updates.
        level.m_7731_(pos, state, 2);
    }

    /** Deterministic mottled stone palette for the courtyard walls, seeded by the world seed. */
    private static BlockState stone(ServerLevel level, int x, int y, int z) {
        // Folding y into the z input gives each layer its own pattern, so the stone mottles
        // vertically too.
        double n = RegionBuilder.noise(level.m_7328_(), x, z + y * 31, 2.0, 41);
        return n < 0.15 ? Blocks.f_50224_.m_49966_()
            : n < 0.3 ? Blocks.f_50223_.m_49966_()
            : Blocks.f_50222_.m_49966_();
    }

    private IslesCourtyard() {
    }
}
