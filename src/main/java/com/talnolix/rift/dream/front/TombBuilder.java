/*
 * Places the tomb front's hand-built features into one clipped region, with hash values at fixed
 * seeds deciding what goes at each point. extras runs six passes in a fixed order, and each pass
 * first skips its work when its box misses the clip, then writes through put, which drops any
 * column outside the clip. The hall and throne sit at fixed coordinates. The garden, ossuary and
 * vault passes walk jittered grids and keep only points whose TombLayout zone matches. The wall,
 * pillar, lamp, crown and altar overrides and arenaLoot supply this front's blocks and arena loot
 * table.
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
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builder for the tomb front: statues along the road, a hall, a throne dais before the arena,
 * and the garden, ossuary and vault dressings.
 */
public final class TombBuilder extends FrontBuilder {

    private static final ResourceLocation ROOM_LOOT = Riftbound.id("chests/front_ruin");
    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");

    /**
     * Shared TombLayout instance, used here only for its zone lookup, which decides whether a grid
     * point gets garden, ossuary or vault dressing.
     */
    private final TombLayout T = TombLayout.I;

    public TombBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    @Override
    protected BlockState wall(RandomSource r) {
        // k is drawn with bound 10 and chosen in bands: below 5, then 5 to 6, then 7 to 8, and 9
        // for the last block, which is a 5:2:2:1 split when the draw is uniform.
        int k = r.m_188503_(10);
        return k < 5 ? s(Blocks.f_50735_) : k < 7 ? s(Blocks.f_50736_)
                : k < 9 ? s(Blocks.f_152589_) : s(Blocks.f_50706_);
    }

    @Override protected BlockState pillar() { return s(Blocks.f_50735_); }
    @Override protected BlockState lamp() { return s(Blocks.f_50682_); }
    /**
     * Parity picks the block: even k gives the lamp block and odd k another.
     */
    @Override protected BlockState crown(int k) {
        return k % 2 == 0 ? s(Blocks.f_50682_) : s(Blocks.f_50740_);
    }
    @Override protected BlockState altar(boolean core) {
        return core ? s(Blocks.f_50723_) : s(Blocks.f_50734_);
    }
    @Override protected ResourceLocation arenaLoot() { return ARENA_LOOT; }

    /**
     * Only x and z are tested against the clip and y is written as given, so a feature that
     * crosses the clip edge is written only in part.
     */
    private void put(RegionBuilder.Clip clip, int x, int y, int z, BlockState st) {
        if (clip.contains(x, z)) clip.set(x, y, z, st);
    }

    @Override
    protected void extras(RegionBuilder.Clip clip) {
        int cx = L.cx;
        statues(clip);
        // The hall spans x cx+14..cx+46 and z 76..112 with 9 blocks of interior height, so its
        // door row is centred on z 94.
        hall(clip, cx + 14, 76, cx + 46, 112, 9);
        throne(clip);
        garden(clip);
        ossuary(clip);
        vault(clip);
    }

