package com.talnolix.dream.isles;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The temple at the heart of the Chained Isles: a walled square sanctum on a
 * cellared foundation, with gates in each side, taller corner towers, a
 * pillared colonnade under a stepped roof, stair benches and two loot chests.
 * Players entering it get a one-line greeting.
 */
public final class TempleOfNoctis {

    private TempleOfNoctis() {
    }

    // --- layout (relative to the isle centre; y = the floor) ---
    /** Half-extent of the walled square; the walls stand at this distance. */
    public static final int HALF = 13;
    /** Half-extent of the central colonnade. */
    static final int HALL = 6;
    static final int WALL_H = 4;
    static final int GATE_HALF = 2;
    static final int TOWER_H = WALL_H + 3;
    static final int CLEAR_H = 22;

    /** Centre, read from the isle layout. */
    public static int cx() {
        return IslesLayout.NOCTIS.x();
    }

    public static int cz() {
        return IslesLayout.NOCTIS.z();
    }

    public static int floorY() {
        return IslesLayout.NOCTIS.top();
    }

    // =======================================================================
    // FOOTPRINT
    // =======================================================================

    /** True inside the walls, at or above one block below the floor. */
    public static boolean inTemple(double x, double y, double z) {
        // Player coordinates are measured from the centre of the centre block, with a 0.4 margin
        // inside the wall line. With HALF = 13, an offset of up to 12.6 counts as inside.
        return Math.abs(x - (cx() + 0.5)) <= HALF - 0.4 && Math.abs(z - (cz() + 0.5)) <= HALF - 0.4
                && y >= floorY() - 1;
    }

    /** Block shield: everything up to and including the wall ring. */
    public static boolean protects(BlockPos pos) {
        // This uses whole-block offsets, so the wall ring at an offset of 13 is shielded too.
        // There is no upper limit. The foundation below floorY() - 1 is left unshielded.
        return Math.abs(pos.m_123341_() - cx()) <= HALF && Math.abs(pos.m_123343_() - cz()) <= HALF
                && pos.m_123342_() >= floorY() - 1;
    }

    // =======================================================================
    // GUARD POSTS
    // =======================================================================

    /** Two posts inside the east wall and one just west of the colonnade. */
    public static List<Region.GuardPost> guardPosts() {
        int x = cx();
        int y = floorY() + 1;
        int z = cz();
        // The last three arguments are the guard counts per rank and the range, in the order of
        // the Region.GuardPost record.
        return List.of(new Region.GuardPost(new BlockPos(x + HALF - 2, y, z - 3), 1, 0, 10),
                new Region.GuardPost(new BlockPos(x + HALF - 2, y, z + 3), 1, 0, 10),
                new Region.GuardPost(new BlockPos(x - HALL - 2, y, z), 0, 1, 10));
    }

    // =======================================================================
    // THE GREETING — shown on entry, unless the player was inside within the
    // last 600 ticks.
    // =======================================================================

    private static final Map<UUID, Long> LAST_INSIDE = new HashMap<>();

    public static void greet(ServerPlayer player) {
        // Only players standing inside the temple are stamped. The timestamp is therefore the last
        // tick the player was seen inside.
        if (!inTemple(player.m_20185_(), player.m_20186_(), player.m_20189_()))
            return;
        long now = player.m_9236_().m_46467_();
        // put() refreshes the timestamp on every call while the player is inside. The greeting
        // shows only on a first visit or after more than 600 ticks away.
        Long last = LAST_INSIDE.put(player.m_20148_(), now);
        if (last == null || now - last > 600L) {
            player.m_5661_(Component.m_237115_("region.shadowslave.chained_isles.temple.enter"), true);
        }
    }

    /**
     * Entries stay in the map until they are removed here.
     */
    public static void forget(UUID id) {
        LAST_INSIDE.remove(id);
    }

    // =======================================================================
    // BUILD
    // =======================================================================

