package com.talnolix.rift.dream.haven;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Builds a haven into its footprint: flat ground with paving in the worked
 * zones, the ring wall with its corner towers and gatehouse, a plaza fountain,
 * lamp posts along the street, the gate's waygate, and one pavilion per keeper
 * role.
 */
public final class HavenBuilder extends RegionBuilder {
    private final HavenRegion owner;
    private final Haven haven;
    private final int cx;

    public HavenBuilder(HavenRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
        this.owner = region;
        this.haven = region.haven;
        this.cx = haven.cx();
    }

    private static BlockState s(Block b) {
        return b.m_49966_();
    }

    @Override
    protected void column(int x, int z) {
        int ground = HavenLayout.groundY(x, z, cx);

        // base layers, then the haven's subsoil right under the surface
        String zone = HavenLayout.zone(x, z, cx);
        RandomSource rand = rand(x, 0, z);
        // With the ground at 80, y 49-76 are base layers (one block for 49-50, another above),
        // 77-79 subsoil, 80 the surface.
        for (int y = 49; y <= ground - 4; y++) {
            set(x, y, z, y <= 50 ? s(Blocks.f_50752_) : s(Blocks.f_50069_));
        }
        // Math.max keeps the subsoil from starting below the base floor of 49 if the ground ever
        // sits lower.
        for (int y = Math.max(49, ground - 3); y < ground; y++) {
            set(x, y, z, s(haven.sub));
        }

        // Every zone except "outskirts" counts as worked ground.
        boolean worked = zone.equals("plaza") || zone.equals("street")
                || zone.equals("gate") || zone.equals("shops");
        int ring = HavenLayout.ring(x, z, cx);
        boolean tower = HavenLayout.tower(x, z, cx);
        boolean gate = HavenLayout.gatehouse(x, z, cx);
        if (ring >= HavenLayout.WALL_IN || tower || gate) {
            // Towers beat the gatehouse, which beats plain wall; ring 93-96 outside the wall
            // proper gets height 0, just a ground-level apron of wall blocks.
            int wallTop = tower ? HavenLayout.TOWER_H
                    : gate ? HavenLayout.GATEHOUSE_H
                    : (ring <= HavenLayout.WALL_OUT ? HavenLayout.WALL_H : 0);
            set(x, ground, z, s(haven.wall));
            for (int y = 1; y <= wallTop; y++) {
                // Every eighth layer is a belt course: y 8, 16 and 24 on a 24-high wall, so the
                // plain wall's top layer is always belt.
                boolean belt = y % 8 == 0;
                BlockState c = belt ? s(Blocks.f_50222_)
                        : rand.m_188503_(7) == 0 ? s(haven.paving) : s(haven.wall);
                // openings along the inner face of the wall
                if (!tower && !gate && ring == HavenLayout.WALL_IN
                        && (y == 12 || y == 13) && ((x + z) & 3) == 0) {
                    c = s(Blocks.f_50016_);
                }
                set(x, ground + y, z, c);
            }
            if (wallTop > 0) {
                // Coping marks the outer and inner faces: towers at |dx| or |z| of 83 or at least
                // 94, the gatehouse at z 85, z 94 and up, and |dx| 6; it is placed only where x +
                // z is even, giving alternating merlons.
                boolean coping = tower
                        ? (Math.abs(x - cx) >= 94 || Math.abs(z) >= 94
                                || Math.abs(x - cx) == 83 || Math.abs(z) == 83)
                        : gate ? (z >= 94 || z == 85 || Math.abs(x - cx) == 6)
                        : (ring == HavenLayout.WALL_OUT || ring == HavenLayout.WALL_IN);
                if (coping && ((x + z) & 1) == 0) {
                    set(x, ground + wallTop + 1, z, s(haven.wall));
                }
                // HALF - 7 = 89, a single column per corner tower.
                if (tower && Math.abs(x - cx) == HavenLayout.HALF - 7
                        && Math.abs(z) == HavenLayout.HALF - 7) {
                    set(x, ground + wallTop + 1, z, s(haven.glow));
                    set(x, ground + wallTop + 2, z, s(Blocks.f_50681_));
                } else if (!tower && !gate && ring == HavenLayout.WALL_IN
                        && ((x + z) % 8 == 0)) {
                    set(x, ground + wallTop + 1, z, s(Blocks.f_50681_));
                }
            }
        } else if (ring >= HavenLayout.WALL_IN - 5 && !worked) {
            set(x, ground, z, rand.m_188503_(10) < 7 ? s(haven.paving) : s(Blocks.f_50222_));
        } else if (worked) {
            // Worked ground mixes 60% paving, 20% wall block, 20% of the third block.
            int mix = rand.m_188503_(10);
            set(x, ground, z, mix < 6 ? s(haven.paving)
                    : mix < 8 ? s(haven.wall) : s(Blocks.f_50222_));
        } else {
            set(x, ground, z, s(haven.top));
        }
    }