    /** Paired statues on both sides of the centre line, every 22 blocks along z. */
    private void statues(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // Rows fall at z 124, 102, 80, 58, 36, 14 and -8, which gives seven pairs, at x = cx-9 and
        // cx+9.
        for (int z = 124; z >= -8; z -= 22) {
            for (int side : new int[]{-1, 1}) {
                int x = cx + side * 9;
                // Only the statue's centre column is tested here, while the plinth and side blocks
                // one column away go through put and are clipped one by one.
                if (!clip.contains(x, z)) continue;
                int g = L.groundY(x, z);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) put(clip, x + dx, g + 1, z + dz, s(Blocks.f_50734_));
                for (int y = 2; y <= 4; y++) put(clip, x, g + y, z, s(Blocks.f_50735_));
                put(clip, x, g + 5, z, s(Blocks.f_50737_));
                // x - side is the column toward the centre line, so this pair at g+4 and g+3 sits
                // on the inner face; the pair at x + side below is on the outer face.
                put(clip, x + side * -1, g + 4, z, s(Blocks.f_50740_));
                put(clip, x + side * -1, g + 3, z, s(Blocks.f_50183_));
                for (int y = 6; y <= 7; y++) put(clip, x, g + y, z, y == 7 ? s(Blocks.f_50682_) : s(Blocks.f_50740_));
                put(clip, x + side, g + 4, z, s(Blocks.f_50740_));
                put(clip, x + side, g + 3, z, s(Blocks.f_50740_));
            }
        }
    }

    /** A walled room with its floor at y74, a door on the x0 side and h blocks of interior height. */
    private void hall(RegionBuilder.Clip clip, int x0, int z0, int x1, int z1, int h) {
        // The test box is one block wider than the room on every side.
        if (!clip.overlaps(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) return;
        // Integer midpoint: for z 76..112 this is 94, so the door and the floor strip cover z
        // 93..95.
        int doorZ = (z0 + z1) / 2;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!clip.contains(x, z)) continue;
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                // x + z & 1 parses as (x + z) & 1, because + binds tighter than &, which gives a
                // checkerboard floor at y 74.
                put(clip, x, 74, z, (x + z & 1) == 0 ? s(Blocks.f_50734_) : s(Blocks.f_152555_));
                // strip along the door axis
                if (!edge && Math.abs(z - doorZ) <= 1) put(clip, x, 75, z, s(Blocks.f_50350_));
                if (edge) {
                    boolean door = x == x0 && Math.abs(z - doorZ) <= 1;
                    for (int y = 1; y <= h; y++) {
                        // Three-wide, three-high doorway in the x0 wall, filled with the same
                        // block that fills the interior.
                        if (door && y <= 3) put(clip, x, 74 + y, z, s(Blocks.f_50016_));
                        else if (corner) put(clip, x, 74 + y, z, pillar());
                        else {
                            // Slits appear where (x + z) & 3 is 1, one column in four along a
                            // wall, and only from y 3 to h-2, which for h 9 is y 3 to 7.
                            boolean slit = (x + z & 3) == 1 && y >= 3 && y <= h - 2;
                            put(clip, x, 74 + y, z, slit ? s(Blocks.f_50366_) : wall(rand(x, y, z)));
                        }
                    }
                    // Above each wall column goes a cap at h+1, a crenel at h+2 on corners and
                    // even-parity columns, and a lamp at h+3 on corners only.
                    put(clip, x, 74 + h + 1, z, s(Blocks.f_50735_));
                    if (corner || (x + z & 1) == 0) put(clip, x, 74 + h + 2, z, s(Blocks.f_50740_));
                    if (corner) put(clip, x, 74 + h + 3, z, s(Blocks.f_50682_));
                } else {
                    // Strip columns start clearing at y 2, so the block the strip placed at y 75
                    // is kept; elsewhere clearing starts just above the floor. The ceiling goes at
                    // 74+h+1, which is y 84 for h 9.
                    for (int y = Math.abs(z - doorZ) <= 1 && !edge ? 2 : 1; y <= h; y++)
                        put(clip, x, 74 + y, z, s(Blocks.f_50016_));
                    put(clip, x, 74 + h + 1, z, s(Blocks.f_50738_));
                }
            }
        }
        // hanging lamps along the door axis
        for (int x = x0 + 4; x <= x1 - 4; x += 6) {
            // For this hall x runs cx+18, 24, 30, 36 and 42. Each gets a hanging column from
            // 74+h-3 to 74+h, with the lamp block one below it.
            for (int y = h - 3; y <= h; y++) put(clip, x, 74 + y, doorZ, s(Blocks.f_50184_));
            put(clip, x, 74 + h - 4, doorZ, s(Blocks.f_50682_));
        }
        // rows of blocks along the north and south walls
        Block[] north = {Blocks.f_50091_, Blocks.f_50625_, Blocks.f_50322_,
                Blocks.f_50623_, Blocks.f_50622_, Blocks.f_50621_, Blocks.f_50617_};
        Block[] south = {Blocks.f_50201_, Blocks.f_50255_, Blocks.f_50620_,
                Blocks.f_50619_, Blocks.f_50256_, Blocks.f_50624_, Blocks.f_50078_};
        // Entry i sits at x0+3+4i. For this hall the last entry, i 6, is at x0+27 = cx+41, inside
        // x1-2, so all seven pairs are placed and the break matters only for narrower rooms.
        for (int i = 0; i < 7; i++) {
            int x = x0 + 3 + i * 4;
            if (x > x1 - 2) break;
            put(clip, x, 75, z0 + 2, north[i].m_49966_());
            put(clip, x, 75, z1 - 2, south[i].m_49966_());
            // The south row's first block is flanked at x-1 and x+1 by its last block; the 4-block
            // spacing keeps these flanks off the neighbouring entries.
            if (south[i] == Blocks.f_50201_)
                for (int dx : new int[]{-1, 1}) put(clip, x + dx, 75, z1 - 2, s(Blocks.f_50078_));
        }
        // Three blocks against the far wall, at doorZ-4, doorZ and doorZ+4.
        for (int dz = -4; dz <= 4; dz += 4) put(clip, x1 - 2, 75, doorZ + dz, s(Blocks.f_50403_));
        // barrel bypasses put, so the clip test is repeated here.
        if (clip.contains(x1 - 2, z0 + 3))
            clip.barrel(x1 - 2, 75, z0 + 3, ROOM_LOOT, rand(x0, 4, z0));
    }

    /** A stepped dais with a seat, 30 blocks before the arena centre, flanked by two columns. */
    private void throne(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // The dais centre lies 30 blocks toward lower z from arenaZ.
        int tz = L.arenaZ - 30;
        if (!clip.overlaps(cx - 14, tz - 10, cx + 14, tz + 10)) return;
        // Four layers from arenaY+1 to arenaY+4. Each step narrows x by one on each side and moves
        // the low-z edge in by one, while the high-z edge stays at tz+4. Step 0 covers 17×9 blocks
        // and step 3 covers 11×6.
        for (int step = 0; step < 4; step++)
            for (int x = cx - 8 + step; x <= cx + 8 - step; x++)
                for (int z = tz - 4 + step; z <= tz + 4; z++) put(clip, x, L.arenaY + 1 + step, z, s(Blocks.f_50735_));
        // ty is one above the top step, so the seat and backrest stand on the dais.
        int ty = L.arenaY + 5;
        // Seat stair, with its StairBlock direction property set to SOUTH.
        put(clip, cx, ty, tz, s(Blocks.f_50707_).m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        for (int y = 1; y <= 5; y++) {
            // Backrest one block toward lower z, three wide and five high from ty to ty+4, with a
            // different block in its centre column.
            put(clip, cx - 1, ty + y - 1, tz - 1, s(Blocks.f_50735_));
            put(clip, cx + 1, ty + y - 1, tz - 1, s(Blocks.f_50735_));
            put(clip, cx, ty + y - 1, tz - 1, s(Blocks.f_50706_));
        }
        for (int dx : new int[]{-6, 6}) {
            // Columns at cx-6 and cx+6, one block toward higher z than the seat, rise from
            // arenaY+5 to arenaY+13 with the lamp block on top at arenaY+14.
            for (int y = 1; y <= 9; y++) put(clip, cx + dx, L.arenaY + 4 + y, tz + 1, s(Blocks.f_50740_));
            put(clip, cx + dx, L.arenaY + 14, tz + 1, s(Blocks.f_50682_));
        }
    }

    /** Small trees and scattered decorations on a jittered grid inside the "garden" zone. */
    private void garden(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // Grid points fall every 5 blocks from cx+62 to below maxX-8 and from z 36 to 141. Each is
        // moved by (int)(hash*3), so a hash of 0.7 shifts it by 2.
        for (int x = cx + 62; x < L.maxX - 8; x += 5)
            for (int z = 36; z < 146; z += 5) {
                int px = x + (int) (Noise.hash(51, x, z) * 3);
                int pz = z + (int) (Noise.hash(52, x, z) * 3);
                // The ±4 overlap test lets a tree whose trunk lies outside the clip still write
                // the canopy that reaches into it. The zone is checked at the jittered point.
                if (!clip.overlaps(px - 4, pz - 4, px + 4, pz + 4) || !T.zone(px, pz).equals("garden")) continue;
                double r = Noise.hash(53, px, pz);
                int g = L.groundY(px, pz);
                // r picks the feature: below 0.4 a tree, 0.4 to 0.65 a single block, 0.65 to 0.75
                // a post with a lamp, and nothing above that.
                if (r < 0.4) {
                    // Trunk height is 4 plus (int)(hash*3), so a hash of 0.5 gives 5.
                    int h = 4 + (int) (Noise.hash(54, px, pz) * 3);
                    // r below 0.20 picks the first leaf block and otherwise the second; both get
                    // the LeavesBlock property set to true.
                    BlockState leaf = (r < 0.20 ? s(Blocks.f_152471_) : s(Blocks.f_152470_))
                            .m_61124_(LeavesBlock.f_54419_, true);
                    for (int y = 1; y <= h; y++) put(clip, px, g + y, pz, s(Blocks.f_49999_));
                    // Canopy layers h-1 and h have radius 2, and h+1 and h+2 have radius 1.
                    for (int dy = h - 1; dy <= h + 2; dy++) {
                        int rad = dy >= h + 1 ? 1 : 2;
                        // rad*rad+1 trims corners: at radius 2 it keeps offsets with dx²+dz² ≤ 5
                        // and drops (2,2), while at radius 1 the whole 3×3 stays. The centre is
                        // skipped up to h so the trunk stays. Each layer reads its own seed 55+dy,
                        // and a hash below 0.12 swaps in another block.
                        for (int dx = -rad; dx <= rad; dx++)
                            for (int dz = -rad; dz <= rad; dz++)
                                if (dx * dx + dz * dz <= rad * rad + 1 && !(dx == 0 && dz == 0 && dy <= h))
                                    put(clip, px + dx, g + dy, pz + dz,
                                            Noise.hash(55 + dy, px + dx, pz + dz) < 0.12 ? s(Blocks.f_50701_) : leaf);
                    }
                }
                else if (r < 0.65) put(clip, px, g + 1, pz, s(Blocks.f_152541_));
                else if (r < 0.75) { put(clip, px, g + 1, pz, s(Blocks.f_152554_)); put(clip, px, g + 2, pz, s(Blocks.f_50682_)); }
            }
    }

    /** Spikes, posts and scattered blocks on a jittered grid inside the "ossuary" zone. */
    private void ossuary(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // Grid every 4 blocks over x cx-130..cx-64 and z 14..146, jittered by (int)(hash*3).
        for (int x = cx - 130; x <= cx - 64; x += 4)
            for (int z = 14; z <= 146; z += 4) {
                int px = x + (int) (Noise.hash(61, x, z) * 3);
                int pz = z + (int) (Noise.hash(62, x, z) * 3);
                // Unlike garden and vault, only the jittered centre column is tested; the spurs
                // beside a spike still go through put.
                if (!clip.contains(px, pz) || !T.zone(px, pz).equals("ossuary")) continue;
                double r = Noise.hash(63, px, pz);
                int g = L.groundY(px, pz);
                // r picks the feature: below 0.22 a spike, 0.22 to 0.34 a capped post, 0.34 to
                // 0.40 and 0.40 to 0.43 single blocks, and nothing above that.
                if (r < 0.22) {
                    // Height is 3 plus (int)(hash*6), so a hash of 0.6 gives 6, tall enough for
                    // the two spurs. The spurs use this column's g, not their own ground.
                    int h = 3 + (int) (Noise.hash(64, px, pz) * 6);
                    for (int y = 1; y <= h; y++) put(clip, px, g + y, pz, s(Blocks.f_50453_));
                    if (h > 5) { put(clip, px + 1, g + 2, pz, s(Blocks.f_50453_)); put(clip, px, g + 3, pz + 1, s(Blocks.f_50453_)); }
                }
                else if (r < 0.34) {
                    for (int y = 1; y <= 3; y++) put(clip, px, g + y, pz, s(Blocks.f_50132_));
                    put(clip, px, g + 4, pz, s(Blocks.f_50310_));
                }
                else if (r < 0.40) put(clip, px, g + 1, pz, s(Blocks.f_50033_));
                else if (r < 0.43) put(clip, px, g + 1, pz, s(Blocks.f_50684_));
            }
    }

    /** Columns on a jittered grid inside the "vault" zone, wider at the base. */
    private void vault(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // Grid every 5 blocks over x cx+60 to below maxX-6 and z -180..25.
        for (int x = cx + 60; x < L.maxX - 6; x += 5)
            for (int z = -180; z < 26; z += 5) {
                int px = x + (int) (Noise.hash(71, x, z) * 3);
                int pz = z + (int) (Noise.hash(72, x, z) * 3);
                if (!clip.overlaps(px - 4, pz - 4, px + 4, pz + 4) || !T.zone(px, pz).equals("vault")) continue;
                // Points whose hash is above 0.5 are dropped, which thins the grid.
                if (Noise.hash(73, px, pz) > 0.5) continue;
                int g = L.groundY(px, pz);
                // Height is 5 plus (int)(hash*10), so a hash of 0.95 gives 14. With h 10, the wide
                // base covers y 1 to 3.
                int h = 5 + (int) (Noise.hash(74, px, pz) * 10);
                for (int y = 1; y <= h; y++) {
                    int rad = y < h * 0.4 ? 1 : 0;                   // plus-shaped base over the lower 40%
                    for (int dx = -rad; dx <= rad; dx++)
                        for (int dz = -rad; dz <= rad; dz++) {
                            // Offsets with |dx|+|dz| equal to 2 are the four diagonals; skipping
                            // them leaves five columns in a plus.
                            if (rad == 1 && Math.abs(dx) + Math.abs(dz) == 2) continue;
                            // Every fifth level, such as y 5 and 10, uses a band block.
                            put(clip, px + dx, g + y, pz + dz, y % 5 == 0 ? s(Blocks.f_50568_) : s(Blocks.f_50354_));
                        }
                }
            }
    }
}
