/*
 * Decorates the wildhunt front in one clipped region: extras plants trees and then builds stone
 * circles. Both passes walk a grid and keep a point only when its box overlaps the clip and
 * WildhuntLayout's zone or cell rules allow it. Each column is then tested against the clip before
 * it is written. The overrides give this front's wall, pillar, lamp, crown and altar blocks and
 * its arena loot table.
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
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Builder for the wildhunt front: trees in the forest and glade zones, and stone circles. */
public final class WildhuntBuilder extends FrontBuilder {

    private static final ResourceLocation STONE_LOOT = Riftbound.id("chests/front_ruin");
    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");

    private final WildhuntLayout W = WildhuntLayout.I;

    public WildhuntBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    @Override
    protected BlockState wall(RandomSource r) {
        int k = r.m_188503_(10);
        // Bands of the bound-10 draw are 0–4, 5–7 and 8–9, a 5:3:2 split.
        return k < 5 ? s(Blocks.f_50004_) : k < 8 ? s(Blocks.f_50223_) : s(Blocks.f_50009_);
    }

    @Override protected BlockState pillar() { return s(Blocks.f_50009_); }
    @Override protected BlockState lamp() { return s(Blocks.f_50682_); }
    @Override protected BlockState crown(int k) {
        // Every third k gets the lamp block.
        return k % 3 == 0 ? s(Blocks.f_50682_) : s(Blocks.f_50453_);
    }
    @Override protected BlockState altar(boolean core) {
        return core ? s(Blocks.f_50223_) : s(Blocks.f_152544_);
    }
    @Override protected ResourceLocation arenaLoot() { return ARENA_LOOT; }

    @Override
    protected void extras(RegionBuilder.Clip clip) {
        trees(clip);
        circles(clip);
    }

    /** Trees on a jittered grid, dense in "forest", sparse in "glade". */
    private void trees(RegionBuilder.Clip clip) {
        // Grid every 7 blocks over x minX+6 to maxX-6 and z -186..185, jittered by (int)(hash*5),
        // so a hash of 0.9 shifts a point by 4.
        for (int x = L.minX + 6; x < L.maxX - 6; x += 7)
            for (int z = -186; z < 186; z += 7) {
                int px = x + (int) (Noise.hash(41, x, z) * 5);
                int pz = z + (int) (Noise.hash(42, x, z) * 5);
                if (!clip.overlaps(px - 4, pz - 4, px + 4, pz + 4)) continue;
                String zone = W.zone(px, pz);
                // Zones other than forest and glade get chance 0, so any positive hash skips them.
                // A hash of 0.3 plants a tree in forest but not in glade.
                double chance = zone.equals("forest") ? 0.60 : zone.equals("glade") ? 0.05 : 0.0;
                if (Noise.hash(43, px, pz) > chance) continue;
                if (Math.abs(px - L.cx) < 10) continue;   // keep the centre line clear
                int g = W.groundY(px, pz);
                // Trunk height is 7 plus (int)(hash*7), so a hash of 0.5 gives 10.
                int h = 7 + (int) (Noise.hash(44, px, pz) * 7);
                for (int y = 1; y <= h; y++) if (clip.contains(px, pz))
                    clip.set(px, g + y, pz, s(Blocks.f_50004_));
                int r = 3;
                // Layers h-2 to h use radius 3, and h+1 and h+2 use radius 2. The rad²+1 test
                // keeps (3,1) at 10 but drops (3,2) at 13. The trunk column is skipped up to h so
                // the trunk stays.
                for (int dy = h - 2; dy <= h + 2; dy++) {
                    int rad = dy >= h + 1 ? r - 1 : r;
                    for (int dx = -rad; dx <= rad; dx++)
                        for (int dz = -rad; dz <= rad; dz++) {
                            if (dx * dx + dz * dz > rad * rad + 1) continue;
                            int lx = px + dx, lz = pz + dz;
                            if (clip.contains(lx, lz) && !(dx == 0 && dz == 0 && dy <= h))
                                clip.set(lx, g + dy, lz, s(Blocks.f_50055_).m_61124_(LeavesBlock.f_54419_, true));
                        }
                }
            }
    }

    /** Rings of eight stones around a centre block and a loot barrel, one per qualifying 48-block cell. */
    private void circles(RegionBuilder.Clip clip) {
        // Cells are 48 blocks wide; z cells run from floorDiv(-192, 48) = -4 to 4.
        for (int gx = Math.floorDiv(L.minX, 48); gx <= Math.floorDiv(L.maxX, 48); gx++)
            for (int gz = Math.floorDiv(-192, 48); gz <= Math.floorDiv(192, 48); gz++) {
                // Eligibility is checked at the cell's corner coordinates, while stoneCenter takes
                // the cell indices and returns the circle centre.
                if (!W.stoneCell(gx * 48, gz * 48)) continue;
                int[] m = W.stoneCenter(gx, gz);
                int mx = m[0], mz = m[1];
                if (!clip.overlaps(mx - 8, mz - 8, mx + 8, mz + 8)) continue;
                // No circle is built within 40 of (cx, 150), within 60 of the arena centre, or
                // within 12 of the centre line.
                if (FrontLayout.dist(mx, mz, L.cx, 150.0) < 40.0 || FrontLayout.dist(mx, mz, L.cx, L.arenaZ) < 60.0
                        || Math.abs(mx - L.cx) < 12)
                    continue;
                int g = W.groundY(mx, mz);
                // Eight stones 45° apart at radius 6, rounded: k 0 gives offset (6,0), and k 1
                // gives cos 45° × 6 ≈ 4.24, so offset (4,4).
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4;
                    int sx = mx + (int) Math.round(Math.cos(a) * 6), sz = mz + (int) Math.round(Math.sin(a) * 6);
                    // Each stone stands on its own ground height, not on the centre's g.
                    int sg = W.groundY(sx, sz);
                    // Height is 4 plus (int)(hash*4), and stones with even k end in a different
                    // top block.
                    int h = 4 + (int) (Noise.hash(51, sx, sz) * 4);
                    for (int y = 1; y <= h; y++) if (clip.contains(sx, sz))
                        clip.set(sx, sg + y, sz, y == h && (k % 2 == 0) ? s(Blocks.f_50453_) : s(Blocks.f_50079_));
                    // k 0 and 4, the stones at +6 and -6 on x, get a lamp one above their top.
                    if (k % 4 == 0 && clip.contains(sx, sz))
                        clip.set(sx, sg + h + 1, sz, s(Blocks.f_50682_));
                }
                if (clip.contains(mx, mz)) clip.set(mx, g + 1, mz, s(Blocks.f_50684_));
                // The barrel sits two blocks toward +x from the centre block and gets the same
                // clip test as the set calls.
                if (clip.contains(mx + 2, mz)) clip.barrel(mx + 2, g + 1, mz, STONE_LOOT, rand(mx, 2, mz));
            }
    }
}
