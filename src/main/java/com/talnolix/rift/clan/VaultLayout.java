package com.talnolix.rift.clan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Procedural vault interior. Authored as blocks on an (a,b)-plan + height lattice, projected to
 * world space by a chosen front direction; heights are measured from the floor level, and the
 * entrance ladder climbs up to the entrance's own Y.
 *
 *   entrance = (0,0); +a right, +b front.
 */
public final class VaultLayout {

    /** One wall-stub point: a wall position + the direction pointing out of it. */
    public record Stub(BlockPos pos, Direction out) {}

    private final int originX, originZ, baseY, topY;
    private final Direction front, right;
    private final DyeColor accent;
    private final boolean withBoss;

    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    public final List<BlockPos> chests = new ArrayList<>();
    public final List<Direction> chestFacing = new ArrayList<>();
    /** The one big loot chest + its facing. */
    public BlockPos grand; public Direction grandFacing;
    public final List<Stub> stubs = new ArrayList<>();

    // landing is set by build(); the rest stay null unless bossChamber() builds them.
    public BlockPos landing;   // tile at the foot of the entrance ladder
    public BlockPos seal;      // the block sealing the top of the boss-chamber ladder
    public BlockPos arenaMin, arenaMax; // boss arena bounds
    public BlockPos arenaSpawn; // arena centre

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState WALL = Blocks.f_152589_.m_49966_();
    private static final BlockState CRACKED = Blocks.f_152594_.m_49966_();
    private static final BlockState TILES = Blocks.f_152559_.m_49966_();
    private static final BlockState TRIM = Blocks.f_152593_.m_49966_();
    private static final BlockState FLOOR_A = Blocks.f_152555_.m_49966_();
    private static final BlockState FLOOR_B = Blocks.f_50734_.m_49966_();

    public VaultLayout(BlockPos entrance, int floorY, Direction front, DyeColor accent) {
        this(entrance, floorY, front, accent, false);
    }

    public VaultLayout(BlockPos entrance, int floorY, Direction front, DyeColor accent, boolean withBoss) {
        this.withBoss = withBoss;
        this.originX = entrance.m_123341_(); this.originZ = entrance.m_123343_();
        this.baseY = floorY; this.topY = entrance.m_123342_();
        this.front = front; this.right = front.m_122427_(); this.accent = accent;
        build();
    }

    // ---- coordinate + placement helpers ----
    public BlockPos w(int a, int b, int y) {
        // Each plan step is projected by the unit x/z offsets of right and front, so +a steps
        // toward right and +b toward front; heights are relative to baseY, not the entrance Y.
        return new BlockPos(originX + right.m_122429_() * a + front.m_122429_() * b, baseY + y,
                originZ + right.m_122431_() * a + front.m_122431_() * b);
    }

    /** The world direction of a plan step (da, db); a sideways step wins over a forward/backward one. */
    public Direction d(int da, int db) {
        // Only the sign of each step counts, and a step with both parts non-zero returns the
        // sideways direction.
        if (da > 0) return right;
        if (da < 0) return right.m_122424_();
        // A zero step, (0, 0), counts as forward.
        return db >= 0 ? front : front.m_122424_();
    }

    /**
     * Later writes replace earlier ones at the same position while keeping the first insertion
     * order, so anything placed after a room overwrites that room's shell; rooms must be built
     * before their furnishings.
     */
    private void set(int a, int b, int y, BlockState s) { blocks.put(w(a, b, y), s); }

    private void fill(int a1, int a2, int b1, int b2, int y1, int y2, BlockState s) {
        for (int a = Math.min(a1, a2); a <= Math.max(a1, a2); a++)
            for (int b = Math.min(b1, b2); b <= Math.max(b1, b2); b++)
                for (int y = y1; y <= y2; y++) set(a, b, y, s);
    }

