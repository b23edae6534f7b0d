/*
 * Builds the Empty as a frontier region. It has noise-shaped ground, a fixed door with a ring of
 * keyholes at the centre, nine statues on a ring and a boss arena 130 blocks past the door toward
 * negative z. The landmarks are placed in a fixed order: camp, door, statues, then the boss chest.
 * The statue positions are computed once and then reused by both the builder and EmptyHazard,
 * which also calls nearDoor once a second to report that the door has been reached. Its two roads
 * lead to Godgrave and, through DeepEmptyRegion.emptyGate, to the White Shallows.
 */
package com.talnolix.dream.frontier;

import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Empty: a foggy plain around a great door with seven keyholes, ringed by
 * nine statues, with the Keeper of the Empty's arena beyond the door. Its roads
 * lead back to Godgrave and on to the White Shallows.
 */
public final class EmptyRegion extends FrontierRegion {

    /**
     * SHAPE seeds the height noise directly, while seedSalt returns one less, so the two never
     * match.
     */
    private static final long SHAPE = 976954064897L;
    public static final int DOOR_Z = 0;
    /**
     * DOOR_HALF sizes the floor (10 each way) and the build's overlap box; the door face itself is
     * drawn 7 each way.
     */
    public static final int DOOR_HALF = 6;
    public static final int DOOR_HEIGHT = 18;

    private final List<RegionHazard> hazards = List.of(new EmptyHazard());

    public EmptyRegion() { super("the_empty", 12288, 8192); }

    @Override public long seedSalt() { return SHAPE - 1; }
    @Override public int campY() { return 70; }
    @Override public int campRadius() { return 20; }
    @Override public int arenaY() { return 70; }
    @Override public int arenaRadius() { return 28; }
    @Override public List<RegionHazard> hazards() { return hazards; }

    /**
     * The door position is two blocks in front of the face on the +z side, at the ground height
     * found there.
     */
    public BlockPos door() { return new BlockPos(cx, top(0, DOOR_Z + 2) + 1, cz + DOOR_Z + 2); }
    /** The seven keyholes, set in a ring on the door. */
    public List<BlockPos> keyholes() {
        List<BlockPos> out = new ArrayList<>();
        // The ring's centre is 9 blocks above the block over the door's ground, with a radius of
        // 4. k = 0 is at the top, 4 above the centre, and each keyhole after it is a seventh of a
        // turn further on. The returned positions are one block in front of the face, while door()
        // places the keyhole blocks at the same x and y on the face itself.
        int y0 = top(0, DOOR_Z) + 1 + 9;
        for (int k = 0; k < 7; k++) {
            double a = Math.PI / 2 + k * Math.PI * 2 / 7;
            out.add(new BlockPos(cx + (int) Math.round(Math.cos(a) * 4), y0 + (int) Math.round(Math.sin(a) * 4), cz + DOOR_Z + 1));
        }
        return out;
    }
    public List<BlockPos> statues() {
        // The positions are cached after the first call because they depend on top(), which is
        // fixed for the region.
        if (statues != null) return statues;
        // Nine statues on a ring of radius 70 around the centre, computed once.
        List<BlockPos> out = new ArrayList<>();
        for (int k = 0; k < 9; k++) {
            // Starting at angle 0.3, statue 0 rounds to (67, 21) from the centre, and each statue
            // after it is 40 degrees further round.
            double a = 0.3 + k * Math.PI * 2 / 9;
            int lx = (int) Math.round(Math.cos(a) * 70), lz = (int) Math.round(Math.sin(a) * 70);
            out.add(new BlockPos(cx + lx, top(lx, lz) + 1, cz + lz));
        }
        return statues = out;
    }
    private List<BlockPos> statues;
    /** Whether the point lies within 14 blocks of the door on both axes. */
    public boolean nearDoor(double x, double z) { return Math.abs(x - cx) < 14 && Math.abs(z - (cz + DOOR_Z)) < 14; }

    /**
     * Heights run upward from 68, with the noise at scale 90 adding up to 6 times its sample.
     */
    @Override protected int wildHeight(int lx, int lz) { return 68 + (int) (com.talnolix.dream.region.RegionBuilder.fractal(SHAPE, lx, lz, 90, 2, 1) * 6); }
    @Override protected String wildZone(int lx, int lz) { return (Math.abs(lx) < 40 && Math.abs(lz - DOOR_Z) < 40) ? "door" : "fog"; }
    @Override protected BlockState surface(int lx, int lz, int y, RandomSource r) {
        if (inCamp(cx + lx, cz + lz)) return Blocks.f_50472_.m_49966_();
        float f = r.m_188501_();
        // About 60, 25 and 15 percent of columns get the three surface blocks.
        return f < 0.6f ? Blocks.f_50127_.m_49966_() : f < 0.85f ? Blocks.f_152497_.m_49966_() : Blocks.f_50506_.m_49966_();
    }
    @Override protected BlockState subsurface(int lx, int lz, RandomSource r) { return Blocks.f_152497_.m_49966_(); }
    @Override protected BlockState rock(RandomSource r) { return r.m_188501_() < 0.7f ? Blocks.f_152497_.m_49966_() : Blocks.f_50228_.m_49966_(); }

