/*
 * Supplies the Rift's block choices to the shared FrontBuilder through its hooks and adds crystal
 * spires in extras. extras walks 38-block cells across the layout's X range and Z from -192 to
 * 192. For each cell it asks RiftLayout whether the cell holds a spire and where its centre lies,
 * then builds a tapering column inside the clip with a cap block and a loot barrel. It reads the
 * RiftLayout singleton, so the spires sit on the same cells that raise the terrain and mark the
 * crystal zone.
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
 * The Rift front: picks the Rift's wall, pillar, lamp, crown and altar blocks
 * and adds crystal spires with loot barrels on top of the shared
 * {@link FrontBuilder} layout.
 */
public final class RiftBuilder extends FrontBuilder {
    private static final ResourceLocation SPIRE_LOOT = Riftbound.id("chests/front_ruin");
    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");
    /**
     * This is the same instance whose spire grid shapes the terrain, so built spires line up with
     * the raised ground.
     */
    private final RiftLayout rift = RiftLayout.I;

    public RiftBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    @Override
    protected BlockState wall(RandomSource r) {
        int k = r.m_188503_(10);
        return k < 5 ? s(Blocks.f_152589_) : k < 8 ? s(Blocks.f_152594_) : s(Blocks.f_50492_);
    }

    @Override protected BlockState pillar() { return s(Blocks.f_50441_); }
    @Override protected BlockState lamp() { return s(Blocks.f_50682_); }

    @Override
    protected BlockState crown(int i) {
        // Indices 0, 3, 6 and so on get the lamp block, and the rest get the other block.
        return (i % 3 == 0) ? s(Blocks.f_50682_) : s(Blocks.f_152490_);
    }

    @Override protected BlockState altar(boolean core) { return core ? s(Blocks.f_50724_) : s(Blocks.f_50723_); }
    @Override protected ResourceLocation arenaLoot() { return ARENA_LOOT; }

    @Override
    protected void extras(RegionBuilder.Clip clip) {
        int range = 38;
        // The range must match RiftLayout's cell size of 38. cx * range is a cell's minimum
        // corner, which spireCell floors back to the same cell. The Z bounds give cells -6 through
        // 5.
        for (int cx = Math.floorDiv(L.minX, range); cx <= Math.floorDiv(L.maxX, range); cx++)
            for (int cz = Math.floorDiv(-192, range); cz <= Math.floorDiv(192, range); cz++) {
                if (!rift.spireCell(cx * range, cz * range)) continue;
                int[] c = rift.spireCenter(cx, cz);
                int mx = c[0], mz = c[1];
                // The ±5 box covers the widest layer, radius 3, so cells whose spire cannot touch
                // this clip are skipped.
                if (!clip.overlaps(mx - 5, mz - 5, mx + 5, mz + 5)) continue;
                // keep spires clear of the camp, the arena and the central avenue
                if (FrontLayout.dist(mx, mz, L.cx, 150) < 40 || FrontLayout.dist(mx, mz, L.cx, L.arenaZ) < 60 || Math.abs(mx - L.cx) < 12)
                    continue;
                if (!rift.zone(mx, mz).equals("crystal")) continue;
                // The height is 14 plus the hash scaled by 14, so a hash of 0.5 gives 21.
                int g = rift.groundY(mx, mz), h = 14 + (int) (Noise.hash(91, cx, cz) * 14.0);
                for (int y = 1; y <= h; y++) {
                    // The radius shrinks with integer division. With h = 21, layers 1–6 get radius
                    // 3, layers 7–13 get 2, and layers 14–21 get 1.
                    int rr = Math.max(1, 3 - y * 3 / h);
                    for (int dx = -rr; dx <= rr; dx++)
                        for (int dz = -rr; dz <= rr; dz++) {
                            // The +1 rounds out the disk. At radius 3, (3,1) with a squared
                            // distance of 10 is kept, while (3,2) at 13 is dropped.
                            if (dx * dx + dz * dz > rr * rr + 1) continue;
                            int kx = mx + dx, kz = mz + dz;
                            if (!clip.contains(kx, kz)) continue;
                            // Only the lowest two layers get the checkerboard where dx + dz is
                            // even. A negative odd sum gives -1, so it still fails the test. Above
                            // them, the diagonal banding uses (y + dx) & 3.
                            clip.set(kx, g + y, kz, (y < 3 && (dx + dz) % 2 == 0) ? s(Blocks.f_152491_)
                                    : (((y + dx) & 3) == 0) ? s(Blocks.f_152497_) : s(Blocks.f_152490_));
                        }
                }
                // The cap sits one block above the top layer.
                clip.set(mx, g + h + 1, mz, s(Blocks.f_50489_));
                // (mx+3, g+1) lies inside the base disk, so the barrel overwrites a column block
                // placed just before it.
                if (clip.contains(mx + 3, mz)) clip.barrel(mx + 3, g + 1, mz, SPIRE_LOOT, rand(mx, 2, mz));
            }
    }
}