    private BlockState wall(int a, int b, int y) {
        // Mixing a, b and y with three large multipliers gives a fixed, position-dependent
        // pattern, so rebuilding the same layout always cracks the same wall blocks.
        int h = (a * 73856093) ^ (b * 19349663) ^ (y * 83492791);
        // floorMod keeps the remainder in 0..6 even when h is negative or has overflowed, so about
        // one wall block in seven is cracked.
        return Math.floorMod(h, 7) == 0 ? CRACKED : WALL;
    }
    /**
     * Alternates the two floor blocks in a checkerboard; floorMod keeps negative a + b correct,
     * e.g. (-1, 0) gives 1 and so FLOOR_B.
     */
    private BlockState floor(int a, int b) { return Math.floorMod(a + b, 2) == 0 ? FLOOR_A : FLOOR_B; }

    /** block-id → fallback if the id resolves to air (not registered). */
    private static Block blk(String id, Block fallback) {
        Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        // An id that does not resolve is returned as air, so air is read as unregistered and the
        // given fallback is used instead.
        return b == Blocks.f_50016_ ? fallback : b;
    }

    /** place a block whose states define a facing where supported */
    private BlockState rotated(Block b, Direction dir) {
        BlockState s = b.m_49966_();
        // Blocks without a horizontal facing are left in their default state rather than failing.
        if (s.m_61138_(BlockStateProperties.f_61374_)) s = s.m_61124_(BlockStateProperties.f_61374_, dir);
        return s;
    }
    private BlockState stair(Block b, Direction facing, boolean top) {
        // Sets the facing without checking, so it only works for blocks that have that property,
        // such as stairs.
        BlockState s = b.m_49966_().m_61124_(BlockStateProperties.f_61374_, facing);
        return top ? s.m_61124_(BlockStateProperties.f_61402_, Half.TOP) : s;
    }
    private BlockState lantern(boolean soul) {
        return (soul ? Blocks.f_50682_ : Blocks.f_50681_).m_49966_().m_61124_(LanternBlock.f_153459_, true);
    }
    private BlockState carpet() { return blk("minecraft:" + accent.m_41065_() + "_carpet", Blocks.f_50350_).m_49966_(); }
    private BlockState candles(int n) {
        BlockState s = Blocks.f_152482_.m_49966_();
        return s.m_61124_(BlockStateProperties.f_155994_, n).m_61124_(BlockStateProperties.f_61443_, true);
    }

    /**
     * Each entry is {a1, a2, b1, b2, h}, the same span and height order that doorway() takes.
     */
    private final List<int[]> doors = new ArrayList<>();
    /** Queues a doorway; it is carved by cutDoors() so rooms built after it can't wall it up again. */
    private void doorway(int a1, int a2, int b1, int b2, int h) { doors.add(new int[]{a1, a2, b1, b2, h}); }
    /** Carves every queued doorway (air up to h, a trim lintel above) and clears the queue. */
    private void cutDoors() {
        for (int[] d : doors) {
            fill(d[0], d[1], d[2], d[3], 1, d[4], AIR);
            fill(d[0], d[1], d[2], d[3], d[4] + 1, d[4] + 1, TRIM);
        }
        doors.clear();
    }

    /** A passage running a1..a2 along `a`, span b1..b2, with walls, floor and ceiling. */
    private void corridor(int a1, int a2, int b1, int b2, int h) {
        for (int a = a1; a <= a2; a++)
            for (int b = b1 - 1; b <= b2 + 1; b++)
                for (int y = 0; y <= h + 1; y++) {
                    // Only the h-high interior is cleared; the ring one block out on the span axis
                    // and the layers at y = 0 and y = h + 1 become walls, and the ends at a1 and
                    // a2 stay open.
                    boolean inside = b >= b1 && b <= b2 && y >= 1 && y <= h;
                    if (inside) set(a, b, y, AIR);
                    else if (y == 0 && b >= b1 && b <= b2) set(a, b, y, floor(a, b));
                    else set(a, b, y, wall(a, b, y));
                }
    }

