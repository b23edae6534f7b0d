/*
 * Builds a nightmare run into a ServerLevel from a plan. build() walks the rooms in order, placing
 * each room and then the six-block corridor east of it, and draws the arena last. door() can later
 * open or shut the arena's west door on its own. Each room, corridor and the arena gets its own
 * LegacyRandomSource, seeded from the plan number and an index, so repeating a build with the same
 * plan and setting repeats every random choice. Surfaces come from pick(), and a room's shape
 * string selects one decorating method that runs after the walls and doorways.
 */
package com.talnolix.nightmare.second;

import com.talnolix.TalnoLix;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/**
 * Places the rooms, corridors and arena of a {@link NightmarePlan} into the level.
 * Surfaces come from the palette slots of the run's {@link NightmareData.Setting}.
 */
public final class NightmareBuilder {
    /**
     * Shape names matched by the switch in room(); "hall" is reached through the default branch,
     * which also catches any name not in this set.
     */
    public static final Set<String> SHAPES = Set.of(
            "hall", "pillars", "bridge", "ring", "terraces",
            "maze", "pool", "crypt", "garden");

    /** Loot table for the chests placed in rooms. */
    public static final ResourceLocation CHEST_LOOT = TalnoLix.id("chests/second_nightmare");

    /**
     * Used by set(); chest() passes 2 itself and door() passes 3 instead.
     */
    private static final int FLAGS = 2; // send to clients, skip neighbour updates

    private final ServerLevel level;
    private final NightmarePlan plan;
    private final NightmareData.Setting s;
    /**
     * True only for a SUMMIT objective; it makes room doorways one block taller and corridor
     * floors rise one block per step.
     */
    private final boolean climb;

    private NightmareBuilder(ServerLevel level, NightmarePlan plan) {
        this.level = level;
        this.plan = plan;
        this.s = plan.setting;
        this.climb = plan.objective.type() == NightmareData.Objective.Type.SUMMIT;
    }

    /** Builds everything. Geometry is deterministic in plan + setting. */
    public static void build(ServerLevel level, NightmarePlan plan, boolean sealArena) {
        // Each room is drawn before its corridor and the arena comes last, so sealing runs after
        // the arena doorway has been cleared.
        NightmareBuilder b = new NightmareBuilder(level, plan);
        for (int i = 0; i < plan.rooms.size(); i++) {
            b.room(i);
            b.corridor(i);
        }
        b.arena(sealArena);
    }

    /** Open or shut the arena door without rebuilding anything else. */
    public static void door(ServerLevel level, NightmarePlan plan, boolean shut) {
        BlockPos d = plan.doorBase();
        // Always takes the first state of the door slot rather than a random one, so every door
        // block matches on each open and shut.
        BlockState door = plan.setting.slot("door", Blocks.f_50723_.m_49966_()).get(0);
        // Covers a 3 by 3 opening, z from -1 to +1 around doorBase and y from 0 to 2 above it,
        // with the door state or with air.
        for (int dz = -1; dz <= 1; dz++)
            for (int dy = 0; dy < 3; dy++)
                level.m_7731_(d.m_7918_(0, dy, dz), shut ? door : AIR(), 3);
    }

    // ------------------------------------------------------------------
    // Rooms
    // ------------------------------------------------------------------