    /** Blocks near the door, from just below its ground up, are protected. */
    @Override public boolean isProtected(BlockPos pos) {
        // Protection from the superclass is checked first, so this only adds to it.
        if (super.isProtected(pos)) return true;
        // Uses the same 14-block square as nearDoor, measured from block centres. It starts one
        // below the door's ground and has no upper limit.
        return Math.abs(pos.m_123341_() + 0.5 - cx) < 14 && Math.abs(pos.m_123343_() + 0.5 - (cz + DOOR_Z)) < 14 && pos.m_123342_() >= top(0, DOOR_Z) - 1;
    }

    @Override
    protected void landmarks(FrontierRegion.Builder b, RegionBuilder.Clip c) {
        b.camp(c, campRadius());
        door(c);
        for (var s : statues()) statue(c, s);
        chestOfTheBoss(b, c);
    }

    private void door(RegionBuilder.Clip c) {
        int x0 = cx, z0 = cz + DOOR_Z, y0 = top(0, DOOR_Z) + 1;
        // The overlap box reaches z0 + 8 so that it covers the floor, which extends eight blocks
        // in front of the door.
        if (!c.overlaps(x0 - DOOR_HALF - 6, z0 - 6, x0 + DOOR_HALF + 6, z0 + 8)) return;
        // The floor around the door.
        for (int dx = -DOOR_HALF - 4; dx <= DOOR_HALF + 4; dx++)
            for (int dz = -3; dz <= 8; dz++) c.set(x0 + dx, y0 - 1, z0 + dz, Blocks.f_50472_.m_49966_());
        // The door face inside its frame, backed by a second layer.
        for (int dx = -7; dx <= 7; dx++)
            for (int dy = 0; dy <= DOOR_HEIGHT + 1; dy++) {
                // The frame is the two side columns at 7 and the row above DOOR_HEIGHT, so the
                // whole face is 15 wide and 20 tall.
                boolean rim = Math.abs(dx) == 7 || dy > DOOR_HEIGHT;
                c.set(x0 + dx, y0 + dy, z0, rim ? Blocks.f_50283_.m_49966_() : Blocks.f_50080_.m_49966_());
                // The backing layer fills the whole face one block toward negative z, the side
                // where the arena lies.
                c.set(x0 + dx, y0 + dy, z0 - 1, Blocks.f_50333_.m_49966_());
            }
        for (var k : keyholes()) c.set(k.m_123341_(), k.m_123342_(), z0, Blocks.f_50723_.m_49966_());
    }
    private void statue(RegionBuilder.Clip c, BlockPos at) { // a column with arms and a head
        if (!c.overlaps(at.m_123341_() - 2, at.m_123343_() - 2, at.m_123341_() + 2, at.m_123343_() + 2)) return;
        // The column is 7 blocks tall, and the arms at height 4 are the point EmptyHazard tests
        // the player's gaze against.
        for (int dy = 0; dy < 7; dy++) c.set(at.m_123341_(), at.m_123342_() + dy, at.m_123343_(), Blocks.f_50542_.m_49966_());
        c.set(at.m_123341_() - 1, at.m_123342_() + 4, at.m_123343_(), Blocks.f_50542_.m_49966_());
        c.set(at.m_123341_() + 1, at.m_123342_() + 4, at.m_123343_(), Blocks.f_50542_.m_49966_());
        c.set(at.m_123341_(), at.m_123342_() + 7, at.m_123343_(), Blocks.f_50333_.m_49966_());
    }

    @Override protected List<Waygate> makeGates() {
        // The Godgrave road mirrors DeepEmptyRegion's road back: its gate is at cz + 136 and
        // players arrive at cz + 132.5 facing 180, going into Godgrave's "empty_road" gate.
        int y = campY() + 1, z = cz + 120;
        return List.of(
            new Waygate("godgrave_road", new BlockPos(cx, y, z + 16), true, new Vec3(cx + 0.5, y, z + 12.5), 180, Regions.GODGRAVE.id(), "empty_road", null),
            DeepEmptyRegion.emptyGate(this));
    }
    @Override protected List<RegionBoss> makeBosses() {
        // The arena centre is one block above arenaY at cz − 130, and the boss's spawn point is 8
        // blocks further toward negative z. The boss's range is set to arenaRadius() − 2, which is
        // 26.
        Vec3 arena = new Vec3(cx + 0.5, arenaY() + 1, cz + (DOOR_Z - 130) + 0.5);
        return List.of(new RegionBoss("keeper_of_the_empty", DreamRegistry.KEEPER_OF_THE_EMPTY,
            arena.m_82520_(0, 0, -8), arena, arenaRadius() - 2, 16, 64,
            BossEvent.BossBarColor.WHITE, net.minecraft.ChatFormatting.WHITE, List.of(), null));
    }
}