    @Override
    protected void decorate(Clip c) {
        // Later pieces overwrite earlier ones where they share a block.
        fountain(c);
        street(c);
        gate(c);
        for (int i = 0; i < haven.roles.size(); i++) {
            shop(c, i, haven.roles.get(i));
        }
    }

    /**
     * Drops anything outside this clip's columns, so each feature can be drawn whole and only its
     * share lands here.
     */
    private void put(Clip c, int x, int y, int z, BlockState st) {
        if (!c.contains(x, z)) {
            return;
        }
        c.set(x, y, z, st);
    }

    /**
     * Corners may come in either order; both X and Z ranges are inclusive, and y0..y1 pass
     * straight to fill.
     */
    private void box(Clip c, int x0, int y0, int z0, int x1, int y1, int z1, BlockState st) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                if (!c.contains(x, z)) {
                    continue;
                }
                c.fill(x, y0, z, x, y1, z, st);
            }
        }
    }

    private void lampPost(Clip c, int x, int z) {
        // Assumes flat ground: log at 81, posts at 82-83, top block at 84.
        int base = HavenLayout.Y + 1;
        put(c, x, base, z, s(haven.log));
        box(c, x, base + 1, z, x, base + 2, z, s(Blocks.f_50132_));
        put(c, x, base + 3, z, s(Blocks.f_50681_));
    }

    /** The block's default state, set to a top or bottom slab when it is a slab. */
    private BlockState slab(Block b, boolean top) {
        BlockState st = s(b);
        return st.m_61138_(SlabBlock.f_56353_)
                ? st.m_61124_(SlabBlock.f_56353_, top ? SlabType.TOP : SlabType.BOTTOM) : st;
    }

    private void fountain(Clip c) {
        // The ±8 box covers the basin and the four corner lamp posts.
        if (!c.overlaps(cx - 8, -8, cx + 8, 8)) {
            return;
        }
        int cy = HavenLayout.Y + 1;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Rim where 2.4 <= d <= 3.4, inner block below 2.4: (2,2) at d ≈ 2.83 is rim,
                // (1,2) at ≈ 2.24 is inner, (3,2) at ≈ 3.61 is left alone.
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > 3.4) continue;
                if (d >= 2.4) {
                    put(c, cx + dx, cy, dz, s(haven.wall));
                } else {
                    put(c, cx + dx, cy, dz, s(Blocks.f_49990_));
                }
            }
        }
        // The centre column replaces the inner block at (cx, 0) and rises to 84, with the glow
        // block at 85.
        box(c, cx, cy, 0, cx, cy + 3, 0, s(haven.wall));
        put(c, cx, cy + 4, 0, s(haven.glow));
        for (int[] o : new int[][] {{-8, -8}, {8, -8}, {-8, 8}, {8, 8}}) {
            lampPost(c, cx + o[0], o[1]);
        }
    }

    private void street(Clip c) {
        // lamp posts flank the street between the plaza and the gate
        for (int z = HavenLayout.PLAZA_R + 4; z < HavenLayout.GATE_Z - 8; z += 8) {
            for (int side : new int[] {-1, 1}) {
                lampPost(c, cx + side * (HavenLayout.STREET_HALF + 2), z);
            }
        }
    }

    private void gate(Clip c) {
        if (!c.overlaps(cx - 12, HavenLayout.GATE_Z - 12,
                cx + 12, HavenLayout.GATE_Z + 12)) {
            return;
        }
        // the haven's first waygate stands at the gate
        waygate(c, owner.waygates().get(0));
        // lamp posts flank the approach
        for (int side : new int[] {-1, 1}) {
            // Posts at cx ± 7, at z 70 and 63.
            lampPost(c, cx + side * (HavenLayout.STREET_HALF + 5),
                    HavenLayout.GATE_Z);
            lampPost(c, cx + side * (HavenLayout.STREET_HALF + 5),
                    HavenLayout.GATE_Z - 7);
        }
    }

    /**
     * Maps slot frame to world: v runs along the facing toward the front, u along (-fac[1],
     * fac[0]). For slot {0, -34} with facing (0, 1): x = cx - u, z = -34 + v.
     */
    private int wx(int slotX, int[] fac, int u, int v) {
        return cx + slotX + u * -fac[1] + v * fac[0];
    }

    private int wz(int slotZ, int[] fac, int u, int v) {
        return slotZ + u * fac[0] + v * fac[1];
    }

    /**
     * A pavilion for one role slot, laid out in the slot's facing frame: plank
     * floor and roof, walls with windows and a door at the front, a slab
     * overhang, a striped awning on posts, a counter with the role's counter
     * block, the role's two station blocks, and hanging lanterns.
     */
    private void shop(Clip c, int slot, Role role) {
        int[] pos = HavenLayout.SLOTS[slot];
        int[] fac = HavenLayout.facing(pos[0], pos[1]);
        int r = HavenLayout.SHOP_HALF;
        int base = HavenLayout.Y + 1;
        // The r + 5 margin covers the overhang at r + 1 and the awning out to r + 2.
        if (!c.overlaps(cx + pos[0] - r - 5, pos[1] - r - 5,
                cx + pos[0] + r + 5, pos[1] + r + 5)) {
            return;
        }
        int slotX = pos[0];
        int slotZ = pos[1];
        BlockState def = s(haven.wall);
        BlockState plank = s(haven.planks);
        BlockState postB = s(haven.log);
        for (int u = -r - 1; u <= r + 1; u++) {
            for (int v = -r - 1; v <= r + 1; v++) {
                int x = wx(slotX, fac, u, v);
                int z = wz(slotZ, fac, u, v);
                int au = Math.abs(u);
                int av = Math.abs(v);
                if (au <= r && av <= r) {
                    // the pavilion floor, at ground level
                    put(c, x, base - 1, z, plank);
                    boolean rim = au == r || av == r;
                    boolean corner = au == r && av == r;
                    if (rim) {
                        // The three-wide front opening stays empty up to 83; y 84 is the lintel.
                        // Windows sit on the sides and back, never on a corner.
                        boolean door = v == r && au <= 1;
                        boolean window = (au == r && av <= 1) || (v == -r && au <= 1);
                        for (int y = 1; y <= 4; y++) {
                            if (door && y <= 3) continue;
                            if (window && (y == 2 || y == 3)) {
                                put(c, x, base - 1 + y, z, s(Blocks.f_50185_));
                            } else {
                                put(c, x, base - 1 + y, z, corner ? postB : def);
                            }
                        }
                    }
                    put(c, x, base + 4, z, plank);
                } else {
                    // the overhang's edge tiled out of the haven's slabs
                    put(c, x, base + 4, z, slab(haven.slab, false));
                }
            }
        }
        // awning cloth: two striped rows past the open front
        for (int u = -2; u <= 2; u++) {
            for (int v = r + 1; v <= r + 2; v++) {
                put(c, wx(slotX, fac, u, v), base + 3, wz(slotZ, fac, u, v),
                        s((u & 1) == 0 ? haven.awningA : haven.awningB));
            }
        }
        // awning posts at the outer edge, with a hanging lantern between them
        for (int u : new int[] {-2, 2}) {
            box(c, wx(slotX, fac, u, r + 2), base, wz(slotZ, fac, u, r + 2),
                    wx(slotX, fac, u, r + 2), base + 2, wz(slotZ, fac, u, r + 2), s(Blocks.f_50132_));
        }
        // Hangs at 83, directly under the awning cloth at 84.
        put(c, wx(slotX, fac, 0, r + 2), base + 2, wz(slotZ, fac, 0, r + 2),
                s(Blocks.f_50681_).m_61124_(LanternBlock.f_153459_, true));
        // the counter, one block tall, with the role's counter block in the middle
        for (int u = -r + 1; u <= r - 1; u++) {
            put(c, wx(slotX, fac, u, 1), base, wz(slotZ, fac, u, 1),
                    s(Math.abs(u) <= 1 ? role.counter : haven.wall));
        }
        // Stations sit in the back corners at u ±3, v -3, leaving the post at u 0 clear.
        put(c, wx(slotX, fac, -r + 1, 1 - r), base, wz(slotZ, fac, -r + 1, 1 - r), s(role.stationA));
        put(c, wx(slotX, fac, r - 1, 1 - r), base, wz(slotZ, fac, r - 1, 1 - r), s(role.stationB));
        // hanging lanterns inside the stall, toward the front
        for (int u : new int[] {-r + 1, r - 1}) {
            put(c, wx(slotX, fac, u, r - 1), base + 3, wz(slotZ, fac, u, r - 1),
                    s(Blocks.f_50681_).m_61124_(LanternBlock.f_153459_, true));
        }
        // a hanging lantern over the middle of the stall
        put(c, wx(slotX, fac, 0, 0), base + 3, wz(slotZ, fac, 0, 0),
                s(Blocks.f_50681_).m_61124_(LanternBlock.f_153459_, true));
    }
}
