/*
 * Builds the Hive front's blocks by giving the shared FrontBuilder its wall, pillar, lamp, crown
 * and altar choices, then adding two landmark passes in extras: tapered spires, each with a loot
 * barrel, and mushroom clusters. Both passes read zones and ground height from HiveLayout.I, so
 * every landmark sits on the terrain that layout generated. Each landmark is first tested against
 * the clip's bounds with overlaps. Each column is then tested with contains before set, so the
 * work is split across clips and nothing is written outside the current one.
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

/** Builder for the Hive: its block palette plus landmarks (spires with loot barrels and giant mushrooms),
 * placed on {@link HiveLayout}'s zones. */
public final class HiveBuilder extends FrontBuilder {
    private static final ResourceLocation SPIRE_LOOT = Riftbound.id("chests/front_ruin");
    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");

    private final HiveLayout H = HiveLayout.I;

    public HiveBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    @Override protected BlockState wall(RandomSource r) {
        // k below 5 picks the first block, 5 to 7 the second, and anything else the third, which
        // is the same block pillar uses.
        int k = r.m_188503_(10);
        return k < 5 ? s(Blocks.f_220844_) : (k < 8 ? s(Blocks.f_220843_) : s(Blocks.f_50453_));
    }
    @Override protected BlockState pillar() { return s(Blocks.f_50453_); }
    @Override protected BlockState lamp() { return s(Blocks.f_50701_); }
    @Override protected BlockState crown(int k) { return k % 3 == 0 ? s(Blocks.f_50701_) : s(Blocks.f_50451_); }
    @Override protected BlockState altar(boolean core) { return core ? s(Blocks.f_220857_) : s(Blocks.f_50451_); }
    @Override protected ResourceLocation arenaLoot() { return ARENA_LOOT; }

    @Override protected void extras(RegionBuilder.Clip clip) { spires(clip); mushrooms(clip); }

    private void spires(RegionBuilder.Clip clip) {
        // Walks the 40-block spire grid over the layout's x range and z from -192 to 192. floorDiv
        // keeps negative coordinates in the right cell, so x = -1 falls in cell -1, not cell 0.
        for (int gx = Math.floorDiv(L.minX, 40); gx <= Math.floorDiv(L.maxX, 40); gx++)
            for (int gz = Math.floorDiv(-192, 40); gz <= Math.floorDiv(192, 40); gz++) {
                // spireCell floors its arguments by 40 again, so passing gx * 40 tests exactly
                // cell (gx, gz). That is the same cell HiveLayout.spireDist uses, so the spire
                // lands where the terrain raised its pad.
                if (!H.spireCell(gx * 40, gz * 40)) continue;
                int[] m = H.spireCenter(gx, gz);
                int mx = m[0], mz = m[1];
                // A 6-block margin covers the widest layer, which has radius 4, and the barrel at
                // mx + 3.
                if (!clip.overlaps(mx - 6, mz - 6, mx + 6, mz + 6)) continue;
                if (FrontLayout.dist(mx, mz, L.cx, 150.0) < 40.0) continue;
                if (FrontLayout.dist(mx, mz, L.cx, L.arenaZ) < 60.0) continue;   // keep the arena clear
                if (Math.abs(mx - L.cx) < 12) continue;                           // keep the centre line clear
                // Checking the zone rules out spire cells whose centre ended up in a pool, or was
                // otherwise not classed as spire.
                if (!H.zone(mx, mz).equals("spire")) continue;         // only inside the spire zone
                int g = H.groundY(mx, mz);
                // For example, a hash of 0.5 gives h = 16 + 7 = 23 layers.
                int h = 16 + (int) (Noise.hash(91, gx, gz) * 14);
                for (int y = 1; y <= h; y++) {
                    // Tapers from radius 4 near the base to 1 at the top. With h = 20: y = 1 gives
                    // 3 - 0 + 1 = 4, y = 4 gives 3, y = 7 gives 2, y = 14 gives 1, and y = 20
                    // gives max(1, 0) = 1.
                    int rad = Math.max(1, 3 - (y * 3 / h) + (y < 4 ? 1 : 0));
                    for (int dx = -rad; dx <= rad; dx++)
                        for (int dz = -rad; dz <= rad; dz++) {
                            // Allowing rad * rad + 1 rounds the square into a disc but keeps
                            // points such as (1, 1) at radius 1.
                            if (dx * dx + dz * dz > rad * rad + 1) continue;
                            int x = mx + dx, z = mz + dz;
                            if (!clip.contains(x, z)) continue;
                            BlockState b;
                            // Every fifth layer gets a lamp-block ring on its outer square edge.
                            // Other cells alternate in a diagonal pattern where (y + dx + dz) & 3
                            // is zero.
                            if (y % 5 == 0 && (Math.abs(dx) == rad || Math.abs(dz) == rad)) b = s(Blocks.f_50701_);
                            else b = ((y + dx + dz) & 3) == 0 ? s(Blocks.f_50453_) : s(Blocks.f_220844_);
                            clip.set(x, g + y, z, b);
                        }
                }
                clip.set(mx, g + h + 1, mz, s(Blocks.f_50451_));
                // The barrel sits at g + 1, inside the first shaft layer, whose radius of 4 covers
                // dx = 3. It is written after the shaft, so it replaces that block.
                if (clip.contains(mx + 3, mz)) clip.barrel(mx + 3, g + 1, mz, SPIRE_LOOT, rand(mx, 2, mz));
            }
    }

    private void mushrooms(RegionBuilder.Clip clip) {
        // Candidate points lie on an 11-block lattice kept 16 blocks in from the x edges. Each
        // point is then shifted by up to hash * 8 on each axis.
        for (int x = L.minX + 16; x < L.maxX - 16; x += 11)
            for (int z = -176; z < 176; z += 11) {
                int px = x + (int) (Noise.hash(31, x, z) * 8);
                int pz = z + (int) (Noise.hash(32, x, z) * 8);
                if (!clip.overlaps(px - 3, pz - 3, px + 3, pz + 3)) continue;
                if (Noise.hash(33, px, pz) > 0.35) continue;            // sparse
                if (!H.zone(px, pz).equals("spore")) continue;         // only in the spore zone
                int g = H.groundY(px, pz);
                int h = 4 + (int) (Noise.hash(34, px, pz) * 5);
                boolean red = Noise.hash(35, px, pz) < 0.5;
                for (int y = 1; y <= h; y++) if (clip.contains(px, pz)) clip.set(px, g + y, pz, s(Blocks.f_50182_));
                // The cap is a 5x5 square one block above the stem, with its four corners cut. Its
                // colour is fixed per mushroom by hash 35.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    if (clip.contains(px + dx, pz + dz))
                        clip.set(px + dx, g + h + 1, pz + dz, red ? s(Blocks.f_50181_) : s(Blocks.f_50180_));
                }
                if (clip.contains(px, pz)) clip.set(px, g + h + 2, pz, s(Blocks.f_50701_));
            }
    }
}
