/*
 * Builds one of three kinds of Deep Empty region (shallows, wood or walled city) and keeps the
 * kind as its only varying shape input. The kind steers the terrain hooks for height, water, zone
 * names and surface blocks, and it chooses which landmarks are placed around the camp. Each region
 * owns one EmptyHazard running at the interval it is given. It has a road back and, only when a
 * supplier for it is given, a road on. The static emptyGate builds the Empty's road into the White
 * Shallows and aims it at the gate named "back_road", which is the name every region here gives
 * its road back.
 */
package com.talnolix.dream.frontier;

import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A region of the Deep Empty: the shallows, a pale wood, or a walled city. Each
 * carries the Empty's hazard, has a road back and, optionally, a road on.
 */
public final class DeepEmptyRegion extends FrontierRegion {

    public enum Kind { SHALLOWS, WOOD, CITY }

    private final Kind kind;
    private final List<RegionHazard> hazards;
    private final java.util.function.Supplier<ResourceLocation> back, on;
    private final String backGate, onGate;

    /** A region with a road back to {@code back} and, when {@code on} is not null, a road on to it. */
    public DeepEmptyRegion(String id, int cz, Kind kind, int hazardEvery,
                           java.util.function.Supplier<ResourceLocation> back, String backGate,
                           java.util.function.Supplier<ResourceLocation> on, String onGate) {
        // Passes the same 12288 that EmptyRegion passes, so these regions differ from each other
        // only in the cz given.
        super(id, 12288, cz);
        this.kind = kind;
        // EmptyHazard keeps its stacks in static maps keyed by player, so a stack built in one
        // region carries into the next.
        this.hazards = List.of(new EmptyHazard(hazardEvery));
        this.back = back; this.backGate = backGate;
        this.on = on; this.onGate = onGate;
    }

    public Kind kind() { return kind; }

    /**
     * Adding the ordinal gives each kind its own salt, and wildHeight samples noise with this salt
     * plus one.
     */
    @Override public long seedSalt() { return 0xDEE90000L + kind.ordinal(); }
    @Override public int campY() { return 70; }
    @Override public int campRadius() { return 18; }
    @Override public int arenaY() { return 70; }
    @Override public List<RegionHazard> hazards() { return hazards; }

    @Override
    protected int wildHeight(int lx, int lz) {
        // The shallows use a finer noise scale (40) than the other kinds (80). City ground is flat
        // at 70, the same as campY, which the houses use as their floor. For example, with f at
        // 0.5 the shallows stand at 66 and the wood at 72.
        double f = com.talnolix.dream.region.RegionBuilder.fractal(seedSalt() + 1, lx, lz, kind == Kind.SHALLOWS ? 40 : 80, 2, 1);
        return kind == Kind.SHALLOWS ? 64 + (int) (f * 4)
             : kind == Kind.CITY ? 70 : 68 + (int) (f * 8);
    }
    @Override protected int water(int lx, int lz) {
        // Returning Integer.MIN_VALUE means no water column, which is always the case outside the
        // shallows and inside camp.
        if (kind != Kind.SHALLOWS || inCamp(cx + lx, cz + lz)) return Integer.MIN_VALUE;
        // For example, ground topping out at 64 gets water at 65.
        return top(lx, lz) < 66 ? top(lx, lz) + 1 : Integer.MIN_VALUE; // shallow water over low ground only
    }
    @Override protected String wildZone(int lx, int lz) {
        return switch (kind) {
            case SHALLOWS -> "shallows";
            case WOOD -> "wood";
            // Cells are 24 blocks wide, and the first five blocks of a cell on either axis are
            // road. For example, lx 26 gives 2, so that column is road. Houses are centred at
            // offset 14 with a reach of 4, so they cover 10 to 18 and stay inside the city part of
            // each cell.
            case CITY -> (Math.floorMod(lx, 24) >= 5 && Math.floorMod(lz, 24) >= 5) ? "city" : "road";
        };
    }
    @Override protected BlockState surface(int lx, int lz, int y, RandomSource r) {
        if (inCamp(cx + lx, cz + lz)) return Blocks.f_50472_.m_49966_();
        return switch (kind) {
            case SHALLOWS -> r.m_188501_() < 0.5f ? Blocks.f_50506_.m_49966_() : Blocks.f_50127_.m_49966_();
            case WOOD -> r.m_188501_() < 0.7f ? Blocks.f_152497_.m_49966_() : Blocks.f_50453_.m_49966_();
            // City roads get the same surface block as the camp.
            case CITY -> wildZone(lx, lz).equals("road") ? Blocks.f_50472_.m_49966_() : Blocks.f_50542_.m_49966_();
        };
    }
    @Override protected BlockState subsurface(int lx, int lz, RandomSource r) {
        return Blocks.f_152497_.m_49966_();
    }
    @Override protected BlockState rock(RandomSource r) {
        return Blocks.f_152497_.m_49966_();
    }

