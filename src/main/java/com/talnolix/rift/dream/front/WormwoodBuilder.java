/*
 * Supplies the wall, pillar, lamp, crown and altar blocks and the arena loot table used by
 * FrontBuilder, and adds two passes in extras. The ruins pass raises a broken wall ring in each
 * chosen 32-block city cell, with a loot barrel at its centre. The growth pass then scatters
 * blight patches over street and ruin ground. Both passes read zones and ground heights from
 * WormwoodLayout.I and only write columns inside the clip.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wormwood builder: broken-walled ruins in the city blocks (with barrel loot) and small blight
 * patches, on top of the base front builder.
 */
public final class WormwoodBuilder extends FrontBuilder {
    private final WormwoodLayout layout = WormwoodLayout.I;

    public WormwoodBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    @Override
    protected BlockState wall(RandomSource r) {
        int v = r.m_188503_(10);
        return v < 5 ? s(Blocks.f_50222_) : v < 8 ? s(Blocks.f_50224_) : s(Blocks.f_152589_);
    }

    @Override
    protected BlockState pillar() {
        return s(Blocks.f_152589_);
    }

    @Override
    protected BlockState lamp() {
        return s(Blocks.f_50682_);
    }

    @Override
    protected BlockState crown(int phase) {
        // Phases 0, 3, 6 and so on use the first block; every other phase uses the second.
        return phase % 3 == 0 ? s(Blocks.f_50682_) : s(Blocks.f_50451_);
    }

    @Override
    protected BlockState altar(boolean core) {
        return core ? s(Blocks.f_220857_) : s(Blocks.f_50723_);
    }

    @Override
    protected ResourceLocation arenaLoot() {
        return ARENA_LOOT;
    }

    @Override
    protected void extras(RegionBuilder.Clip c) {
        // Ruins run before growth, so where a patch falls on a ruin its writes come after the
        // ruin's for the same positions.
        ruins(c);
        growth(c);
    }

    /**
     * Blight patches: small round patches scattered over street and ruin ground on a jittered
     * 9-block grid, each with a single block on top at its centre.
     */
    private void growth(RegionBuilder.Clip c) {
        // The grid spans L.minX + 8 to L.maxX - 8 in x and -184 to 183 in z with a 9-block step,
        // and each point is jittered by 0 to 5 blocks on each axis by its own hashes.
        for (int gx = L.minX + 8; gx < L.maxX - 8; gx += 9) {
            for (int gz = -184; gz < 184; gz += 9) {
                int cx = gx + (int) (Noise.hash(71, gx, gz) * 6), cz = gz + (int) (Noise.hash(72, gx, gz) * 6);
                // The box is the patch's reach plus one block, so patches that cannot touch this
                // clip are skipped before any zone lookup.
                if (!c.overlaps(cx - 3, cz - 3, cx + 3, cz + 3)) {
                    continue;
                }
                String z = layout.zone(cx, cz);
                if (!z.equals("street") && !z.equals("ruins")) {
                    continue;
                }
                // Points whose hash is 0.22 or less grow; the rest are skipped.
                if (Noise.hash(73, cx, cz) > 0.22) {
                    continue; // only some seeds grow
                }
                // Every cell of the patch uses the centre's ground height, so the patch lies flat.
                int gy = layout.groundY(cx, cz);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        // dx² + dz² ≤ 5 keeps 21 of the 25 cells, dropping the four corners.
                        if (dx * dx + dz * dz > 5 || !c.contains(cx + dx, cz + dz)) {
                            continue;
                        }
                        c.set(cx + dx, gy, cz + dz, s(Blocks.f_50451_));
                        // Java keeps the sign of %, but even negative sums such as -2 still give
                        // 0, so the parity pattern holds on both sides of the centre; 9 of the 21
                        // cells get the extra block.
                        if ((dx + dz) % 2 == 0) {
                            c.set(cx + dx, gy + 1, cz + dz, s(Blocks.f_220855_)); // growth over it
                        }
                    }
                }
                // Written last, this replaces the growth block placed on the centre, which has
                // even parity.
                if (c.contains(cx, cz)) {
                    c.set(cx, gy + 1, cz, s(Blocks.f_152500_));
                }
            }
        }
    }

    private void ruins(RegionBuilder.Clip c) {
        // Visits each 32-block cell between L.minX and L.maxX in x and from -192 to 192 in z.
        for (int cx = Math.floorDiv(L.minX, WormwoodLayout.CELL); cx <= Math.floorDiv(L.maxX, WormwoodLayout.CELL); cx++) {
            for (int cz = Math.floorDiv(-192, WormwoodLayout.CELL); cz <= Math.floorDiv(192, WormwoodLayout.CELL); cz++) {
                // The footprint starts 8 blocks into the cell (LANE plus 2) and is 22 wide, so it
                // covers offsets 8 to 29 and leaves the lane and a 2-block margin on each side.
                int rx = cx * WormwoodLayout.CELL + WormwoodLayout.LANE + 2, rz = cz * WormwoodLayout.CELL + WormwoodLayout.LANE + 2, sz = 22;
                if (!c.overlaps(rx, rz, rx + sz, rz + sz)) {
                    continue;
                }
                int mx = rx + sz / 2, mz = rz + sz / 2;
                // ruinCell is checked at the footprint centre, which always lies inside this cell,
                // and it already rules out sewer cells.
                if (!layout.ruinCell(mx, mz)) {
                    continue;
                }
                if (FrontLayout.dist(mx, mz, L.cx, 150.0) < 40.0) {
                    continue;
                }
                if (FrontLayout.dist(mx, mz, L.cx, L.arenaZ) < 62.0) {
                    continue; // keep clear of the arena
                }
                if (Math.abs(mx - L.cx) < 14) {
                    continue; // keep the city centre line free
                }
                int gy = layout.groundY(mx, mz);
                // Wall height is 6 plus 0 to 11, so 6 to 17 blocks.
                int h = 6 + (int) (Noise.hash(61, cx, cz) * 12);
                // Per-cell seed, offset by y or by 7 below, so each wall course and the interior
                // scatter use separate hashes.
                long s = L.seed ^ (cx * 31L + cz * 17L);
                for (int x = rx; x < rx + sz; x++) {
                    for (int z = rz; z < rz + sz; z++) {
                        if (!c.contains(x, z)) {
                            continue;
                        }
                        boolean wall = x == rx || z == rz || x == rx + sz - 1 || z == rz + sz - 1;
                        if (!wall) {
                            // Interior columns get a single block on the ground where the hash is
                            // under 0.05.
                            if (Noise.hash(s + 7, x, z) < 0.05) {
                                c.set(x, gy + 1, z, s(Blocks.f_50033_));
                            }
                            continue;
                        }
                        for (int y = 1; y <= h; y++) {
                            double r = Noise.hash(s + y, x, z);
                            // Crumbles the upper part: for h = 10, courses 6 to 10 are left out
                            // wherever r is under 0.45.
                            if (y > h * 0.55 && r < 0.45) {
                                continue;
                            }
                            // Opens gaps in courses 3 and 4 where r is under 0.18.
                            if (y > 2 && y < 5 && r < 0.18) {
                                continue;
                            }
                            c.set(x, gy + y, z, wall(rand(x, y, z)));
                        }
                    }
                }
                if (c.contains(mx, mz)) {
                    c.barrel(mx, gy + 1, mz, RUIN_LOOT, rand(mx, 3, mz));
                }
            }
        }
    }

    private static final ResourceLocation RUIN_LOOT = Riftbound.id("chests/front_ruin");
    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");
}