    /** Like corridor(), but running b1..b2 along `b`, span a1..a2. */
    private void corridorN(int b1, int b2, int a1, int a2, int h) {
        for (int b = b1; b <= b2; b++)
            for (int a = a1 - 1; a <= a2 + 1; a++)
                for (int y = 0; y <= h + 1; y++) {
                    // Same rule as corridor() with the axes swapped: the sides at a1 - 1 and a2 +
                    // 1 are walled, and the ends at b1 and b2 stay open.
                    boolean inside = a >= a1 && a <= a2 && y >= 1 && y <= h;
                    if (inside) set(a, b, y, AIR);
                    else if (y == 0 && a >= a1 && a <= a2) set(a, b, y, floor(a, b));
                    else set(a, b, y, wall(a, b, y));
                }
    }

    /** hang a lantern at (a,b,y) */
    private void hang(int a, int b, int y, boolean soul) { set(a, b, y, lantern(soul)); }
    private void pillar(int a, int b, int h) {
        // Both end blocks are trim; with h = 1 the single block is trim.
        for (int y = 1; y <= h; y++) set(a, b, y, (y == 1 || y == h) ? TRIM : TILES);
    }
    private void banner(int a, int b, int y, Direction facing) {
        Block ban = blk("minecraft:" + accent.m_41065_() + "_wall_banner", Blocks.f_50392_);
        set(a, b, y, ban.m_49966_().m_61124_(BlockStateProperties.f_61374_, facing));
    }

    private void build() {
        Direction toFront = d(0, 1);   // facing toward far end (+b front)
        Direction toBack = d(0, -1);   // toward entrance (-b back)
        Direction toRight = d(1, 0);   // (+a)
        Direction toLeft = d(-1, 0);   // (-a)

        // =========================================================
        // ENTRANCE: a small room; a ladder at (0,0) climbs from its floor up to the entrance height.
        // =========================================================
        room(-2, 2, 0, 4, 5);
        // accent carpet runner in front of the ladder
        for (int b = 1; b <= 4; b++) set(0, b, 1, carpet());
        // lanterns, candles and accent banners
        hang(-2, 2, 5, true);
        hang(2, 2, 5, true);
        hang(0, 4, 5, false);
        set(-2, 4, 1, candles(3));
        set(2, 4, 1, candles(3));
        banner(-1, 4, 3, toBack);
        banner(1, 4, 3, toBack);
        // ladder shaft above the room ceiling, walled on all four sides
        for (int y = 6; y < (topY - baseY); y++) {
            set(0, 0, y, AIR);
            set(-1, 0, y, wall(-1, 0, y)); set(1, 0, y, wall(1, 0, y));
            set(0, -1, y, wall(0, -1, y)); set(0, 1, y, wall(0, 1, y));
        }
        // The ladder faces front because it hangs on the wall block at b = -1 behind the shaft.
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, toFront);
        // Runs from the room floor up to topY - baseY; when the entrance sits at or below floor +
        // 6 the shaft loop above adds nothing, and the ladder may end inside the room or the
        // ceiling.
        for (int y = 1; y <= topY - baseY; y++) set(0, 0, y, ladder);
        set(0, -1, 1, WALL); set(0, -1, 2, WALL); set(0, -1, 3, WALL); // rungs cling to a wall behind
        // (0,1) is the first tile in front of the ladder, at floor + 1.
        landing = w(0, 1, 1); // pad tile (ladder drops here)