    @Override
    protected void landmarks(FrontierRegion.Builder b, RegionBuilder.Clip c) {
        b.camp(c, campRadius());
        if (kind == Kind.SHALLOWS) return; // the shallows have no landmarks besides the camp
        // Trees on a jittered 9-block grid in the wood; houses on a 24-block grid within the city's core.
        for (int gx = -12; gx <= 12; gx++)
            for (int gz = -12; gz <= 12; gz++) {
                // Wood points are moved 0 to 4 blocks by a hash of the grid cell, so gx 3 with a
                // hash remainder of 2 gives bx 29. City points sit at a fixed offset of 14 into
                // each 24-block cell.
                int bx = gx * (kind == Kind.WOOD ? 9 : 24) + (kind == Kind.WOOD ? Math.floorMod(b.hashed(gx, gz, 91), 5) : 14);
                int bz = gz * (kind == Kind.WOOD ? 9 : 24) + (kind == Kind.WOOD ? Math.floorMod(b.hashed(gx, gz, 92), 5) : 14);
                // The city keeps only the 13 by 13 core of the grid, which is at most 169 houses.
                if (kind == Kind.CITY && (Math.abs(gx) > 6 || Math.abs(gz) > 6)) continue;
                if (inCamp(cx + bx, cz + bz)) continue;
                if (192 - Math.max(Math.abs(bx), Math.abs(bz)) < 16) continue;
                if (kind == Kind.WOOD) paleTree(b, c, bx, bz, gx, gz); else house(c, bx, bz);
            }
    }
    private void paleTree(FrontierRegion.Builder b, RegionBuilder.Clip c, int lx, int lz, int gx, int gz) {
        // The overlap test checks a 2-block margin because the branches reach one block to each
        // side of the trunk.
        int x = cx + lx, z = cz + lz; if (!c.overlaps(x - 2, z - 2, x + 2, z + 2)) return;
        // The trunk is 10 to 17 blocks tall.
        int y = top(lx, lz), h = 10 + Math.floorMod(b.hashed(gx, gz, 93), 8);
        for (int i = 1; i <= h; i++) c.set(x, y + i, z, Blocks.f_50013_.m_49966_());
        c.set(x + 1, y + h - 2, z, Blocks.f_50013_.m_49966_());
        c.set(x - 1, y + h - 4, z, Blocks.f_50013_.m_49966_());
    }
    private void house(RegionBuilder.Clip c, int lx, int lz) { // a walled, empty house with a door and windows
        // Houses are built on campY rather than top(), which matches the flat city ground of 70.
        int x = cx + lx, z = cz + lz, y = campY();
        if (!c.overlaps(x - 5, z - 5, x + 5, z + 5)) return;
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                boolean wall = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                for (int h = 1; h <= 5; h++) {
                    // The door is two blocks high in the middle of the +z wall. Windows sit at
                    // height 3 on the wall blocks two off centre. Every other block in the 9 by 9
                    // by 5 box, the interior included, gets the second block state, which also
                    // cuts the door and windows.
                    boolean door = dz == 4 && dx == 0 && h <= 2, win = wall && h == 3 && (Math.abs(dx) == 2 || Math.abs(dz) == 2);
                    c.set(x + dx, y + h, z + dz, wall && !door && !win ? Blocks.f_50714_.m_49966_() : Blocks.f_50016_.m_49966_());
                }
                // The roof layer covers the full 9 by 9 footprint, walls included.
                c.set(x + dx, y + 6, z + dz, Blocks.f_50650_.m_49966_());
            }
    }

    @Override
    protected List<Waygate> makeGates() {
        // The road back lies south of the centre; the road on, if any, faces it.
        int y = campY() + 1, z = cz + 120;
        java.util.List<Waygate> out = new java.util.ArrayList<>();
        // Players arrive 3.5 blocks inside the gate block, facing 180. The gate on at z - 16
        // mirrors this, facing 0.
        out.add(new Waygate(backGate.isEmpty() ? "back_road" : "back_road", new BlockPos(cx, y, z + 16), true,
            new Vec3(cx + 0.5, y, z + 12.5), 180, back.get(), backGate, null));
        // When on is null the region has only its road back.
        if (on != null) out.add(new Waygate("on_road", new BlockPos(cx, y, z - 16), true,
            new Vec3(cx + 0.5, y, z - 12.5), 0, on.get(), onGate, null));
        return out;
    }
    @Override protected List<RegionBoss> makeBosses() { return List.of(); }

    /** The Empty's road to the White Shallows, tied to the Keeper of the Empty. */
    public static Waygate emptyGate(EmptyRegion e) {
        int y = e.campY() + 1, z = e.centerZ() + 120;
        // This gate stands on the Empty's west side, 14 blocks from the centre, with the arrival
        // point 3.5 blocks east of it facing 90. Unlike the other gates here, it names the
        // keeper_of_the_empty boss.
        return new Waygate("shallows_road", new BlockPos(e.centerX() - 14, y, z), false,
            new Vec3(e.centerX() - 10.5, y, z + 0.5), 90, Regions.WHITE_SHALLOWS.id(), "back_road", "keeper_of_the_empty");
    }
}
