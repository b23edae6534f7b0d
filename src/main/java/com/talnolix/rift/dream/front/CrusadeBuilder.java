/*
 * Supplies the crusade front's block palette and arena loot table to the FrontBuilder base, and
 * adds two structure passes through extras: ruined chapels on a 36-block grid of ruin cells, and
 * rows of posts beside seven trench lines in z. Chapels must pass distance, zone and flatness
 * checks before any block is written. Chapel walls and fills are written with clip.fill and
 * clip.set directly, and only the barrel is guarded by a contains check.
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

public final class CrusadeBuilder extends FrontBuilder {

    private static final ResourceLocation RUIN_LOOT = Riftbound.id("chests/front_ruin");
    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");

    /**
     * Ruin cells, zones and ground heights are read from this layout singleton.
     */
    private final CrusadeLayout C = CrusadeLayout.I;

    public CrusadeBuilder(FrontRegion r, ServerLevel l, RegionWorld w) { super(r, l, w); }

    @Override protected BlockState wall(RandomSource rnd) {
        // Six of ten k values give the first wall block, two give the second, and the rest give
        // the third.
        int k = rnd.m_188503_(10);
        return k < 6 ? s(Blocks.f_50222_)
             : k < 8 ? s(Blocks.f_50224_)
             : s(Blocks.f_50223_);
    }

    @Override protected BlockState pillar() { return s(Blocks.f_50387_); }

    @Override protected BlockState lamp() { return s(Blocks.f_50681_); }

    @Override protected BlockState crown(int k) {
        // Every third k gives the lamp() block.
        return k % 3 == 0 ? s(Blocks.f_50681_) : s(Blocks.f_50225_);
    }

    @Override protected BlockState altar(boolean dais) {
        return dais ? s(Blocks.f_50075_) : s(Blocks.f_152555_);
    }

    @Override protected ResourceLocation arenaLoot() { return ARENA_LOOT; }

    /* ------------------------------------------------------------------ */
    /* Structures, placed through the clip                                 */
    /* ------------------------------------------------------------------ */

    @Override protected void extras(RegionBuilder.Clip clip) {
        chapels(clip);
        trenchPosts(clip);
    }

    /** Small ruined chapels in ruin cells on level enough ground, kept away from
     *  the centre line, the exit and the arena. Each has crumbling walls, corner
     *  posts, a lamp and a loot barrel. */
    private void chapels(RegionBuilder.Clip clip) {
        long seed = 12888545L;
        // floorDiv sends negative coordinates down to the lower cell, so -37 maps to -2.
        for (int gx = Math.floorDiv(L.minX, 36); gx <= Math.floorDiv(L.maxX, 36); gx++) {
            for (int gz = Math.floorDiv(-192, 36); gz <= Math.floorDiv(192, 36); gz++) {
                if (!C.ruinCell(gx * 36, gz * 36)) continue;
                int[] center = C.ruinCenter(gx, gz);
                int mx = center[0], mz = center[1];
                if (!clip.overlaps(mx - 7, mz - 7, mx + 7, mz + 7)) continue;
                // Chapels keep 40 blocks from (cx, 150), 60 from the arena centre and 12 from the
                // centre column.
                if (FrontLayout.dist(mx, mz, L.cx, 150.0) < 40) continue;
                if (FrontLayout.dist(mx, mz, L.cx, L.arenaZ) < 60) continue;
                if (Math.abs(mx - L.cx) < 12) continue;
                if (!C.zone(mx, mz).equals("ruins")) continue;
                int cy = C.groundY(mx, mz);
                int lo = cy, hi = cy;
                // The four ±5 corners are sampled alongside the centre; heights 70, 72 and 74 give
                // a spread of 4, which rejects the site.
                for (int dx : new int[]{-5, 5}) for (int dz : new int[]{-5, 5}) {
                    int g = C.groundY(mx + dx, mz + dz);
                    lo = Math.min(lo, g); hi = Math.max(hi, g);
                }
                if (hi - lo > 3) continue;

                // The foundation is filled first, then the hollow clears cy+1 to cy+9, and then
                // the floor overwrites the foundation's top inside the 9x9 area.
                clip.fill(mx - 5, cy - 3, mz - 5, mx + 5, cy, mz + 5, s(Blocks.f_50069_)); // foundation
                clip.fill(mx - 5, cy + 1, mz - 5, mx + 5, cy + 9, mz + 5, s(Blocks.f_50016_)); // hollow
                clip.fill(mx - 4, cy, mz - 4, mx + 4, cy, mz + 4, s(Blocks.f_50224_));       // floor
                // walls: 9x9 perimeter, one door on the +z side, some windows elsewhere
                for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                    // A Chebyshev distance of 4 selects the 9x9 perimeter ring.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != 4) continue;
                    // This leaves a three-wide doorway at dx -1 to 1.
                    if (dz == 4 && Math.abs(dx) <= 1) continue;
                    int x = mx + dx, z = mz + dz;
                    // A hash of 0.7 gives wh = 1 + 4 = 5.
                    int wh = 1 + (int) (Noise.hash(seed, x, z) * 6);
                    // For example, dx = -4 and dz = 1 gives -3 % 3 = 0, so that column gets a
                    // window block at y = 3 when wh is at least 4.
                    boolean window = dz != 4 && (dx + dz) % 3 == 0 && wh >= 4;
                    for (int y = 1; y <= wh; y++) {
                        if (window && y == 3) clip.set(x, cy + y, z, s(Blocks.f_50183_));
                        else clip.set(x, cy + y, z, wall(rand(x, y, z)));
                    }
                }
                // corner posts, a lamp and the loot barrel
                for (int dx : new int[]{-4, 4}) for (int dz : new int[]{-4, 4}) {
                    // Posts always reach cy+7, whatever height the crumbled wall beside them has.
                    clip.fill(mx + dx, cy + 1, mz + dz, mx + dx, cy + 7, mz + dz, pillar());
                }
                clip.set(mx, cy + 1, mz - 3, s(Blocks.f_50624_));
                if (clip.contains(mx, mz)) clip.barrel(mx, cy + 1, mz, RUIN_LOOT, rand(mx, 1, mz));
            }
        }
    }

    /** Posts along both sides of the trench lines, one line every 48 blocks in z,
     *  some topped with a lamp. */
    private void trenchPosts(RegionBuilder.Clip clip) {
        // Trench lines at z -144, -96 and so on up to 144, with posts 3 blocks to either side of
        // each line.
        for (int tz = -144; tz < 192; tz += 48) for (int side : new int[]{-1, 1}) {
            // Posts run 3 blocks either side of each line, for tz from -144 to 144.
            int z = tz + side * 3;
            // Posts sit every 9 blocks in x, each jittered by up to (int)(hash*4).
            for (int x = L.minX + 14; x < L.maxX - 14; x += 9) {
                int px = x + (int) (Noise.hash(77, x, z) * 4);
                if (!clip.contains(px, z)) continue;
                if (Math.abs(px - L.cx) <= 10) continue;
                if (FrontLayout.dist(px, z, L.cx, 150.0) < 30) continue;
                if (FrontLayout.dist(px, z, L.cx, L.arenaZ) < 48) continue;
                int g = C.groundY(px, z);
                // Each post is three blocks tall, with a lamp at g+4 when the hash is below 0.3.
                clip.fill(px, g + 1, z, px, g + 3, z, s(Blocks.f_50183_));
                if (Noise.hash(78, px, z) < 0.3) clip.set(px, g + 4, z, s(Blocks.f_50681_));
            }
        }
    }
}