        // =========================================================
        // HALL 1 — the central hall
        // =========================================================
        // doorway from the entrance room
        doorway(-1, 1, 5, 5, 4);
        // Hall 1 spans b = 6..16, so its back wall at b = 5 is also the entrance room's front wall
        // (b = 0..4); the doorway queued above opens it.
        room(-5, 5, 6, 16, 7);
        // side-wall and far-wall dressing
        for (int y = 1; y <= 4; y++)
            for (int b : new int[]{7, 8, 9, 13, 14, 15}) {
                set(-5, b, y, Blocks.f_50078_.m_49966_()); set(5, b, y, Blocks.f_50078_.m_49966_());
            }
        // Skips |a| <= 1 so the far wall stays clear around the doorway to corridor 3 at a =
        // -1..1.
        for (int a = -4; a <= 4; a++) if (Math.abs(a) > 1) for (int y = 1; y <= 3; y++) set(a, 16, y, Blocks.f_50078_.m_49966_());
        // four pillars
        for (int[] p : new int[][]{{-3, 8}, {3, 8}, {-3, 14}, {3, 14}}) pillar(p[0], p[1], 7);
        // centre dais with its centrepiece
        fill(-1, 1, 10, 12, 1, 1, Blocks.f_50735_.m_49966_());
        set(0, 11, 2, rotated(Blocks.f_50624_, toBack)); set(-1, 11, 2, Blocks.f_50201_.m_49966_());
        set(1, 11, 2, candles(4));
        // accent carpet paths on either side of the dais
        for (int b = 7; b <= 9; b++) set(0, b, 1, carpet());
        for (int b = 13; b <= 15; b++) set(0, b, 1, carpet());
        // centre lantern hung from the ceiling, plus ceiling lanterns around it
        set(0, 11, 7, Blocks.f_50184_.m_49966_()); set(0, 11, 6, Blocks.f_50184_.m_49966_());
        hang(0, 11, 5, false);
        hang(-2, 11, 7, true);
        hang(2, 11, 7, true);
        hang(0, 9, 7, true);
        hang(0, 13, 7, true);
        // candles at the entry flanks
        set(-4, 6, 1, candles(2)); set(4, 6, 1, candles(2));

        // =========================================================
        // CORRIDOR 1 — from hall 1's left wall into the left room
        // =========================================================
        doorway(-6, -6, 10, 12, 4);   // out of hall 1's left wall
        // With the doorways at a = -6 and a = -12, the corridor's open ends connect hall 1's left
        // wall to the left room's right wall.
        corridor(-11, -7, 10, 12, 4); // 5-long run
        hang(-9, 11, 4, false);
        doorway(-12, -12, 10, 12, 4); // into the left room

        // =========================================================
        // LEFT ROOM
        // =========================================================
        room(-22, -13, 7, 15, 6);
        // a row of four blocks along each long wall, facing into the room where they have a facing
        BlockState[] kit = {Blocks.f_50620_.m_49966_(), Blocks.f_50625_.m_49966_(),
                Blocks.f_50322_.m_49966_(), Blocks.f_50623_.m_49966_()};
        for (int i = 0; i < 4; i++) {
            // Places the blocks at a = -20, -18, -16 and -14; the far wall row uses the kit in
            // reverse order so the two rows mirror each other.
            int a = -20 + i * 2;
            set(a, 7, 1, kit[i].m_61138_(BlockStateProperties.f_61374_) ? kit[i].m_61124_(BlockStateProperties.f_61374_, toFront) : kit[i]);
            set(a, 15, 1, kit[3 - i].m_61138_(BlockStateProperties.f_61374_) ? kit[3 - i].m_61124_(BlockStateProperties.f_61374_, toBack) : kit[3 - i]);
        }
        // a long table with candles
        for (int a = -20; a <= -15; a++) {
            set(a, 11, 1, Blocks.f_50745_.m_49966_());
            set(a, 11, 2, (a % 2 == 0) ? candles(3) : AIR);
        }
        for (int b : new int[]{8, 10, 12, 14}) {
            set(-22, b, 2, Blocks.f_50183_.m_49966_()); set(-22, b, 3, Blocks.f_50183_.m_49966_());
        }
        for (int b : new int[]{9, 13}) banner(-22, b, 4, toRight);
        hang(-14, 9, 6, false);
        hang(-14, 13, 6, false);
        hang(-20, 9, 6, true);
        hang(-20, 13, 6, true);
        pillar(-17, 9, 6); pillar(-17, 13, 6);
        // dashed carpet strip along the room
        for (int a = -21; a <= -14; a++) set(a, 8, 1, (a % 2 == 0) ? Blocks.f_50016_.m_49966_() : carpet());
        // Overwrites the room's own end wall at a = -23 (a1 - 1), so this has to come after
        // room().
        fill(-23, -23, 10, 12, 1, 4, CRACKED);                // cracked end wall framed by trim
        fill(-23, -23, 9, 9, 1, 4, TRIM); fill(-23, -23, 13, 13, 1, 4, TRIM);
        // Stubs are wall positions at floor + 1 with the direction pointing out of the vault.
        stubs.add(new Stub(w(-23, 11, 1), toLeft));           // wall stub at the room's left end