    public static void build(RegionBuilder.Clip clip, RandomSource rand) {
        final int cx = cx();
        final int cz = cz();
        final int y0 = floorY();
        // The test square is grown by one block beyond the walls. A clip that misses even that
        // border skips the whole build.
        if (!clip.overlaps(cx - HALF - 1, cz - HALF - 1, cx + HALF + 1, cz + HALF + 1))
            return;

        final BlockState AIR = Blocks.f_50016_.m_49966_();
        final BlockState BRICKS = Blocks.f_50735_.m_49966_();
        final BlockState CRACKED = Blocks.f_50736_.m_49966_();
        final BlockState CHISELED = Blocks.f_50737_.m_49966_();
        final BlockState POLISHED = Blocks.f_50734_.m_49966_();
        final BlockState TILES = Blocks.f_152559_.m_49966_();
        final BlockState DEEP_BRICKS = Blocks.f_152589_.m_49966_();
        final BlockState PILLAR = Blocks.f_50138_.m_49966_();
        final BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();
        final BlockState CRYING = Blocks.f_50723_.m_49966_();
        final BlockState SLAB = Blocks.f_50738_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        final BlockState LANTERN = Blocks.f_50682_.m_49966_();
        final BlockState LANTERN_H = LANTERN.m_61124_(LanternBlock.f_153459_, true);

        // 1) foundation below, cleared air above, and the patterned floor
        for (int dx = -HALF; dx <= HALF; dx++)
            for (int dz = -HALF; dz <= HALF; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                if (!clip.contains(x, z))
                    continue;
                // Step order matters because later steps overwrite earlier ones. The foundation
                // spans y0-4 to y0-1, and the air reaches CLEAR_H above the floor. The walls and
                // colonnade are then set into this cleared volume.
                clip.fill(x, y0 - 4, z, x, y0 - 1, z, DEEP_BRICKS);
                clip.fill(x, y0 + 1, z, x, y0 + CLEAR_H, z, AIR);
                clip.set(x, y0, z, floor(dx, dz, TILES, BRICKS, CRACKED, CHISELED, POLISHED, OBSIDIAN, CRYING, rand));
            }

        // 2) curtain wall: gated N/S/E/W, corner towers rising three higher
        for (int dx = -HALF; dx <= HALF; dx++)
            for (int dz = -HALF; dz <= HALF; dz++) {
                int ax = Math.abs(dx);
                int az = Math.abs(dz);
                // Only the outer ring, where the larger offset equals HALF, becomes wall.
                if (Math.max(ax, az) != HALF)
                    continue;
                int x = cx + dx;
                int z = cz + dz;
                if (!clip.contains(x, z))
                    continue;
                // Each corner has three tower columns: (13,13), (12,13) and (13,12).
                boolean corner = ax >= HALF - 1 && az >= HALF - 1;
                // A gate column is within GATE_HALF of an axis, so each gate is 5 blocks wide.
                // This matches the tiled floor paths.
                boolean gate = !corner && Math.min(ax, az) <= GATE_HALF;
                int h = corner ? TOWER_H : WALL_H;
                for (int y = y0 + 1; y <= y0 + h; y++) {
                    // The opening runs from y0+1 to y0+3. A chiseled lintel sits at y0+4, which is
                    // also the top of the wall (WALL_H = 4).
                    boolean opening = gate && y <= y0 + GATE_HALF + 1;
                    BlockState s = opening ? AIR
                            : (gate && y == y0 + GATE_HALF + 2) ? CHISELED : (rand.m_188501_() < 0.12F ? CRACKED : BRICKS);
                    clip.set(x, y, z, s);
                }
                // a lantern on top of each outer tower corner
                if (corner && ax == HALF && az == HALF)
                    clip.set(x, y0 + TOWER_H + 1, z, LANTERN);
                else if (!corner && !gate && ((dx + dz) & 3) == 0)
                    clip.set(x, y0 + WALL_H + 1, z, LANTERN); // every fourth block
                else if (!corner && !gate)
                    clip.set(x, y0 + WALL_H + 1, z, SLAB);
                else if (gate && Math.min(ax, az) == GATE_HALF) {
                    // This applies only to the outermost gate columns, at an axis offset of 2.
                    // Each gets a capstone one above the wall and a lantern on top of it.
                    clip.set(x, y0 + WALL_H + 1, z, CHISELED); // arch capstone either side
                    clip.set(x, y0 + WALL_H + 2, z, LANTERN);
                }
            }

        // 3) four standing lantern posts at the diagonals
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                // An offset of 9 puts the posts between the colonnade edge (6) and the wall (13).
                // The floor under them is chiseled.
                int x = cx + sx * 9;
                int z = cz + sz * 9;
                if (!clip.contains(x, z))
                    continue;
                clip.set(x, y0 + 1, z, CHISELED);
                clip.set(x, y0 + 2, z, PILLAR);
                clip.set(x, y0 + 3, z, LANTERN);
            }