    private void room(int i) {
        NightmareData.Room r = plan.rooms.get(i);
        int[] b = plan.roomBoxes.get(i);
        // Layout is x0, floor y, z0, x1, z1; the interior spans x0..x1 and z0..z1 with walls one
        // block outside, e.g. x0=10, x1=20 puts walls at x=9 and x=21.
        int x0 = b[0], y = b[1], z0 = b[2], x1 = b[3], z1 = b[4];
        int h = r.height();
        // The walking axis is the plan origin's z, which is shared by every room, every corridor
        // and the shape lanes.
        int zc = plan.origin.m_123343_();
        // pick() draws from this stream in loop order, so adding or removing a pick call shifts
        // every later roll in the room, including the chest side.
        RandomSource rand = new LegacyRandomSource(plan.number * 31L + i);

        // floor, roof, walls
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                set(x, y - 1, z, pick("wall", rand));               // foundation
                // Edge cells form the wall ring one block outside the interior and get wall from y
                // up to y+h; interior cells get only a floor block, and the roof at y+h+1 covers
                // both.
                boolean edge = x == x0 - 1 || x == x1 + 1 || z == z0 - 1 || z == z1 + 1;
                if (edge) {
                    for (int yy = y; yy <= y + h; yy++) set(x, yy, z, pick("wall", rand));
                } else {
                    set(x, y, z, pick("floor", rand));
                }
                set(x, y + h + 1, z, pick("roof", rand));
            }
        }
        // lights along both side walls
        for (int x = x0 + 1; x <= x1 - 1; x += 4) {
            set(x, y + 3, z0 - 1, pick("light", rand));
            set(x, y + 3, z1 + 1, pick("light", rand));
        }
        // doorways, three wide and centred on the axis, in the end walls (no west one in the first room)
        int doorTop = climb ? 4 : 3;
        // The doorway is one block taller when climbing because the corridor floor just outside
        // starts at y+1; rows y+1 to y+doorTop are cleared.
        for (int dz = -1; dz <= 1; dz++)
            for (int dy = 1; dy <= doorTop; dy++) {
                if (i > 0) set(x0 - 1, y + dy, zc + dz, AIR());
                set(x1 + 1, y + dy, zc + dz, AIR());
            }

        // Runs after walls and doorways, so anything a shape places inside the box overwrites the
        // plain floor.
        switch (r.shape()) {
            case "pillars" -> pillars(x0, y, z0, x1, z1, h, rand);
            case "bridge"  -> bridge(x0, y, z0, x1, z1, zc, rand);
            case "ring"    -> ring(x0, y, z0, x1, z1, h, zc, rand);
            case "terraces" -> terraces(x0, y, z0, x1, z1, zc, rand);
            case "maze"    -> maze(x0, y, z0, x1, z1, h, zc, rand);
            case "pool"    -> pool(x0, y, z0, x1, z1, zc, rand);
            case "crypt"   -> crypt(x0, y, z0, x1, z1, rand);
            case "garden"  -> garden(x0, y, z0, x1, z1, zc, rand);
            default        -> hall(x0, y, z0, x1, z1, zc, rand);
        }

        if (r.chest()) {
            // Chooses the z0 or z1 edge of the interior for the chest from the room's stream.
            int cz = rand.m_188499_() ? z0 : z1;
            // A two-high strip is cleared along the chest's column from the axis out to the chest,
            // so shape walls or raised steps neither bury it nor cover its lid.
            for (int z = Math.min(cz, zc); z <= Math.max(cz, zc); z++)
                for (int dy = 1; dy <= 2; dy++) set(x1 - 2, y + dy, z, AIR());
            // A chest at z0 faces SOUTH and one at z1 faces NORTH, so its front points toward the
            // axis; e.g. z0=0, z1=10, zc=5 and cz=0 clears z 0..5 at y+1 and y+2 on column x1-2
            // first.
            chest(x1 - 2, y + 1, cz, cz == z0 ? Direction.SOUTH : Direction.NORTH, rand);
        }
    }

    /** Plain hall: an accent line down the axis. */
    private void hall(int x0, int y, int z0, int x1, int z1, int zc, RandomSource r) {
        // Overwrites the floor at height y along the axis for the full interior length.
        for (int x = x0; x <= x1; x++) set(x, y, zc, pick("accent", r));
    }

    private void pillars(int x0, int y, int z0, int x1, int z1, int h, RandomSource r) {
        int n = 0;
        // Pillars sit on a 4-block grid, starting 3 in from the ends and 2 from the side walls;
        // e.g. z0=0, z1=10, origin z=6 gives rows z=2 and z=6, and z=6 is skipped.
        for (int x = x0 + 3; x <= x1 - 3; x += 4)
            for (int z = z0 + 2; z <= z1 - 2; z += 4) {
                if (Math.abs(z - plan.origin.m_123343_()) <= 1) continue; // keep the walking lane clear
                for (int yy = y + 1; yy <= y + h; yy++) set(x, yy, z, pick("pillar", r));
                // The first, third and every other pillar has its block at y+h-1 replaced by a
                // light.
                if (n++ % 2 == 0) set(x, y + h - 1, z, pick("light", r));
            }
    }

    private void bridge(int x0, int y, int z0, int x1, int z1, int zc, RandomSource r) {
        // a meandering walkway over a hazard pit
        int path = zc;
        for (int x = x0 + 2; x <= x1 - 2; x++) {
            // Every fifth column from x0 the walkway centre shifts randomly and is clamped to
            // z0+2..z1-2, keeping its three-wide band inside the room.
            if ((x - x0) % 5 == 0) path = Math.max(z0 + 2, Math.min(z1 - 2, path + r.m_188503_(5) - 2));
            for (int z = z0; z <= z1; z++) {
                // Cells within one block of path stay as walkway; every other cell is dug out two
                // deep above a hazard layer and a wall bottom.
                if (Math.abs(z - path) <= 1) continue;
                set(x, y, z, AIR()); set(x, y - 1, z, AIR());
                set(x, y - 2, z, pick("hazard", r));
                set(x, y - 3, z, pick("wall", r));
                // Where x+z is a multiple of 6, the y-1 layer is refilled with floor, leaving a
                // stub one block below the walkway.
                if ((x + z) % 6 == 0) set(x, y - 1, z, pick("floor", r)); // ledge stubs
            }
        }
    }

    private void ring(int x0, int y, int z0, int x1, int z1, int h, int zc, RandomSource r) {
        // cx is the room's centre x, and rx and rz are the half-sizes plus 0.5; e.g. x0=10, x1=20
        // gives cx=15 and rx=5.5.
        double cx = (x0 + x1) / 2.0, rx = (x1 - x0) / 2.0 + 0.5, rz = (z1 - z0) / 2.0 + 0.5;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                // A normalised ellipse distance where values below 1 are inside; z is measured
                // from the axis zc, not from the room's middle z.
                double d = Math.pow((x - cx) / rx, 2) + Math.pow((z - zc) / rz, 2);
                // Cells outside the ellipse become full-height wall except within one block of the
                // axis, keeping the through lane open; cells with d under 0.08 get accent floor.
                if (d > 1.0 && Math.abs(z - zc) > 1) {
                    for (int yy = y + 1; yy <= y + h; yy++) set(x, yy, z, pick("wall", r));
                } else if (d < 0.08) {
                    set(x, y, z, pick("accent", r));
                }
            }
        set((int) cx, y + 1, zc, pick("light", r));
    }

    private void terraces(int x0, int y, int z0, int x1, int z1, int zc, RandomSource r) {
        int step = 0;
        for (int x = x0 + 2; x <= x1 - 2; x++) {
            // step starts at 0 and becomes 1 at column x0+2, then 2 at x0+6, 0 at x0+10, and so
            // on; each column is raised by step blocks across the whole z width.
            if ((x - x0 - 2) % 4 == 0) step = (step + 1) % 3;          // rise in steps across the room
            for (int z = z0; z <= z1; z++)
                for (int yy = y + 1; yy <= y + step; yy++) set(x, yy, z, pick("floor", r));
        }
    }

    private void maze(int x0, int y, int z0, int x1, int z1, int h, int zc, RandomSource r) {
        // alternating wall slabs walked around from either side
        boolean north = r.m_188499_();
        for (int x = x0 + 3; x <= x1 - 3; x += 4) {
            for (int z = z0; z <= z1; z++) {
                // Each slab leaves a three-block gap at z0..z0+2 or z1-2..z1, and the side flips
                // per slab, so the route zigzags.
                boolean gap = north ? z <= z0 + 2 : z >= z1 - 2;
                if (gap) continue;
                for (int yy = y + 1; yy <= y + h; yy++) set(x, yy, z, pick("wall", r));
            }
            north = !north;
        }
        // Lights hang on the axis every 6 blocks at y+h, the top row of the slabs.
        for (int x = x0 + 1; x <= x1 - 1; x += 6) set(x, y + h, zc, pick("light", r));
    }

    private void pool(int x0, int y, int z0, int x1, int z1, int zc, RandomSource r) {
        for (int x = x0 + 2; x <= x1 - 2; x++)
            for (int z = z0 + 2; z <= z1 - 2; z++) {
                // stepping stones near the axis; the rest of the floor becomes pool
                boolean stone = ((x + z) % 3 == 0 && Math.abs(z - zc) <= 2) || (x % 2 == 0 && Math.abs(z - zc) <= 1);
                // Stones are kept as floor where x+z is divisible by 3 within two blocks of the
                // axis, or where x is even within one block; e.g. every even x on the axis stays
                // floor. The pool also keeps a two-block margin by the walls.
                if (stone) continue;
                set(x, y, z, pick("pool", r));
            }
    }

    private void crypt(int x0, int y, int z0, int x1, int z1, RandomSource r) {
        // Accents stand at y+1 on both side edges every third column; decor is only ever added on
        // the z0 side.
        for (int x = x0 + 1; x <= x1 - 1; x += 3) {
            set(x, y + 1, z0, pick("accent", r));
            set(x, y + 1, z1, pick("accent", r));
            if (r.m_188503_(3) == 0) set(x, y + 2, z0, pick("decor", r));
        }
    }

    private void garden(int x0, int y, int z0, int x1, int z1, int zc, RandomSource r) {
        for (int x = x0 + 1; x <= x1 - 1; x++)
            for (int z = z0 + 1; z <= z1 - 1; z++) {
                // Keeps the three-wide lane along the axis free of plants and pillars.
                if (Math.abs(z - zc) <= 1) continue;
                // One roll per cell: under 9 gives a decor block at y+1, 9 or 10 gives a
                // three-high pillar with a light at y+4, and anything else leaves the floor bare.
                int roll = r.m_188503_(100);
                if (roll < 9) set(x, y + 1, z, pick("decor", r));
                else if (roll < 11) {
                    for (int yy = y + 1; yy <= y + 3; yy++) set(x, yy, z, pick("pillar", r));
                    set(x, y + 4, z, pick("light", r));
                }
            }
    }

    private void chest(int x, int y, int z, Direction facing, RandomSource r) {
        BlockPos pos = new BlockPos(x, y, z);
        level.m_7731_(pos, Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, facing), 2);
        // The loot table and a seed drawn from r are stored on the chest's block entity, so the
        // seed also follows the room's stream.
        if (level.m_7702_(pos) instanceof ChestBlockEntity ce)
            ce.m_59626_(CHEST_LOOT, r.m_188505_());
    }

    // ------------------------------------------------------------------
    // Corridors
    // ------------------------------------------------------------------

    /** Six-block connector leading east from room i's east wall. */
    private void corridor(int i) {
        int[] b = plan.roomBoxes.get(i);
        int y = b[1], zc = plan.origin.m_123343_();
        RandomSource r = new LegacyRandomSource(plan.number * 17L + i);
        int len = 6;
        for (int k = 0; k < len; k++) {
            // Starts at x1+2, just past the room's east wall at x1+1 where the doorway is, and
            // runs through x1+7.
            int x = b[3] + 2 + k;
            // when climbing, the floor rises one block per step
            int floor = climb ? y + k + 1 : y;
            // The cross-section is five wide: dz ±2 and the layers floor-1 and floor+5 are wall,
            // floor gets floor, and floor+1 to floor+4 is air; when climbing, k=0 has floor y+1
            // and k=5 has floor y+6.
            for (int dz = -2; dz <= 2; dz++) {
                boolean wall = Math.abs(dz) == 2;
                for (int yy = floor - 1; yy <= floor + 5; yy++) {
                    BlockState st = (yy == floor - 1 || yy == floor + 5 || wall) ? pick("wall", r)
                            : (yy == floor ? pick("floor", r) : AIR());
                    set(x, yy, zc + dz, st);
                }
                // Fills from y to floor-2, e.g. y..y+4 when k=5, below the wall layer at floor-1.
                if (climb) // fill under the climbing floor back down to the room
                    for (int yy = y; yy < floor - 1; yy++) set(x, yy, zc + dz, pick("wall", r));
            }
            // One light on the axis in the third column, at the top air layer.
            if (k == 2) set(x, floor + 4, zc, pick("light", r));
        }
    }

    // ------------------------------------------------------------------
    // Arena
    // ------------------------------------------------------------------

    private void arena(boolean seal) {
        int rad = s.arenaRadius();
        // The square spans x0..x0+2·rad and cz-rad..cz+rad; e.g. rad=12 gives 25 by 25.
        int x0 = plan.arenaWestX, x1 = x0 + 2 * rad;
        int cz = plan.arenaCentre.m_123343_();
        int y = plan.arenaFloor();
        int wallH = 14;
        RandomSource r = new LegacyRandomSource(plan.number * 7L + 99L);

        // shell: floor, square wall and a ceiling layer above the wall top
        for (int x = x0; x <= x1; x++)
            for (int z = cz - rad; z <= cz + rad; z++) {
                // Border cells get wall from y up to y+14; the ceiling layer sits at
                // y+wallH+6=y+20, and this loop writes nothing in the five layers between.
                boolean edge = x == x0 || x == x1 || z == cz - rad || z == cz + rad;
                set(x, y - 1, z, pick("wall", r));
                set(x, y, z, edge ? pick("wall", r) : pick("floor", r));
                if (edge) for (int yy = y + 1; yy <= y + wallH; yy++) set(x, yy, z, pick("wall", r));
                set(x, y + wallH + 6, z, Blocks.f_50375_.m_49966_());
            }
        // columns around the centre + an accent circle on the floor
        double cx = plan.arenaCentre.m_123341_();
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            // Eight columns 45° apart on a circle of radius rad-4 around arenaCentre; with rad=12,
            // k=0 lands at (cx+8, cz) and k=1 rounds 5.66 to (cx+6, cz+6).
            int px = (int) Math.round(cx + Math.cos(a) * (rad - 4));
            int pz = (int) Math.round(cz + Math.sin(a) * (rad - 4));
            for (int yy = y + 1; yy <= y + 6; yy++) set(px, yy, pz, pick("pillar", r));
            set(px, y + 7, pz, pick("light", r));
        }
        // 64 points at radius rad/2; neighbouring points can round to the same block and are
        // simply set twice.
        for (int k = 0; k < 64; k++) {
            double a = k * Math.PI / 32;
            set((int) Math.round(cx + Math.cos(a) * (rad / 2.0)), y, (int) Math.round(cz + Math.sin(a) * (rad / 2.0)),
                    pick("accent", r));
        }
        // doorway in the west wall
        for (int dz = -1; dz <= 1; dz++)
            for (int dy = 1; dy <= 3; dy++) set(x0, y + dy, cz + dz, AIR());
        // With seal set, door() fills the doorway just cleared above; otherwise it is left open.
        if (seal) door(level, plan, true);
    }

    // ------------------------------------------------------------------
    // Palette
    // ------------------------------------------------------------------

    private BlockState pick(String slot, RandomSource r) {
        // Each slot name has its own fallback, and any name not listed here, such as wall, roof,
        // pillar or accent, shares the default.
        List<BlockState> l = s.slot(slot, switch (slot) {
            case "light" -> Blocks.f_50701_.m_49966_();
            case "hazard" -> Blocks.f_50450_.m_49966_();
            case "pool"  -> Blocks.f_49990_.m_49966_();
            case "decor" -> Blocks.f_50033_.m_49966_();
            case "floor" -> Blocks.f_152555_.m_49966_();
            default      -> Blocks.f_152589_.m_49966_();
        });
        // Picks one state of the slot list by a random index below its size.
        return l.get(r.m_188503_(l.size()));
    }

    private static BlockState AIR() {
        return Blocks.f_50016_.m_49966_();
    }

    private void set(int x, int y, int z, BlockState state) {
        // Room, corridor and arena geometry is placed through this with FLAGS; chest() and door()
        // call the level directly instead.
        level.m_7731_(new BlockPos(x, y, z), state, FLAGS);
    }
}