        // =========================================================
        // CORRIDOR 2 — from hall 1's right wall into the right room
        // =========================================================
        doorway(6, 6, 10, 12, 4);     // out of hall 1's right wall
        corridor(7, 11, 10, 12, 4);
        hang(9, 11, 4, true);
        doorway(12, 12, 10, 12, 4);   // into the right room

        // =========================================================
        // RIGHT ROOM
        // =========================================================
        room(13, 22, 7, 15, 6);
        // central table with candles
        fill(16, 19, 10, 12, 1, 1, Blocks.f_50723_.m_49966_());
        set(17, 11, 2, Blocks.f_50201_.m_49966_()); set(18, 11, 2, Blocks.f_50684_.m_49966_());
        set(16, 10, 2, candles(4)); set(16, 12, 2, candles(4));
        set(19, 10, 2, candles(2)); set(19, 12, 2, candles(2));
        // candle-topped slabs along the end wall
        for (int b : new int[]{8, 10, 12, 14}) {
            set(22, b, 1, Blocks.f_152561_.m_49966_().m_61124_(BlockStateProperties.f_61397_, SlabType.BOTTOM));
            set(22, b, 2, candles(3));
        }
        for (int a : new int[]{14, 21}) for (int b : new int[]{8, 14}) pillar(a, b, 6);
        hang(15, 9, 6, true); hang(15, 13, 6, true);
        hang(20, 9, 6, true); hang(20, 13, 6, true);
        for (int b : new int[]{9, 13}) banner(22, b, 4, toLeft);
        // dashed carpet strip along the room
        for (int a = 14; a <= 21; a++) set(a, 7, 1, a % 2 == 0 ? Blocks.f_50016_.m_49966_() : carpet());
        fill(23, 23, 10, 12, 1, 4, CRACKED);
        fill(23, 23, 9, 9, 1, 4, TRIM); fill(23, 23, 13, 13, 1, 4, TRIM);
        stubs.add(new Stub(w(23, 11, 1), toRight));           // wall stub at the room's right end

        // =========================================================
        // CORRIDOR 3 — from hall 1's far wall to the back room
        // =========================================================
        doorway(-1, 1, 17, 17, 4);
        // The open ends at b = 18 and b = 22 line up with the doorways at b = 17 and b = 23.
        corridorN(18, 22, -1, 1, 4);
        hang(0, 20, 4, false);
        for (int b : new int[]{19, 21}) {
            set(-2, b, 2, Blocks.f_50183_.m_49966_());
            set(2, b, 2, Blocks.f_50183_.m_49966_());
        }

        doorway(-1, 1, 23, 23, 4);                      // into the back room
        // =========================================================
        // BACK ROOM — the grand chest on a dais at the far end
        // =========================================================
        room(-6, 6, 24, 34, 6);
        // floor inlays
        for (int a = -5; a <= 5; a += 2) for (int b = 25; b <= 33; b += 4)
            set(a, b, 0, Blocks.f_50706_.m_49966_());
        // candle-topped blocks along both side walls
        for (int a = -6; a <= 6; a += 12) for (int b : new int[]{26, 30}) {
            set(a < 0 ? -5 : 5, b, 1, Blocks.f_50074_.m_49966_());
            set(a < 0 ? -5 : 5, b, 2, candles(2));
        }
        for (int[] p : new int[][]{{-4, 26}, {4, 26}, {-4, 31}, {4, 31}}) pillar(p[0], p[1], 6);
        // carpet runner up to a stepped dais
        for (int b = 24; b <= 31; b++) set(0, b, 1, carpet());
        fill(-2, 2, 33, 34, 1, 1, Blocks.f_50735_.m_49966_());
        // One row of stairs at b = 32 steps up onto the one-block dais that fills b = 33..34.
        for (int a = -2; a <= 2; a++) set(a, 32, 1, stair(Blocks.f_50739_, toFront, false));
        // the grand chest on the dais, facing the room
        grand = w(0, 34, 2);
        grandFacing = toBack;
        // four more chests along the back wall
        for (int a : new int[]{-5, -4, 4, 5}) { chests.add(w(a, 34, 1)); chestFacing.add(toBack); }
        for (int a : new int[]{-3, 3}) set(a, 34, 1, Blocks.f_50074_.m_49966_());
        hang(-2, 28, 6, false); hang(2, 28, 6, false);
        hang(0, 30, 6, false);
        hang(-5, 33, 6, true); hang(5, 33, 6, true);
        set(0, 29, 6, Blocks.f_50184_.m_49966_());
        banner(-6, 29, 4, toRight); banner(6, 29, 4, toLeft);
        // trim-framed, cracked back wall
        fill(-1, 1, 35, 35, 1, 4, TRIM);
        fill(0, 0, 35, 35, 1, 3, CRACKED);
        stubs.add(new Stub(w(0, 35, 1), toFront));    // wall stub behind the back room