        // 4) the colonnade: pillars every third block on its edge, under a stepped roof
        for (int dx = -HALL; dx <= HALL; dx++)
            for (int dz = -HALL; dz <= HALL; dz++) {
                int ax = Math.abs(dx);
                int az = Math.abs(dz);
                int m = Math.max(ax, az);
                int x = cx + dx;
                int z = cz + dz;
                if (!clip.contains(x, z))
                    continue;
                if (m == HALL) {
                    // Pillars stand where the other offset is 0, 3 or 6, which gives five per side
                    // with the corners shared.
                    boolean pillar = (ax == HALL && az % 3 == 0) || (az == HALL && ax % 3 == 0);
                    for (int y = y0 + 1; y <= y0 + 4; y++)
                        clip.set(x, y, z, pillar ? PILLAR : AIR);
                    // The band at y0+5 and y0+6 forms the lintel over the open edge cells.
                    clip.set(x, y0 + 5, z, pillar ? CHISELED : BRICKS);
                    clip.set(x, y0 + 6, z, BRICKS);
                }
                // The roof covers offsets 3 to 6. It steps up at offsets of 4 or less (y0+8) and 3
                // or less (y0+9). Offsets 0 to 2 stay open above the floor.
                if (m > 2) {
                    clip.set(x, y0 + 7, z, TILES); // the roof
                    if (m <= 4)
                        clip.set(x, y0 + 8, z, BRICKS);
                    if (m <= 3)
                        clip.set(x, y0 + 9, z, m == 3 ? CHISELED : POLISHED);
                    if (m == 3 && ax == 3 && az == 3)
                        clip.set(x, y0 + 10, z, LANTERN); // lanterns on the roof's top corners
                    // The hanging lanterns at (4,4) sit directly under the roof tiles at y0+7.
                    if (m == 4 && ax == az)
                        clip.set(x, y0 + 6, z, LANTERN_H); // hanging lanterns under the roof
                }
            }

        // 5) the centre block and four stair benches facing outward
        if (clip.contains(cx, cz))
            clip.set(cx, y0 + 1, cz, Blocks.f_50684_.m_49966_());
        // The benches are three blocks from the centre, on the polished floor inside the
        // crying-obsidian cross. bench() does its own clip check.
        bench(clip, cx + 3, y0 + 1, cz, Direction.EAST);
        bench(clip, cx - 3, y0 + 1, cz, Direction.WEST);
        bench(clip, cx, y0 + 1, cz + 3, Direction.SOUTH);
        bench(clip, cx, y0 + 1, cz - 3, Direction.NORTH);

        // 6) two camp-loot chests in the colonnade's west corners
        clip.chest(cx - HALL + 1, y0 + 1, cz - HALL + 1, Direction.SOUTH,
                IslesLoot.loot(IslesLoot.Kind.CAMP),
                rand);
        clip.chest(cx - HALL + 1, y0 + 1, cz + HALL - 1, Direction.NORTH,
                IslesLoot.loot(IslesLoot.Kind.CAMP),
                rand);
    }

    /**
     * Floor material by ring: polished centre, a crying-obsidian diagonal cross
     * and obsidian axis lines in the colonnade, a chiseled ring under the
     * colonnade edge, tiled paths along the axes outside it, and brick (some
     * cracked) elsewhere.
     */
    private static BlockState floor(int dx, int dz,
            BlockState TILES, BlockState BRICKS,
            BlockState CRACKED, BlockState CHISELED,
            BlockState POLISHED, BlockState OBSIDIAN,
            BlockState CRYING, RandomSource rand) {
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        int m = Math.max(ax, az);
        // Rings by larger offset: 0-1 polished, 2-5 inner pattern, 6 chiseled, and 7-13 the outer
        // court.
        if (m <= 1)
            return POLISHED;
        if (m <= HALL - 1) {
            // The diagonals at offsets 2-4 become crying obsidian. At offset 5 they fall through
            // to polished.
            if (ax == az && m <= 4)
                return CRYING;
            // polished stone with obsidian lines along the axes
            if (ax == 0 || az == 0) {
                if (m <= 4)
                    return OBSIDIAN;
            }
            return POLISHED;
        }
        if (m == HALL)
            return CHISELED;
        // Axis paths are 5 wide (smaller offset ≤ 2), lined up with the gates.
        if (Math.min(ax, az) <= 2)
            return TILES;
        // HALL + 3 = 9 is where the lantern posts stand.
        if (ax == HALL + 3 && az == HALL + 3)
            return CHISELED;
        // rand is drawn only in this last branch, so changing which cells reach it shifts every
        // later random pick in the build.
        return rand.m_188501_() < 0.10F ? CRACKED : BRICKS;
    }

    private static void bench(RegionBuilder.Clip clip, int x, int y, int z,
            Direction out) {
        if (!clip.contains(x, z))
            return;
        clip.set(x, y, z, Blocks.f_50739_.m_49966_()
                .m_61124_(StairBlock.f_56841_, out));
    }
}
