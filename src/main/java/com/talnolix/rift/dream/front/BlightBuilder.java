/*
 * Supplies the blight front's block palette (wall, pillar, lamp, crown, altar) and arena loot
 * table to the FrontBuilder base, and adds three structure passes through extras: giant fungi,
 * ground clutter and one ruined room. Candidate spots come from jittered grids hashed with
 * Noise.hash, and BlightLayout zones decide where clutter may stand. Every block goes through put,
 * which drops anything whose column lies outside the clip, so a structure that crosses a clip
 * border is only partly written by each clip.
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

public final class BlightBuilder extends FrontBuilder {

    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");
    private static final ResourceLocation ROOM_LOOT = Riftbound.id("chests/front_ruin");

    /**
     * Zone lookups go through this layout singleton, while ground heights and bounds come from L.
     */
    private final BlightLayout B = BlightLayout.I;

    public BlightBuilder(FrontRegion r, ServerLevel l, RegionWorld w) { super(r, l, w); }

    @Override protected BlockState wall(RandomSource rnd) {
        // The thresholds 4, 6 and 8 split k into bands of width 4, 2 and 2, with the rest going to
        // the last block.
        int k = rnd.m_188503_(10);
        return k < 4 ? s(Blocks.f_50451_)
             : k < 6 ? s(Blocks.f_50452_)
             : k < 8 ? s(Blocks.f_50713_)
             : s(Blocks.f_50730_);
    }

    @Override protected BlockState pillar() { return s(Blocks.f_50695_); }

    @Override protected BlockState lamp() { return s(Blocks.f_50701_); }

    @Override protected BlockState crown(int k) {
        // Even k gives the same block as lamp(), and odd k gives the most common wall() block.
        return k % 2 == 0 ? s(Blocks.f_50701_) : s(Blocks.f_50451_);
    }

    @Override protected BlockState altar(boolean core) {
        // The core uses the lamp() block, and the rest uses the first wall() block.
        return core ? s(Blocks.f_50701_) : s(Blocks.f_50451_);
    }

    @Override protected ResourceLocation arenaLoot() { return ARENA_LOOT; }

    /* ------------------------------------------------------------------ */
    /* Structures, each block placed only inside the clip                  */
    /* ------------------------------------------------------------------ */

    private void put(RegionBuilder.Clip clip, int x, int y, int z, BlockState st) {
        // Only x and z are checked, so y is never bounded here.
        if (clip.contains(x, z)) clip.set(x, y, z, st);
    }

    @Override protected void extras(RegionBuilder.Clip clip) {
        // Later passes overwrite earlier ones where they share a position.
        fungi(clip);
        roots(clip);
        chapel(clip);
    }

    /** Giant fungi outside camps, roads, the arena and the mire: densest in the
     *  bloom, sparse in the snag. Placement is fully deterministic from noise
     *  hashes. */
    private void fungi(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // The 7-block grid keeps an 8-block margin inside the layout's x bounds, and z runs over
        // the fixed range -184 to 183.
        for (int x = L.minX + 8; x < L.maxX - 8; x += 7) {
            for (int z = -184; z < 184; z += 7) {
                // Each grid point is jittered by (int)(hash*5); a hash of 0.6 moves it 3 blocks.
                int px = x + (int) (Noise.hash(81, x, z) * 5);
                int pz = z + (int) (Noise.hash(82, x, z) * 5);
                // This skips spots whose 13x13 square misses the clip entirely; put still filters
                // each block.
                if (!clip.overlaps(px - 6, pz - 6, px + 6, pz + 6)) continue;
                String zone = B.zone(px, pz);
                if (zone.equals("camp") || zone.equals("road")
                        || zone.equals("arena") || zone.equals("mire")) continue;
                // A spot is kept when its hash is at most the chance: 0.60 in bloom, 0.10 in snag
                // and 0.32 everywhere else.
                double chance = zone.equals("bloom") ? 0.60
                        : zone.equals("snag") ? 0.10 : 0.32;
                if (Noise.hash(83, px, pz) > chance) continue;
                // This keeps fungi at least 7 blocks off the centre column.
                if (Math.abs(px - cx) < 7) continue;

                int g = L.groundY(px, pz);
                // A hash of 0.5 gives h = 6 + 4 = 10, so the stem fills g+1 to g+10.
                int h = 6 + (int) (Noise.hash(84, px, pz) * 8);
                boolean warped = zone.equals("bloom");
                BlockState stem = s(warped ? Blocks.f_50686_ : Blocks.f_50695_);
                BlockState cap = s(warped ? Blocks.f_50692_ : Blocks.f_50451_);
                for (int y = 1; y <= h; y++) put(clip, px, g + y, pz, stem);

                // A hash of 0.7 gives rad = 3 + 1 = 4.
                int rad = 3 + (int) (Noise.hash(85, px, pz) * 2);
                for (int dy = 0; dy <= 3; dy++) {
                    // The cap layers sit at g+h to g+h+3, with radii rad, rad, rad-1 and rad-2;
                    // rad 3 gives 3, 3, 2 and 1.
                    int r = dy == 3 ? rad - 2 : dy == 2 ? rad - 1 : rad;
                    for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                        // The +1 rounds the disc; with r = 3, offset (3,1) gives 10 and is kept,
                        // while (3,2) gives 13 and is skipped.
                        if (dx * dx + dz * dz > r * r + 1) continue;
                        // The bottom-layer centre at g+h is the top stem block, so it is left as
                        // stem.
                        if (dx == 0 && dz == 0 && dy == 0) continue;
                        // Each layer uses its own hash channel, so a hash below 0.10 swaps a cap
                        // block for the lamp block.
                        boolean light = Noise.hash(86 + dy, px + dx, pz + dz) < 0.10;
                        put(clip, px + dx, g + h + dy, pz + dz,
                                light ? s(Blocks.f_50701_) : cap);
                    }
                }
                // small growth just under the cap
                if (Noise.hash(87, px, pz) < 0.5) {
                    // This sits one block east of the stem, one below the cap's bottom layer.
                    put(clip, px + 1, g + h - 1, pz,
                            s(warped ? Blocks.f_50691_ : Blocks.f_50700_));
                }
            }
        }
    }

    /** Small ground clutter outside camps, roads, the arena and the mire: strands
     *  along the ground, single blocks and short posts with a light on top. */
    private void roots(RegionBuilder.Clip clip) {
        // The 5-step grid keeps a margin of 6 inside the x bounds. Only the start column is
        // checked here; a strand's later blocks are clipped by put.
        for (int x = L.minX + 6; x < L.maxX - 6; x += 5) {
            for (int z = -186; z < 186; z += 5) {
                int px = x + (int) (Noise.hash(91, x, z) * 4);
                int pz = z + (int) (Noise.hash(92, x, z) * 4);
                if (!clip.contains(px, pz)) continue;
                String zone = B.zone(px, pz);
                if (zone.equals("camp") || zone.equals("road")
                        || zone.equals("arena") || zone.equals("mire")) continue;
                // The bands are: below 0.14 a strand, below 0.30 one block, below 0.36 a post,
                // below 0.40 another single block, and 0.40 or more nothing.
                double r = Noise.hash(93, px, pz);
                int g = L.groundY(px, pz);
                if (r < 0.14) {
                    // straight strand along x or z
                    boolean alongX = Noise.hash(94, px, pz) < 0.5;
                    // A hash of 0.5 gives len = 4 + 2 = 6.
                    int len = 4 + (int) (Noise.hash(95, px, pz) * 5);
                    for (int i = 0; i < len; i++) {
                        // Strands run only in the positive x or z direction from the start.
                        put(clip, px + (alongX ? i : 0), g + 1, pz + (alongX ? 0 : i),
                                s(Blocks.f_50695_));
                    }
                } else if (r < 0.30) {
                    put(clip, px, g + 1, pz, s(Blocks.f_50654_));
                } else if (r < 0.36) {
                    // short post with a light block on top
                    put(clip, px, g + 1, pz, s(Blocks.f_50451_));
                    put(clip, px, g + 2, pz, s(Blocks.f_50701_));
                } else if (r < 0.40) {
                    put(clip, px, g + 1, pz, s(Blocks.f_50453_));
                }
            }
        }
    }

    /** A ruined walled room east of the centre line: crumbling walls with a door
     *  on the west side, two rows of pillars, a light and a loot barrel at the back. */
    private void chapel(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // The room covers 21 columns in x and 25 in z.
        int x0 = cx + 14, x1 = cx + 34, z0 = 54, z1 = 78;
        int h = 9;
        // This skips the room when its footprint plus a one-block margin misses the clip.
        if (!clip.overlaps(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) return;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (!clip.contains(x, z)) continue;
            // Ground height is read per column, so the floor and walls follow the terrain.
            int g = L.groundY(x, z);
            boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
            // checkered floor at ground level
            put(clip, x, g, z, ((x + z) & 1) == 0 ? s(Blocks.f_50730_) : s(Blocks.f_50735_));
            if (edge) {
                // The door spans z 65 to 67 on the west wall, since (54+78)/2 = 66, and stays open
                // up to y = 4.
                boolean door = x == x0 && Math.abs(z - (z0 + z1) / 2) <= 1;
                for (int y = 1; y <= h; y++) {
                    double rot = Noise.hash(100 + y, x, z);
                    if (door && y <= 4) continue;
                    // Above a cut height of 4 plus (3x+z)%5, a block is dropped when rot is below
                    // 0.6, which gives the walls a ragged top.
                    if (y > 4 + ((x * 3 + z) % 5) && rot < 0.6) continue;
                    // Where (x+z)&3 equals 1, heights 3 to 6 get the slit block instead of wall.
                    boolean arrow = ((x + z) & 3) == 1 && y >= 3 && y <= 6;
                    // wall() is fed rand(x, y, z), seeded by position.
                    put(clip, x, g + y, z, arrow ? s(Blocks.f_50016_)
                            : rot < 0.25 ? s(Blocks.f_50451_) : wall(rand(x, y, z)));
                }
            }
        }
        // two rows of pillars, a light and the loot barrel
        int cxm = (x0 + x1) / 2;
        // With cxm = cx+24, pillars stand at cxm±3 for z = 58, 61 and so on up to 73.
        for (int z = z0 + 4; z <= z1 - 4; z += 3) {
            put(clip, cxm - 3, L.groundY(cxm - 3, z) + 1, z, s(Blocks.f_50695_));
            put(clip, cxm + 3, L.groundY(cxm + 3, z) + 1, z, s(Blocks.f_50695_));
        }
        put(clip, cxm, L.groundY(cxm, z1 - 2) + 1, z1 - 2, s(Blocks.f_50701_));
        // The barrel is written directly by the clip, not through put, so it needs its own column
        // check.
        if (clip.contains(cxm, z1 - 3)) {
            clip.barrel(cxm, L.groundY(cxm, z1 - 3) + 1, z1 - 3, ROOM_LOOT, rand(cxm, 7, z1));
        }
    }
}