        // carve the main level's doorways before the boss chamber is added, then any it queued
        cutDoors();

        // The arena shell reaches up to y = top + 1 = -6, and the chamber only touches the main
        // level through the sealed ladder top at (0,22,0).
        if (withBoss) bossChamber(toFront, toBack, toRight, toLeft);
        // Carves anything the boss chamber queued; with nothing queued this only clears an empty
        // list.
        cutDoors();
    }

    // ---- The boss chamber: an arena below the back room, reached by a ladder whose top is sealed.
    private static final BlockState SEAL = Blocks.f_220863_.m_49966_();

    private void bossChamber(Direction toFront, Direction toBack, Direction toRight, Direction toLeft) {
        // The arena lies wholly below the main floor, between y = -16 and -7, and covers b =
        // 22..40, which takes in the back room's footprint.
        final int a1 = -9, a2 = 9, b1 = 22, b2 = 40, fl = -16, top = -7, mid = 31;
        // dig the arena inside a one-block wall shell, leaving the four corners solid
        for (int a = a1 - 1; a <= a2 + 1; a++) for (int b = b1 - 1; b <= b2 + 1; b++) for (int y = fl; y <= top + 1; y++) {
            boolean inside = a >= a1 && a <= a2 && b >= b1 && b <= b2 && y > fl && y <= top;
            // Taken alone this marks 3×2 blocks at each corner, since |a| >= 8 and b lies within
            // two of either end; only the ones inside the bounds stay solid.
            boolean corner = (Math.abs(a) >= a2 - 1) && (b <= b1 + 1 || b >= b2 - 1); // the 4 corners stay solid
            if (inside && !corner) set(a, b, y, AIR);
            else if (y == fl && a >= a1 && a <= a2 && b >= b1 && b <= b2 && !corner) set(a, b, y, floor(a, b));
            else set(a, b, y, wall(a, b, y));
        }
        // a round disc in the middle of the arena, with a rim and a centre block
        for (int a = -5; a <= 5; a++) for (int b = mid - 5; b <= mid + 5; b++) {
            int da = a, db = b - mid, r2 = da * da + db * db;
            // r2 <= 25 gives a radius-5 disc; the outer ring, 20 <= r2 <= 25, uses the rim block.
            if (r2 <= 25) set(a, b, fl + 1, r2 >= 20 ? Blocks.f_50723_.m_49966_() : Blocks.f_50735_.m_49966_());
        }
        set(0, mid, fl + 1, Blocks.f_50737_.m_49966_());
        // eight pillars around the disc, each with a soul lantern beside its top
        for (int[] p : new int[][]{{-7, mid - 6}, {7, mid - 6}, {-7, mid + 6}, {7, mid + 6},
                                   {-7, mid}, {7, mid}, {0, mid - 6}, {0, mid + 6}}) {
            for (int y = fl + 1; y <= top; y++) set(p[0], p[1], y, (y == fl + 1 || y == top) ? TRIM : TILES);
            set(p[0] + (p[0] < 0 ? 1 : p[0] > 0 ? -1 : 0), p[1], top, lantern(true));
        }
        // ceiling soul lanterns over the disc
        hang(-3, mid - 3, top, true); hang(3, mid - 3, top, true);
        hang(-3, mid + 3, top, true); hang(3, mid + 3, top, true);
        hang(0, mid, top, true);
        // accent banners on the side walls and the far wall
        for (int b : new int[]{mid - 3, mid + 3}) {
            // a = ±10 is the wall shell just outside a1..a2, so these banners hang on the inside
            // faces of the side walls.
            banner(-10, b, -11, toRight);
            banner(10, b, -11, toLeft);
        }
        // mid + 10 = 41 is the far wall, just beyond b2 = 40.
        banner(-2, mid + 10, -11, toBack);
        banner(2, mid + 10, -11, toBack);
        // ladder from the arena floor up to the back room's floor at (0,22), walled above the arena ceiling
        for (int y = fl + 1; y <= 0; y++) {
            set(0, 22, y, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, toFront));
            // The ladder runs from fl + 1 up to y = 0, and only its part above the arena ceiling
            // (y -6..-1) gets walls.
            if (y > top && y <= -1) {
                set(-1, 22, y, wall(-1, 22, y)); set(1, 22, y, wall(1, 22, y));
                set(0, 23, y, wall(0, 23, y));
                set(0, 21, y, wall(0, 21, y));
            }
        }
        // diagonal shaft corners
        for (int y = -6; y <= -1; y++) {
            set(-1, 21, y, wall(-1, 21, y)); set(1, 21, y, wall(1, 21, y));
            set(-1, 23, y, wall(-1, 23, y)); set(1, 23, y, wall(1, 23, y));
        }
        set(0, 22, 0, SEAL); // seals the top of the ladder
        // y = 0 is the back room's floor level at (0,22), so the seal is part of that floor, just
        // inside its back edge.
        seal = w(0, 22, 0);
        // arena bounds, normalised to min/max corners in world space
        arenaMin = w(-9, 22, fl + 1); arenaMax = w(9, 40, top);
        // Projection can make arenaMin's x or z larger than arenaMax's depending on front; only x
        // and z are swapped, since y always increases with plan height.
        BlockPos lo = new BlockPos(Math.min(arenaMin.m_123341_(), arenaMax.m_123341_()), arenaMin.m_123342_(), Math.min(arenaMin.m_123343_(), arenaMax.m_123343_()));
        BlockPos hi = new BlockPos(Math.max(arenaMin.m_123341_(), arenaMax.m_123341_()), arenaMax.m_123342_(), Math.max(arenaMin.m_123343_(), arenaMax.m_123343_()));
        arenaMin = lo; arenaMax = hi;
        // fl + 2 is the first air block above the disc at fl + 1.
        arenaSpawn = w(0, mid, fl + 2); // disc centre, just above its surface
    }

    /**
     * Walls wrap one block beyond a1..a2 and b1..b2, and the shell also covers floor (y = 0) and
     * ceiling (y = h + 1); it overwrites anything already there, including earlier doorways.
     */
    private void room(int a1, int a2, int b1, int b2, int h) {
        for (int a = a1 - 1; a <= a2 + 1; a++)
            for (int b = b1 - 1; b <= b2 + 1; b++)
                for (int y = 0; y <= h + 1; y++) {
                    boolean inside = a >= a1 && a <= a2 && b >= b1 && b <= b2 && y >= 1 && y <= h;
                    if (inside) set(a, b, y, AIR);
                    else if (y == 0 && a >= a1 && a <= a2 && b >= b1 && b <= b2) set(a, b, y, floor(a, b));
                    else set(a, b, y, wall(a, b, y));
                }
        // tile columns in the four wall corners
        for (int y = 1; y <= h; y++) {
            set(a1 - 1, b1 - 1, y, TILES); set(a2 + 1, b1 - 1, y, TILES);
            set(a1 - 1, b2 + 1, y, TILES); set(a2 + 1, b2 + 1, y, TILES);
        }
    }
}
