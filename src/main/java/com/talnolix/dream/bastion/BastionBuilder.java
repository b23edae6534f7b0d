/*
 * Builds the terrain and structures of a region whose layout is centred on the fixed world offset
 * (CX, CZ). Most BastionLayout queries get local coordinates, made by subtracting CX and CZ.
 * column() fills one world column from the layout's ground height, zone and edge distance, and
 * asks waterFrom() whether to flood it. decorate() then draws features into a Clip in a fixed
 * order, so a later feature overwrites blocks an earlier one set in the same spot. Each feature's
 * rand or hash call gets its own salt number, so features that share a coordinate draw separate
 * values.
 */
package com.talnolix.dream.bastion;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.RiftHooks;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class BastionBuilder extends RegionBuilder {

    /**
     * World coordinates of the layout origin; a local position (lx, lz) is always (x - CX, z -
     * CZ).
     */
    private static final int CX = 4096;
    private static final int CZ = -4096;
    /**
     * Shared width: column() gives tops a single stone block when the edge distance is below this,
     * and trees() keeps trunks at least this far from the road.
     */
    private static final int ROAD_CLEAR = 6;

    BastionBuilder(BastionRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    @Override
    protected int waterTop() {
        // Water surface height; the same 62 appears as a literal in waterFrom, in the depth check
        // in column and in the causeway deck.
        return 62;
    }

    @Override
    protected int waterFrom(int x, int z) {
        int lx = x - CX, lz = z - CZ;
        int g = BastionLayout.ground(lx, lz);
        // Water starts just above the ground, but only where the ground is below the surface and
        // within 3 of the lake; MIN_VALUE means no water. Example: ground 58 at lake distance 1.5
        // gives 59.
        return g < 62 && BastionLayout.lakeDistance(lx, lz) < 3.0 ? g + 1 : Integer.MIN_VALUE;
    }

    @Override
    protected void column(int x, int z) {
        int lx = x - CX, lz = z - CZ;
        int g = BastionLayout.ground(lx, lz);
        BastionLayout.Zone zone = BastionLayout.zoneAt(x, z);
        int edge = BastionLayout.edgeDistance(lx, lz);
        // Columns within 2 of the edge whose ground is below 48 are left untouched.
        if (edge < 2 && g < 48) return;

        RandomSource r = rand(x, z, 1);
        // The stone foundation reaches 14 below the ground, minus a rounded fractal offset scaled
        // by 8, but never below y 40. Example: ground 70 with fractal 0.5 gives 70 - 14 - 4 = 52.
        int bottom = Math.max(40, g - 14 - (int) Math.round(8 * fractal(seed, lx, lz, 40.0, 2, 3)));
        // Within 24 of the edge the floor is raised to g - 4 - 3·edge, so the underside tapers
        // toward the rim. Example: edge 5 at ground 70 lifts it to at least 51.
        if (edge < 24) bottom = Math.max(bottom, g - 4 - edge * 3);
        // The cap at g - 2 keeps the taper from pushing the bottom above the subsoil band.
        bottom = Math.min(bottom, g - 2);
        for (int y = bottom; y <= g - 4; y++) {
            set(x, y, z, r.m_188501_() < 0.8F ? Blocks.f_50069_.m_49966_() : Blocks.f_50334_.m_49966_());
        }

        boolean lake = zone == BastionLayout.Zone.LAKE || zone == BastionLayout.Zone.CAUSEWAY;
        boolean bank = zone == BastionLayout.Zone.SHORE;
        BlockState sub = lake ? Blocks.f_50129_.m_49966_() : Blocks.f_50493_.m_49966_();
        // Up to three subsoil layers sit under the top block, never starting below the foundation
        // bottom. Lake and causeway columns get a different block from the rest.
        for (int y = Math.max(bottom, g - 3); y < g; y++) set(x, y, z, sub);

        BlockState top;
        float f = r.m_188501_();
        // The branches are checked in order: lake, then road, then shore no higher than 63, then
        // near-edge, then the general mix. In the lake branch, draws split 50%, 35% and 15% across
        // three blocks.
        if (lake) {
            top = f < 0.5F ? Blocks.f_49994_.m_49966_() : f < 0.85F ? Blocks.f_49992_.m_49966_() : Blocks.f_50129_.m_49966_();
        } else if (zone == BastionLayout.Zone.ROAD) {
            top = f < 0.5F ? Blocks.f_152481_.m_49966_() : f < 0.8F ? Blocks.f_50652_.m_49966_() : Blocks.f_49994_.m_49966_();
        } else if (bank && g <= 63) {
            top = f < 0.6F ? Blocks.f_49992_.m_49966_() : Blocks.f_49994_.m_49966_();
        } else if (edge < ROAD_CLEAR) {
            top = Blocks.f_50069_.m_49966_();
        } else {
            top = f < 0.7F ? Blocks.f_50440_.m_49966_() : f < 0.9F ? Blocks.f_50599_.m_49966_() : Blocks.f_50546_.m_49966_();
        }
        set(x, g, z, top);

        int from = waterFrom(x, z);
        // Flooded columns end here with no ground plants. At depth 3 or more (ground at 59 or
        // lower), 8% of them also get a block just above the ground.
        if (from != Integer.MIN_VALUE) {
            water(x, z, from);
            if (62 - g >= 3 && r.m_188501_() < 0.08F) set(x, g + 1, z, Blocks.f_50037_.m_49966_());
            return;
        }

        // Only the first two blocks of the general mix take plants. Of the draw v, 18% and 8% go
        // to two plants and 1% and 0.5% to two rarer ones.
        if (top.m_60713_(Blocks.f_50440_) || top.m_60713_(Blocks.f_50599_)) {
            if (zone == BastionLayout.Zone.CITADEL) return; // 城塞内不长草木
            float v = r.m_188501_();
            if (v < 0.18F) set(x, g + 1, z, Blocks.f_50034_.m_49966_());
            else if (v < 0.26F) set(x, g + 1, z, Blocks.f_50035_.m_49966_());
            else if (v < 0.27F) set(x, g + 1, z, Blocks.f_50072_.m_49966_());
            else if (v < 0.275F) set(x, g + 1, z, Blocks.f_50071_.m_49966_());
        }
    }

    @Override
    protected void decorate(Clip c) {
        // The citadel goes last, so its walls and plaza overwrite any trees or lamps that overlap
        // it. Waygates are drawn before it.
        RiftHooks.bastionDecorate(c);
        trees(c);
        roadLamps(c);
        causeway(c);
        isle(c);
        for (Waygate g : region.waygates()) waygate(c, g);
        citadel(c);
    }

    // ===== 中央城塞：高墙 + 副神殿 =====

    private void citadel(Clip c) {
        // The wall rectangle spans local x -40..40 and z -156..-100, which is 81 by 57 blocks.
        int x0 = CX - 40, x1 = CX + 40;
        int z0 = CZ - 156, z1 = CZ - 100;
        // y0 is the courtyard floor. Walls fill y0+1 to y0+16, and their crenels sit one block
        // higher.
        int y0 = 74, h = 16; // 墙顶 y0+17
        // A margin of 4 covers the corner towers (radius 3) and the ladders placed one block
        // outside the wall.
        if (!c.overlaps(x0 - 4, z0 - 4, x1 + 4, z1 + 4)) return;
        int cx = CX, cz = CZ - 128;

        // 外墙圈（南门、东门）
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!c.contains(x, z)) continue;
                // The wall is two blocks thick on each side.
                boolean wall = x <= x0 + 1 || x >= x1 - 1 || z <= z0 + 1 || z >= z1 - 1;
                RandomSource r = rand(x, z, 11);
                boolean southGate = z >= z1 - 1 && Math.abs(x - cx) <= 3;
                boolean eastGate = x >= x1 - 1 && Math.abs(z - cz) <= 3;
                if (wall) {
                    for (int y = y0 + 1; y <= y0 + h; y++) {
                        boolean open = (southGate || eastGate) && y <= y0 + 7;
                        c.set(x, y, z, open ? Blocks.f_50016_.m_49966_() : wallStone(r));
                    }
                    boolean outer = x == x0 || x == x1 || z == z0 || z == z1;
                    // Crenels go only on the outermost ring, on every other block by the parity of
                    // x + z.
                    if (outer && ((x + z) & 1) == 0) c.set(x, y0 + h + 1, z, Blocks.f_50609_.m_49966_());
                    c.set(x, y0, z, Blocks.f_50222_.m_49966_());
                } else {
                    // The courtyard floor uses one block where x + z is a multiple of 7. Elsewhere
                    // it mixes 20% of a second block into the base. The three blocks above are
                    // cleared to air.
                    c.set(x, y0, z, (x + z) % 7 == 0 ? Blocks.f_50387_.m_49966_()
                            : (r.m_188501_() < 0.2F ? Blocks.f_50224_.m_49966_() : Blocks.f_50222_.m_49966_()));
                    for (int y = y0 + 1; y <= y0 + 3; y++) c.set(x, y, z, Blocks.f_50016_.m_49966_());
                }
            }
        }

        // 四角塔
        for (int tx : new int[]{x0, x1}) for (int tz : new int[]{z0, z1}) {
            // Each corner gets a 7×7 tower of radius 3, 24 high, which is 8 above the wall.
            tower(c, tx, tz, y0, h + 8, 3);
        }

        // 南门、东门上方的平台（两侧带梯子）
        for (int dx = -4; dx <= 4; dx++) {
            // A 9-wide walkway at y0+8 spans each gate opening. Ladders at its two ends run from
            // y0+9 to y0+13 on the outside face.
            c.set(cx + dx, y0 + 8, z1, Blocks.f_50225_.m_49966_());
            if (Math.abs(dx) == 4) for (int y = y0 + 9; y <= y0 + 13; y++) c.set(cx + dx, y, z1 + 1, Blocks.f_50108_.m_49966_());
        }
        for (int dz = -4; dz <= 4; dz++) {
            c.set(x1, y0 + 8, cz + dz, Blocks.f_50225_.m_49966_());
            if (Math.abs(dz) == 4) for (int y = y0 + 9; y <= y0 + 13; y++) c.set(x1 + 1, y, cz + dz, Blocks.f_50108_.m_49966_());
        }

        // 南门、东门上方各一盏火把
        c.set(cx, y0 + 9, z1 + 1, Blocks.f_50074_.m_49966_());
        c.set(x1 + 1, y0 + 9, cz, Blocks.f_50074_.m_49966_());

        // 副神殿：一座朴素的四层石塔
        int kz = cz - 8, kh = 9;
        for (int x = cx - kh; x <= cx + kh; x++) {
            for (int z = kz - kh; z <= kz + kh; z++) {
                boolean wall = Math.abs(x - cx) == kh || Math.abs(z - kz) == kh;
                RandomSource r = rand(x, z, 12);
                for (int y = y0 + 1; y <= y0 + 26; y++) {
                    // The door is 3 wide and 4 high in the south face. Every non-wall block inside
                    // the keep is set to air.
                    boolean door = z == kz + kh && Math.abs(x - cx) <= 1 && y <= y0 + 4;
                    // Windows appear at heights 12, 18 and 24 above y0, on wall blocks where x + z
                    // is a multiple of 4.
                    boolean window = wall && y > y0 + 6 && (y - y0) % 6 == 0 && (x + z) % 4 == 0;
                    c.set(x, y, z, wall && !door
                            ? (window ? Blocks.f_50183_.m_49966_() : wallStone(r))
                            : Blocks.f_50016_.m_49966_());
                }
                c.set(x, y0, z, Blocks.f_50387_.m_49966_());
                // 楼板，梯子处留口
                for (int floor = 8; floor < 26; floor += 8) {
                    // Floors sit at 8 and 16 and 24. Each leaves a 3×3 hole centred two blocks in
                    // from the east wall, and that hole contains the ladder column cx+kh-1.
                    if (!wall && (Math.abs(x - cx - kh + 2) > 1 || Math.abs(z - kz) > 1)) c.set(x, y0 + floor, z, Blocks.f_50741_.m_49966_());
                }
                // The roof is at y0+27, with crenels at y0+28 on every other wall block.
                c.set(x, y0 + 26 + 1, z, Blocks.f_50222_.m_49966_());
                if (wall && ((x + z) & 1) == 0) c.set(x, y0 + 26 + 2, z, Blocks.f_50609_.m_49966_());
            }
        }
        for (int y = y0 + 1; y <= y0 + 26; y++) c.set(cx + kh - 1, y, kz, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.WEST));
        c.set(cx, y0 + 1, kz - kh + 2, Blocks.f_50683_.m_49966_());
        for (int dz = -3; dz <= 3; dz++) {
            c.set(cx - 4, y0 + 1, kz + dz, Blocks.f_50741_.m_49966_());
            c.set(cx + 4, y0 + 1, kz + dz, Blocks.f_50741_.m_49966_());
        }
        // Both chests stand side by side in the northwest interior corner of the ground floor.
        c.chest(cx - kh + 1, y0 + 1, kz - kh + 1, Direction.SOUTH, BastionLoot.loot(BastionLoot.Kind.STORES), rand(cx, kz, 13));
        c.chest(cx - kh + 2, y0 + 1, kz - kh + 1, Direction.SOUTH, BastionLoot.loot(BastionLoot.Kind.ARMOURY), rand(cx, kz, 14));
        for (int[] o : new int[][]{{-6, 3}, {6, 3}, {-6, -5}, {6, -5}}) {
            c.set(cx + o[0], y0 + 6, kz + o[1], Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }

        // 广场装饰：六根矮柱顶上放灯
        for (int[] o : new int[][]{{-12, 10}, {12, 10}, {-12, -2}, {12, -2}, {-24, 6}, {24, 6}}) {
            c.set(cx + o[0], y0 + 1, cz + o[1], Blocks.f_50609_.m_49966_());
            c.set(cx + o[0], y0 + 2, cz + o[1], Blocks.f_50609_.m_49966_());
            c.set(cx + o[0], y0 + 3, cz + o[1], Blocks.f_50681_.m_49966_());
        }
        c.set(cx, y0 + 1, cz + 18, Blocks.f_50683_.m_49966_());
    }

    /**
     * Draws a hollow square tower of half-width r. The rand key mixes y into z, so wall stone
     * varies along the height.
     */
    private void tower(Clip c, int tx, int tz, int y0, int h, int r) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            boolean wall = Math.max(Math.abs(dx), Math.abs(dz)) == r;
            for (int y = y0 + 1; y <= y0 + h; y++)
                c.set(tx + dx, y, tz + dz, wall ? wallStone(rand(tx + dx, (tz + dz) * 31 + y, 15)) : Blocks.f_50016_.m_49966_());
            // This overwrites the top layer of the whole square, walls included, to make a solid
            // cap.
            c.set(tx + dx, y0 + h, tz + dz, Blocks.f_50222_.m_49966_());
            if (wall && ((dx + dz) & 1) == 0) c.set(tx + dx, y0 + h + 1, tz + dz, Blocks.f_50609_.m_49966_());
        }
        c.set(tx, y0 + h + 1, tz, Blocks.f_50683_.m_49966_());
    }

    // ===== 栈桥：跨过湖面的一段堤 =====

    private void causeway(Clip c) {
        // The causeway runs along local z 30 from x -11 to SHORE_CROSSING, and is 3 blocks wide.
        int from = CX - 11, to = CX + BastionLayout.SHORE_CROSSING;
        int z0 = CZ + 30;
        if (!c.overlaps(from, z0 - 2, to, z0 + 2)) return;
        int wy = 62; // 板面与湖面齐平——走在水面上
        for (int x = from; x <= to; x++) {
            // The gap test hashes only x, so a sunk span covers all three rows. About one column
            // in 7 drops one block below the surface.
            boolean sunk = Math.floorMod(hash(x, 0, 21), 7L) == 0; // 栈板缺口
            for (int dz = -1; dz <= 1; dz++) {
                int z = z0 + dz;
                if (!c.contains(x, z)) continue;
                int bed = BastionLayout.ground(x - CX, z - CZ);
                int deck = sunk ? wy - 1 : wy;
                RandomSource r = rand(x, z, 22);
                // 入水的桩（每隔五格一根）
                for (int y = bed + 1; y < deck; y++)
                    if (Math.floorMod(x, 5) == 0) c.set(x, y, z, Blocks.f_50223_.m_49966_());
                c.set(x, deck, z, r.m_188501_() < 0.3F ? Blocks.f_50223_.m_49966_() : Blocks.f_50222_.m_49966_());
                // 清空板面上方一格
                if (!sunk) c.set(x, deck + 1, z, Blocks.f_50016_.m_49966_());
            }
        }
    }

    // ===== 湖中小岛 =====

    private void isle(Clip c) {
        // The isle sits on the causeway's line at local x -24, beyond the causeway's west end at
        // -11. Its surface is at 66, four above the water.
        int ix = CX - 24, iz = CZ + 30;
        int y0 = 66;
        if (!c.overlaps(ix - 14, iz - 14, ix + 14, iz + 14)) return;
        // 岛面：圆盘，中心一小圈换材质
        for (int dx = -10; dx <= 10; dx++) for (int dz = -10; dz <= 10; dz++) {
            int d2 = dx * dx + dz * dz;
            // Only points within radius 10 form the disc. Points within radius 3 take a different
            // floor block, and six blocks of air are cleared above the whole disc.
            if (d2 > 100) continue;
            RandomSource r = rand(ix + dx, iz + dz, 31);
            c.set(ix + dx, y0, iz + dz, d2 <= 9 ? Blocks.f_50378_.m_49966_()
                    : (r.m_188501_() < 0.5F ? Blocks.f_50223_.m_49966_() : Blocks.f_50222_.m_49966_()));
            for (int y = y0 + 1; y <= y0 + 6; y++) c.set(ix + dx, y, iz + dz, Blocks.f_50016_.m_49966_());
        }
        // 岛缘不规则石块
        for (int k = 0; k < 10; k++) {
            // Ten stones stand at 36-degree steps on radius 9. Each is 2 to 7 high, and those of 6
            // or more get a block on top.
            double a = k * Math.PI / 5.0;
            int px = ix + (int) Math.round(Math.cos(a) * 9), pz = iz + (int) Math.round(Math.sin(a) * 9);
            int hgt = 2 + (int) Math.floorMod(hash(px, pz, 32), 6L);
            for (int y = y0 + 1; y <= y0 + hgt; y++) c.set(px, y, pz, Blocks.f_50377_.m_49966_());
            if (hgt >= 6) c.set(px, y0 + hgt + 1, pz, Blocks.f_50386_.m_49966_());
        }
        c.set(ix, y0 + 1, iz, Blocks.f_50379_.m_49966_());
        c.set(ix, y0 + 2, iz, Blocks.f_50569_.m_49966_());
        c.chest(ix + 2, y0 + 1, iz - 6, Direction.SOUTH, BastionLoot.loot(BastionLoot.Kind.ISLE), rand(ix, iz, 33));
    }

    // ===== 沿主路放置矮路灯 =====

    private void roadLamps(Clip c) {
        // Walks each pair of consecutive ROAD points, in local coordinates. Along each segment it
        // places a post every 22 blocks from 10, offset 4 to the left along the normal (nx, nz).
        // Example: from (0,0) to (0,50) the normal is (-1,0), giving posts at (-4,10) and (-4,32).
        // Segments shorter than 10 get none.
        int[][] road = BastionLayout.ROAD;
        for (int i = 0; i + 1 < road.length; i++) {
            int[] a = road[i], b = road[i + 1];
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            for (double t = 10; t < len; t += 22) {
                double fx = a[0] + (b[0] - a[0]) * t / len, fz = a[1] + (b[1] - a[1]) * t / len;
                double nx = -(b[1] - a[1]) / len, nz = (b[0] - a[0]) / len;
                int x = CX + (int) Math.round(fx + nx * 4), z = CZ + (int) Math.round(fz + nz * 4);
                if (!c.contains(x, z)) continue;
                int lx = x - CX, lz = z - CZ;
                // Posts are skipped where they would fall in the lake.
                if (BastionLayout.lakeDistance(lx, lz) < 1.0) continue;
                int g = BastionLayout.ground(lx, lz);
                c.set(x, g + 1, z, Blocks.f_50274_.m_49966_());
                c.set(x, g + 2, z, Blocks.f_50274_.m_49966_());
                c.set(x, g + 3, z, Blocks.f_50681_.m_49966_());
            }
        }
    }

    // ===== 林木（只在林带）=====

    private void trees(Clip c) {
        int pitch = 7;
        // Tree sites come from a 7-block grid in layout space, widened by one cell on each side of
        // the clip. A tree whose trunk lies just outside the clip can still reach in.
        for (int i = Math.floorDiv(c.x0 - CX, pitch) - 1; i <= Math.floorDiv(c.x1 - CX, pitch) + 1; i++)
            for (int j = Math.floorDiv(c.z0 - CZ, pitch) - 1; j <= Math.floorDiv(c.z1 - CZ, pitch) + 1; j++) {
                long h = hash(i, j, 41);
                // 55% of cells hold a tree. Two separate byte ranges of the cell hash shift it by
                // 0 to 4 blocks on each axis.
                if (Math.floorMod(h, 100) < 55) {
                    int lx = i * pitch + Math.floorMod(h >>> 8, 5);
                    int lz = j * pitch + Math.floorMod(h >>> 16, 5);
                    int x = CX + lx, z = CZ + lz;
                    BastionLayout.Zone zone = BastionLayout.zoneAt(x, z);
                    if (zone != BastionLayout.Zone.FOREST || BastionLayout.roadDistance(lx, lz) < ROAD_CLEAR
                            || BastionLayout.inCitadel(lx, lz, 10) || !c.overlaps(x - 3, z - 3, x + 3, z + 3)) continue;
                    RandomSource r = rand(x, z, 42);
                    tree(c, x, BastionLayout.ground(lx, lz), z, r);
                }
            }
    }

    private void tree(Clip c, int x, int g, int z, RandomSource r) {
        // 60% are spruce, with trunks of 8 plus r.m_188503_(4). The others use 6 as the base.
        boolean spruce = r.m_188501_() < 0.6F;
        BlockState log = spruce ? Blocks.f_50000_.m_49966_() : Blocks.f_50004_.m_49966_();
        BlockState leaves = (spruce ? Blocks.f_50051_ : Blocks.f_50055_).m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        int hgt = (spruce ? 8 : 6) + r.m_188503_(4);
        for (int y = g + 1; y <= g + hgt; y++) c.set(x, y, z, log);
        if (spruce) {
            for (int y = g + 3; y <= g + hgt + 1; y++) {
                // The spruce radius shrinks toward the top, odd y loses one, and the cap is 3.
                // Example: trunk 8 on ground 0 gives radius 2, 2, 1, 1, 0, 0 at y 3 to 8. The
                // trunk column takes leaves only above the trunk top.
                int rad = Math.max(0, ((g + hgt + 1) - y) / 2 - (y % 2));
                rad = Math.min(rad, 3);
                for (int dx = -rad; dx <= rad; dx++) for (int dz = -rad; dz <= rad; dz++)
                    if ((dx != 0 || dz != 0 || y > g + hgt) && Math.abs(dx) + Math.abs(dz) <= rad + 1) c.set(x + dx, y, z + dz, leaves);
            }
            c.set(x, g + hgt + 1, z, leaves);
        } else {
            for (int dy = -2; dy <= 1; dy++) {
                // The other crown is four layers, from two below the trunk top to one above it. It
                // has radius 3, then 1 on the top layer, rounded by dx² + dz² ≤ rad² + 1, and it
                // skips the trunk column under the top layer.
                int rad = (dy == 1) ? 1 : 3;
                for (int dx = -rad; dx <= rad; dx++) for (int dz = -rad; dz <= rad; dz++)
                    if (dx * dx + dz * dz <= rad * rad + 1 && !(dx == 0 && dz == 0 && dy < 1))
                        c.set(x + dx, g + hgt + dy, z + dz, leaves);
            }
        }
    }

    private static BlockState wallStone(RandomSource r) {
        // Split of the shared wall mix: 60%, 20%, 13% and 7% across four stones, used by the
        // walls, towers and keep.
        float f = r.m_188501_();
        return f < 0.6F ? Blocks.f_50222_.m_49966_()
                : f < 0.8F ? Blocks.f_50224_.m_49966_()
                : f < 0.93F ? Blocks.f_50223_.m_49966_()
                : Blocks.f_50387_.m_49966_();
    }
}
