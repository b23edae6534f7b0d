package com.talnolix.clan;

import com.talnolix.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Plans and raises the village: the levelled ground plate, the streets and
 * the central square, the stone wall with towers and gates, the buildings
 * and houses, and the trees and flowers. Every footprint is computed from
 * one spawn origin, so the whole settlement moves as a unit.
 */
final class VillageBuilder {

    // Planned layout: the wall's distance from the centre, flat preparation
    // just past it, a blend apron where the plate meets the natural terrain,
    // and a gateway apron stepping out through the north gate.
    static final int WALL = 80;
    /**
     * FLAT = 84 and reachX() = 84 + 16 = 100. Any change to WALL moves the plate, the apron, the
     * gate posts and the street lengths together.
     */
    static final int FLAT = WALL + 4;
    static final int BLEND = 16;
    static final int GATEWAY_Z = -(WALL + BLEND);

    private static final int SQUARE = 14;
    private static final int ROAD = 2;
    private static final int LANE_Z = 45;

    // Clan hall sites (u, v) relative to the village centre.
    static final int[][] HALL_SITES = {
        {-5, -30}, {5, -30}, {60, -5}, {60, 5}, {5, 30}, {-5, 30}, {-60, -5}
    };

    // Facing of the hall at each site.
    static final Direction[] HALL_FACING = {
        Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH,
        Direction.WEST, Direction.EAST, Direction.SOUTH
    };

    // Positions of the shops by the square. (Hunter's Hall has its own plot.)
    static final int VENDOR_U = 21, VENDOR_V = -9;
    static final int SAINT_U = -22, SAINT_V = -9;
    static final int FORGE_U = 21, FORGE_V = 9;

    // Gate posts just inside each gate: north, south, east, west.
    static List<int[]> gatePosts() {
        // Each post sits three blocks inside its wall line, on the street axis. The gateway gaps
        // in wall() are |d| <= 3, so the posts stand in the gateway path.
        return List.of(new int[]{0, -(WALL - 3)}, new int[]{0, WALL - 3},
                       new int[]{WALL - 3, 0}, new int[]{-(WALL - 3), 0});
    }

    private final ServerLevel level;
    private final int cx, y, cz;
    private final VillagePen town;

    VillageBuilder(ServerLevel level, BlockPos spawn, int groundY) {
        this.level = level;
        this.cx = spawn.m_123341_();
        this.y = groundY;
        this.cz = spawn.m_123343_();
        // The pen for the whole town faces NORTH, so its (u, v) offsets match world (dx, dz)
        // directly. The building pens below each pick their own facing.
        this.town = new VillagePen(level, cx, y, cz, Direction.NORTH);
    }

    // --- Ground plate ---

    /** Distance of (dx, dz) outside the flat plate and the north gateway
     *  spur; 0 inside them. */
    static int outside(int dx, int dz) {
        // Chebyshev distance beyond the 169 x 169 plate; it is negative inside.
        int square = Math.max(Math.abs(dx) - FLAT, Math.abs(dz) - FLAT);
        // The spur is a strip with |dx| <= 8 running from dz = -84 out to dz = GATEWAY_Z - 8 =
        // -104. At (0, -100) the square term is 16 and the spur term is -4, so the result is 0 and
        // the point counts as flat. At (0, -110) the spur term is 6, so that point is six blocks
        // into the apron.
        int spur = Math.max(Math.abs(dx) - 8, Math.max(GATEWAY_Z - 8 - dz, dz + FLAT));
        // The min lets whichever region is nearer win. The clamp at 0 makes every point inside
        // either region read as exactly 0.
        return Math.max(0, Math.min(square, spur));
    }

    /** How far the terrain work reaches: the flat plate plus the apron. */
    static int reachX() {
        return FLAT + BLEND;
    }

    /** Where the plate should sit: the median ground height over the plate,
     *  raised above sea level when most samples are under water. */
    static int groundHeight(ServerLevel level, BlockPos spawn) {
        List<Integer> heights = new java.util.ArrayList<>();
        int water = 0, samples = 0;
        // The grid runs from -84 to 84 in steps of 8, which gives 22 x 22 = 484 samples. The list
        // is never empty, so the median lookup cannot fail.
        for (int dx = -FLAT; dx <= FLAT; dx += 8) {
            for (int dz = -FLAT; dz <= FLAT; dz += 8) {
                int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    spawn.m_123341_() + dx, spawn.m_123343_() + dz);
                heights.add(h);
                samples++;
                if (!level.m_6425_(new BlockPos(spawn.m_123341_() + dx, h - 1,
                        spawn.m_123343_() + dz)).m_76178_()) {
                    water++;
                }
            }
        }
        heights.sort(Integer::compare);
        // With an even count this takes the upper median (index 242 of 484). A few tall or deep
        // samples cannot drag the plate height.
        int median = heights.get(heights.size() / 2);
        // Water must be under strictly more than half of the samples. An exact half keeps the
        // plain median.
        if (water * 2 > samples) {
            // Most of the plate is under water: sit the town above it.
            median = Math.max(median, level.m_5736_() + 1);
        }
        // Keep the plate well inside the level's build range.
        return Math.max(level.m_141937_() + 8,
                        Math.min(median, level.m_151558_() - 64));
    }

    /** Lowest ocean-floor and highest surface heights under the plate and
     *  apron. */
    static int[] heightRange(ServerLevel level, BlockPos spawn) {
        // (0, 0) always passes the outside() test, so at least one column is sampled. The MAX/MIN
        // sentinels never reach the caller.
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        // This samples every fourth column only, so the range is approximate at the edges of the
        // apron.
        for (int dx = -reachX(); dx <= reachX(); dx += 4) {
            for (int dz = -120; dz <= reachX(); dz += 4) {
                if (outside(dx, dz) > BLEND) continue;
                low = Math.min(low, level.m_6924_(Heightmap.Types.OCEAN_FLOOR,
                    spawn.m_123341_() + dx, spawn.m_123343_() + dz));
                high = Math.max(high, level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                    spawn.m_123341_() + dx, spawn.m_123343_() + dz));
            }
        }
        return new int[]{low, high};
    }

    /**
     * Cut where the hills rise above the plate, fill where they fall away,
     * blend back into the natural surface over the apron, and cover the
     * result with grass over dirt.
     */
    void levelGround() {
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState dirt = Blocks.f_50493_.m_49966_();
        BlockState grass = Blocks.f_50440_.m_49966_();
        // Client update, no neighbour shape updates.
        int flags = 18;

        // This visits every column of the plate, the spur and the apron. Columns more than BLEND
        // beyond them are skipped by the test below.
        for (int dx = -reachX(); dx <= reachX(); dx++) {
            for (int dz = -120; dz <= reachX(); dz++) {
                int off = outside(dx, dz);
                if (off > BLEND) continue; // beyond the apron: untouched
                int x = cx + dx, z = cz + dz;
                int natural = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z); // may be leaves

                // Smoothstep blend from the plate height to the natural
                // height across the apron.
                double t = off / (double) BLEND;
                // Smoothstep 3t^2 - 2t^3 eases in and out. At off = 4, t = 0.25 becomes 0.156; at
                // off = 8 it is 0.5; at off = 16 it is 1, so the edge matches the natural height
                // exactly.
                t = t * t * (3 - 2 * t);
                // At off = 0 the target is exactly y. At off = BLEND it is the natural height, so
                // the apron meets untouched terrain without a step.
                int target = (int) Math.round(y + (natural - y) * t);
                // On the plate itself clear high enough for the buildings.
                int clearTo = off == 0 ? Math.max(surface, y + 45) : surface;

                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, target, z);
                // This clears from the target upward. Blocks below the target are kept or filled
                // by the topsoil pass.
                for (int yy = target; yy <= clearTo; yy++) {
                    level.m_7731_(pos.m_142448_(yy), air, flags);
                }
                int depth = 0;
                // Depth counts layers written below the target. The first layer is always grass,
                // even over water or air.
                for (int yy = target - 1; yy > level.m_141937_(); yy--) {
                    BlockState here = level.m_8055_(pos.m_142448_(yy));
                    boolean solid = here.m_60804_(level, pos) && here.m_60819_().m_76178_();
                    // The loop stops only once four layers are down and a solid, fluid-free block
                    // is reached. Holes and water below the top four layers are filled with dirt
                    // until solid ground is found.
                    if (solid && depth >= 4) break; // solid ground below the topsoil
                    // Grass on top, then dirt for the top layers and for
                    // every gap further down.
                    if (depth == 0) {
                        level.m_7731_(pos, grass, flags);
                    } else if (depth < 4 || !solid) {
                        level.m_7731_(pos, dirt, flags);
                    }
                    depth++;
                }
            }
        }
    }

    // --- Streets and square ---

    void streets() {
        BlockState[] cobble = {
            Blocks.f_50652_.m_49966_(), Blocks.f_50334_.m_49966_(),
            Blocks.f_50222_.m_49966_(), Blocks.f_50224_.m_49966_()};
        BlockState gravel = Blocks.f_49994_.m_49966_();

        // The cross streets, in a mixed paving, with lamp posts.
        for (int d = -WALL; d <= WALL; d++) {
            for (int w = -ROAD; w <= ROAD; w++) {
                // Two paving streets cross at the centre. The floorMod hash only varies the four
                // paving blocks; the two arms use swapped multipliers so their patterns differ.
                town.set(w, -1, d, cobble[Math.floorMod(d * 3 + w * 5, 4)]);
                town.set(d, -1, w, cobble[Math.floorMod(d * 5 + w * 3, 4)]);
            }
            // Lamps go where d is 5 mod 10 and more than 16 from the centre, which is beyond the
            // square's border. That gives d = ±25, ±35 ... ±75, four lamps per step, one on each
            // side of both streets.
            if (Math.floorMod(d, 10) == 5 && Math.abs(d) > SQUARE + 2) {
                town.lampPost(ROAD + 1, d, Blocks.f_50479_);
                town.lampPost(-(ROAD + 1), d, Blocks.f_50479_);
                town.lampPost(d, ROAD + 1, Blocks.f_50479_);
                town.lampPost(d, -(ROAD + 1), Blocks.f_50479_);
            }
        }
        // Side lanes: gravel, so they read as path rather than road.
        for (int d = ROAD + 1; d <= 75; d++) {
            for (int side : new int[]{-1, 1}) {
                for (int lane : new int[]{-LANE_Z, LANE_Z}) {
                    for (int w = -1; w <= 1; w++) {
                        town.set(side * d, -1, lane + w, gravel);
                    }
                }
            }
        }
        // North-gate approach: the paved street runs on out of the gateway.
        for (int z = -(WALL + BLEND); z <= -WALL; z++) {
            for (int w = -ROAD; w <= ROAD; w++) {
                town.set(w, -1, z, cobble[Math.floorMod(z * 3 + w * 5, 4)]);
            }
        }

        // The square is laid after the streets, so its paving overwrites the crossing inside |u|,
        // |v| <= 14.
        square();
    }

    /** The central square: checkered paving with a border, the fountain,
     *  a lamp post at each corner and the notice board. */
    private void square() {
        for (int u = -SQUARE; u <= SQUARE; u++) {
            for (int v = -SQUARE; v <= SQUARE; v++) {
                BlockState paving = Math.floorMod(u + v, 2) == 0
                    ? Blocks.f_50387_.m_49966_()
                    : Blocks.f_50222_.m_49966_();
                // The outermost ring of the 29 x 29 square gets the border paving instead of the
                // checker.
                if (Math.abs(u) == SQUARE || Math.abs(v) == SQUARE) {
                    paving = Blocks.f_152555_.m_49966_();
                }
                town.set(u, -1, v, paving);
            }
        }
        // The fountain is offset to v = -8 so it clears the notice board near v = 12.
        fountain(0, -8);
        for (int su : new int[]{-1, 1}) {
            for (int sv : new int[]{-1, 1}) {
                town.lampPost(su * (SQUARE - 1), sv * (SQUARE - 1), Blocks.f_50483_);
                town.set(su * (SQUARE - 4), 0, sv * (SQUARE - 1), Blocks.f_152602_.m_49966_());
            }
        }
        noticeBoard();
    }

    /** A sunken basin inside a rim, with a central spout column. */
    private void fountain(int u0, int v0) {
        BlockState rim = Blocks.f_50281_.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        for (int u = -3; u <= 3; u++) {
            for (int v = -3; v <= 3; v++) {
                if (Math.abs(u) == 3 || Math.abs(v) == 3) {
                    town.set(u0 + u, 0, v0 + v, rim);
                } else {
                    // The basin floor is one block below the water. This drops the interior 5 x 5
                    // one block under the paving.
                    town.set(u0 + u, -2, v0 + v, Blocks.f_50222_.m_49966_());
                    town.set(u0 + u, -1, v0 + v, water);
                }
            }
        }
        // The column rises from the basin water up to y + 2, with the spout water placed on top at
        // y + 3.
        town.fill(u0, -1, v0, u0, 2, v0, rim);
        town.set(u0, 3, v0, water); // the spout
        town.set(u0 + 1, 2, v0, Blocks.f_50682_.m_49966_().m_61124_(BlockStateProperties.f_61435_, false));
    }

    /** The square's notice board: a framed panel with three signs of
     *  translated notices. */
    private void noticeBoard() {
        // The board sits two rows in from the square's south border, and its signs face NORTH,
        // back toward the fountain.
        int v = SQUARE - 2;
        // The board itself.
        town.fill(-3, 0, v, 3, 2, v, Blocks.f_50741_.m_49966_());
        // Corner posts framing the board.
        town.fill(-4, 0, v, -4, 3, v, Blocks.f_50000_.m_49966_());
        town.fill(4, 0, v, 4, 3, v, Blocks.f_50000_.m_49966_());
        town.fill(-4, 3, v, 4, 3, v, Blocks.f_50399_.m_49966_());
        // Three signs, three lines each.
        String[][] boards = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}};
        for (int i = 0; i < boards.length; i++) {
            town.sign(-2 + i * 2, 1, v - 1, Direction.NORTH, Blocks.f_50159_,
                Component.m_237115_("village.shadowslave.board." + boards[i][0]),
                Component.m_237115_("village.shadowslave.board." + boards[i][1]),
                Component.m_237115_("village.shadowslave.board." + boards[i][2]));
        }
    }

    // --- Wall, towers, gates ---

    void wall() {
        BlockState stone = Blocks.f_50222_.m_49966_();
        BlockState mossy = Blocks.f_50223_.m_49966_();

        for (int d = -WALL; d <= WALL; d++) {
            for (int side : new int[]{-1, 1}) {
                // Gaps of seven blocks (|d| <= 3) are left at each street end. This is wider than
                // the five-block street, so the gate piers in gate() sit clear of the paving.
                if (Math.abs(d) > 3) { // leave the gateways open
                    wallColumn(d, side * WALL, stone, mossy);
                    wallColumn(side * WALL, d, stone, mossy);
                }
            }
        }
        // Corner towers, wider and higher than the curtain.
        for (int su : new int[]{-1, 1}) {
            for (int sv : new int[]{-1, 1}) {
                tower(su * WALL, sv * WALL);
            }
        }
        // Gates where the streets leave the wall.
        gate(0, -WALL, Direction.NORTH);
        gate(0, WALL, Direction.SOUTH);
        gate(WALL, 0, Direction.EAST);
        gate(-WALL, 0, Direction.WEST);
    }

    /** One wall column at (u, v): stone with scattered moss, crenels on
     *  every other column. */
    private void wallColumn(int u, int v, BlockState stone, BlockState mossy) {
        for (int dy = -1; dy <= 3; dy++) {
            // The moss pattern is a fixed hash of the position, so rebuilding gives the same wall.
            town.set(u, dy, v, Math.floorMod(u * 7 + v * 5 + dy * 3, 6) == 0 ? mossy : stone);
        }
        // Crenels go only where u + v is even. Along any one wall this alternates column by
        // column.
        if (Math.floorMod(u + v, 2) == 0) {
            town.set(u, 4, v, Blocks.f_50609_.m_49966_());
        }
    }

    private void tower(int u, int v) {
        BlockState stone = Blocks.f_50222_.m_49966_();
        for (int a = -2; a <= 2; a++) {
            for (int b = -2; b <= 2; b++) {
                boolean edge = Math.abs(a) == 2 || Math.abs(b) == 2;
                // The tower is a 5 x 5 shell from y - 1 to y + 7 with a solid floor and ceiling.
                // Its interior is cleared to air, which also cuts through any wall columns placed
                // there before.
                for (int dy = -1; dy <= 7; dy++) {
                    town.set(u + a, dy, v + b, edge || dy == -1 || dy == 7
                        ? stone : Blocks.f_50016_.m_49966_());
                }
                // Along the rim, a + b alternates parity, so the crenels alternate.
                if (edge && Math.floorMod(a + b, 2) == 0) {
                    town.set(u + a, 8, v + b, Blocks.f_50609_.m_49966_());
                }
            }
        }
        // Doorway on the inward side, a hanging lantern in the chamber,
        // a light on the roof, and an opening on the other inward side.
        int du = -Integer.signum(u) * 2, dv = -Integer.signum(v) * 2;
        town.set(u + du, 0, v, Blocks.f_50016_.m_49966_());
        town.set(u + du, 1, v, Blocks.f_50016_.m_49966_());
        town.set(u, 6, v, Blocks.f_50681_.m_49966_().m_61124_(BlockStateProperties.f_61435_, true));
        town.set(u, 8, v, Blocks.f_50081_.m_49966_());
        town.set(u, 0, v + dv, Blocks.f_50016_.m_49966_());
    }

    /**
     * A town gate: two hollow piers with lanterns, a crenellated lintel,
     * posts with hanging lanterns and banners, and a slab band between
     * them. {@code out} is the gate's outward face from the village centre.
     */
    private void gate(int u, int v, Direction out) {
        // This pen is rooted at the gate and turned to its outward face, so every gate is built by
        // the same local coordinates.
        VillagePen g = new VillagePen(level, cx + u, y, cz + v, out);
        BlockState stone = Blocks.f_50222_.m_49966_();
        for (int side : new int[]{-1, 1}) {
            // Hollow piers on either side of the passage.
            for (int u2 = 4; u2 <= 7; u2++) {
                for (int v2 = -1; v2 <= 2; v2++) {
                    for (int dy = -1; dy <= 6; dy++) {
                        // Piers span |u2| 4..7 and v2 -1..2. The hollow is the inner 2 x 2 from dy
                        // 0 to 5, leaving one-block walls, a floor and a cap.
                        boolean hollow = u2 > 4 && u2 < 7 && v2 > -1 && v2 < 2
                            && dy >= 0 && dy < 6;
                        g.set(side * u2, dy, v2, hollow ? Blocks.f_50016_.m_49966_() : stone);
                    }
                }
            }
            // The doorway is cut into the inner face of the hollow (v2 = 2), two blocks high.
            g.set(side * 5, 0, 2, Blocks.f_50016_.m_49966_()); // pier doorway
            g.set(side * 5, 1, 2, Blocks.f_50016_.m_49966_());
            g.lantern(side * 5, 0, 5);
        }
        // Lintel with crenels.
        for (int u2 = -3; u2 <= 3; u2++) {
            g.set(u2, 5, 0, stone);
            // The lintel spans the seven-wide passage (u2 -3..3) at dy 5. Even u2 gets crenels and
            // odd u2 is air, so the pattern is symmetric about the centre.
            g.set(u2, 6, 0, Math.floorMod(u2, 2) == 0
                ? Blocks.f_50609_.m_49966_() : Blocks.f_50016_.m_49966_());
        }
        for (int side : new int[]{-1, 1}) {
            // The posts at ±3 rise to dy 4, under the lintel. The top slabs between them at dy 4
            // span only -2..2.
            g.fill(side * 3, 0, 0, side * 3, 4, 0, Blocks.f_50000_.m_49966_());
            g.set(side * 3, 4, 1, Blocks.f_50681_.m_49966_().m_61124_(BlockStateProperties.f_61435_, true));
            g.wallBanner(side * 2, 3, 0, Direction.SOUTH, DyeColor.PURPLE);
        }
        // Top slabs across the passage.
        g.fill(-2, 4, 0, 2, 4, 0, Blocks.f_50411_.m_49966_()
            .m_61124_(BlockStateProperties.f_61397_, SlabType.TOP));
    }

    /**
     * Stair gable roof over a {@link #walls} footprint, with filled gable
     * ends and a ridge line.
     */
    private void gableRoof(VillagePen p, int halfU, int depth, int top,
                           Block stairs, Block ends) {
        // Half is one more than the wall half-width, so the lowest stair course overhangs each
        // side wall by one. Stairs also run from v = -1 to depth + 1, overhanging front and back.
        int half = halfU + 1;
        // Each course steps in one block and up one. For halfU = 6, seven courses reach top + 6,
        // where the ridge sits.
        for (int k = 0; k < half; k++) {
            for (int v = -1; v <= depth + 1; v++) {
                p.set(-half + k, top + k, v, p.stair(stairs, Direction.EAST));
                p.set(half - k, top + k, v, p.stair(stairs, Direction.WEST));
            }
            // Fill the gable ends under this course.
            for (int u = -half + k + 1; u < half - k; u++) {
                p.set(u, top + k, 0, ends.m_49966_());
                p.set(u, top + k, depth, ends.m_49966_());
            }
        }
        // Ridge line.
        for (int v = -1; v <= depth + 1; v++) {
            p.set(0, top + half - 1, v, ends.m_49966_());
        }
    }

    /**
     * Outer walls of a building: a base course, corner posts, and plaster
     * everywhere else.
     */
    private void walls(VillagePen p, int halfU, int depth, int height,
                       Block plaster, Block post, Block base) {
        for (int u = -halfU; u <= halfU; u++) {
            for (int v = 0; v <= depth; v++) {
                boolean side = Math.abs(u) == halfU;
                boolean end = v == 0 || v == depth;
                // Only perimeter columns are built; the interior is left for the caller. A corner
                // counts as both side and end.
                if (!side && !end) continue;
                boolean corner = side && end;
                for (int dy = 0; dy < height; dy++) {
                    // The bottom block of every column is the base course. Above it, corners take
                    // the post and all other wall blocks take the plaster.
                    p.set(u, dy, v, dy == 0 ? base.m_49966_()
                        : corner ? post.m_49966_()
                        : plaster.m_49966_());
                }
            }
        }
    }

    // --- Vendor's shop ---

    /** Raises the Vendor's shop and returns a spot inside it. */
    BlockPos vendorShop() {
        // The pen is shifted five blocks from the listed site before the building's local origin
        // is placed. The same offset is used by soulForge, which shares the pattern.
        VillagePen p = new VillagePen(level, cx + VENDOR_U - 5, y, cz + VENDOR_V, Direction.WEST);
        int half = 6, depth = 11;

        // The floor stops one short of each wall so the walls' base course keeps the perimeter.
        p.fill(-half + 1, -1, 1, half - 1, -1, depth - 1, Blocks.f_50745_.m_49966_());
        walls(p, half, depth, 5, Blocks.f_50297_, Blocks.f_50004_, Blocks.f_50222_);
        p.fill(-half, 5, 0, half, 5, depth, Blocks.f_50745_.m_49966_());
        // Doors are placed after the walls because walls() fills the front row at v = 0 solid.
        p.doors(-1, 0, 0, Direction.NORTH, Blocks.f_50488_);

        // Windows in the front and side walls.
        for (int u : new int[]{-4, 4}) {
            p.fill(u, 2, 0, u, 3, 0, Blocks.f_50185_.m_49966_());
        }
        for (int v : new int[]{3, 8}) {
            p.fill(-half, 2, v, -half, 3, v, Blocks.f_50185_.m_49966_());
            p.fill(half, 2, v, half, 3, v, Blocks.f_50185_.m_49966_());
        }
        // A counter across the shop.
        for (int u = -half + 1; u <= half - 3; u++) {
            p.set(u, 0, 4, Blocks.f_50618_.m_49966_());
            p.set(u, 1, 4, Blocks.f_50403_.m_49966_());
        }
        p.set(-2, 1, 4, Blocks.f_152492_.m_49966_());
        p.set(2, 1, 4, Blocks.f_152495_.m_49966_());
        // Shelving along the back wall.
        for (int u = -half + 1; u <= half - 1; u++) {
            p.set(u, 0, depth - 1, Blocks.f_244299_.m_49966_());
            p.set(u, 1, depth - 1, Math.floorMod(u, 2) == 0
                ? Blocks.f_152490_.m_49966_() : Blocks.f_50078_.m_49966_());
            p.set(u, 2, depth - 1, Blocks.f_50078_.m_49966_());
        }
        p.lantern(-3, 2, 4);
        p.lantern(3, 2, 4);
        // Hanging lanterns at the back.
        p.set(-3, 4, 8, Blocks.f_50682_.m_49966_().m_61124_(BlockStateProperties.f_61435_, true));
        p.set(3, 4, 8, Blocks.f_50682_.m_49966_().m_61124_(BlockStateProperties.f_61435_, true));
        // Sign over the door.
        p.sign(0, 2, -1, Direction.NORTH, Blocks.f_50163_, Component.m_237119_(),
            Component.m_237115_("village.shadowslave.sign.vendor"), Component.m_237119_());

        // Striped awning over the entrance.
        for (int u = -3; u <= 3; u++) {
            for (int v = -2; v <= -1; v++) {
                p.set(u, 3, v, Math.floorMod(u, 2) == 0
                    ? Blocks.f_50104_.m_49966_() : Blocks.f_50041_.m_49966_());
            }
        }
        // The middle three blocks of the awning's front row are overwritten with a single kind,
        // covering the doorway.
        p.fill(-1, 3, -1, 1, 3, -1, Blocks.f_50104_.m_49966_());
        gableRoof(p, half, depth, 6, Blocks.f_50373_, Blocks.f_50745_);
        // Returns the floor position at v = 6, behind the counter row at v = 4.
        return p.at(0, 0, 6);
    }

    // --- Soul Forge hall ---

    void soulForge() {
        VillagePen p = new VillagePen(level, cx + FORGE_U - 5, y, cz + FORGE_V, Direction.WEST);
        int half = 6, depth = 11;

        // The floor starts at v = 0 because the front is open. Other buildings start at 1 behind a
        // wall row.
        p.fill(-half + 1, -1, 0, half - 1, -1, depth - 1, Blocks.f_50735_.m_49966_());
        // Solid side and back walls; the front is left open.
        for (int v = 0; v <= depth; v++) {
            p.fill(-half, 0, v, -half, 4, v, Blocks.f_152551_.m_49966_());
            p.fill(half, 0, v, half, 4, v, Blocks.f_152551_.m_49966_());
        }
        for (int u = -half; u <= half; u++) {
            p.fill(u, 0, depth, u, 4, depth, Blocks.f_152551_.m_49966_());
        }
        // Pillars standing across the open front.
        for (int u : new int[]{-6, -2, 2, 6}) {
            p.fill(u, 0, 0, u, 4, 0, Blocks.f_50004_.m_49966_());
        }
        p.fill(-half, 5, 0, half, 5, depth, Blocks.f_50745_.m_49966_());
        gableRoof(p, half, depth, 6, Blocks.f_152552_, Blocks.f_152551_);

        // The forge on its hearth bed, with work stations around it.
        p.fill(-1, -1, 5, 1, -1, 7, Blocks.f_50723_.m_49966_());
        p.set(0, 0, 6, ModBlocks.SOUL_FORGE.get().m_49966_()); // station
        p.set(-4, 0, 3, Blocks.f_50091_.m_49966_());
        p.set(4, 0, 3, Blocks.f_50322_.m_49966_()
            .m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.NORTH)));
        p.set(-5, 0, 7, Blocks.f_50094_.m_49966_().m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.EAST)));
        p.set(-5, 0, 8, Blocks.f_50620_.m_49966_().m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.EAST)));
        p.set(5, 0, 7, Blocks.f_50625_.m_49966_());
        p.set(5, 0, 8, Blocks.f_50623_.m_49966_()
            .m_61124_(BlockStateProperties.f_61376_, AttachFace.FLOOR)
            .m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.WEST)));
        p.set(-3, 0, 10, Blocks.f_152477_.m_49966_());
        // The integer property is set to 3; its meaning is defined by that block.
        p.set(3, 0, 10, Blocks.f_152476_.m_49966_().m_61124_(BlockStateProperties.f_61418_, 3));
        p.lantern(0, 3, 4);
        p.lantern(0, 8, 4);
        p.sign(0, 3, -1, Direction.NORTH, Blocks.f_50163_, Component.m_237119_(),
            Component.m_237115_("village.shadowslave.sign.forge"), Component.m_237119_());
    }

    // --- Saint's Rest ---

    /** Raises the Saint's Rest and returns a spot inside it. */
    BlockPos saintsRest() {
        // This building is mirrored from the vendor's shop: it is offset +5 and faces EAST.
        VillagePen p = new VillagePen(level, cx + SAINT_U + 5, y, cz + SAINT_V, Direction.EAST);
        int half = 6, depth = 11;

        // Patterned floor and a low wall around the plot.
        for (int u = -half; u <= half; u++) {
            for (int v = 0; v <= depth; v++) {
                p.set(u, -1, v, Math.floorMod(u * 3 + v, 4) == 0
                    ? Blocks.f_50223_.m_49966_()
                    : Blocks.f_50470_.m_49966_());
                if (Math.abs(u) == half || v == 0 || v == depth) {
                    p.fill(u, 0, v, u, 1, v, Blocks.f_50281_.m_49966_());
                }
            }
        }
        // Entrance gap in the front wall.
        p.fill(-1, 0, 0, 1, 1, 0, Blocks.f_50016_.m_49966_());
        for (int su : new int[]{-1, 1}) {
            // Columns flanking the entrance.
            p.fill(su * 2, 0, 0, su * 2, 2, 0, Blocks.f_50615_.m_49966_());
            p.set(su * 2, 3, 0, Blocks.f_50386_.m_49966_());
            // Columns along the sides.
            for (int v : new int[]{3, 8}) {
                p.fill(su * 4, 0, v, su * 4, 2, v, Blocks.f_50615_.m_49966_());
                p.set(su * 4, 3, v, Blocks.f_50386_.m_49966_());
            }
            p.set(su * 5, 0, 5, Blocks.f_152602_.m_49966_());
            for (int v : new int[]{4, 8}) {
                p.fill(su * 2, 0, v, su * 2, 3, v, Blocks.f_50283_.m_49966_());
            }
        }
        // Canopy over the middle.
        p.fill(-3, 4, 3, 3, 4, 9, Blocks.f_50413_.m_49966_());
        p.lantern(0, 6, 3);
        p.sign(3, 1, -1, Direction.NORTH, Blocks.f_50160_, Component.m_237119_(),
            Component.m_237115_("village.shadowslave.sign.saint"), Component.m_237119_());
        return p.at(0, 0, 6);
    }

    // --- Inn ---

    void inn() {
        // This uses the saint's u with the forge's v, so the inn sits across the square from the
        // forge.
        VillagePen p = new VillagePen(level, cx + SAINT_U + 5, y, cz + FORGE_V, Direction.EAST);
        int half = 6, depth = 11;

        p.fill(-half + 1, -1, 1, half - 1, -1, depth - 1, Blocks.f_50741_.m_49966_());
        walls(p, half, depth, 5, Blocks.f_50287_, Blocks.f_50000_, Blocks.f_50652_);
        p.fill(-half, 5, 0, half, 5, depth, Blocks.f_50741_.m_49966_());
        p.doors(-1, 0, 0, Direction.NORTH, Blocks.f_50484_);

        // Front windows, then beds along both side walls under windows.
        for (int u : new int[]{-4, 4}) {
            p.fill(u, 2, 0, u, 3, 0, Blocks.f_50185_.m_49966_());
        }
        // Bed rows sit at v = 3, 6 and 9, each with a window above it on both side walls.
        for (int v = 3; v <= 9; v += 3) {
            p.bed(-4, 0, v, Direction.WEST, Blocks.f_50066_);
            p.bed(4, 0, v, Direction.EAST, Blocks.f_50066_);
            p.fill(-half, 2, v, -half, 3, v, Blocks.f_50185_.m_49966_());
            p.fill(half, 2, v, half, 3, v, Blocks.f_50185_.m_49966_());
        }
        p.set(0, 0, 10, Blocks.f_50683_.m_49966_());
        p.lantern(0, 4, 4);
        p.lantern(0, 8, 4);

        p.sign(3, 2, -1, Direction.NORTH, Blocks.f_50159_, Component.m_237119_(),
            Component.m_237115_("village.shadowslave.sign.inn"), Component.m_237119_());
        gableRoof(p, half, depth, 6, Blocks.f_50269_, Blocks.f_50741_);
    }

    // --- Barracks ---

    void barracks() {
        // The barracks is at the site (-60, 5), next to the last hall site (-60, -5).
        VillagePen p = new VillagePen(level, cx - 60, y, cz + 5, Direction.NORTH);
        int half = 13, depth = 14;

        p.fill(-half + 1, -1, 1, half - 1, -1, depth - 1, Blocks.f_50222_.m_49966_());
        walls(p, half, depth, 6, Blocks.f_50222_, Blocks.f_50000_, Blocks.f_50652_);
        p.fill(-half, 6, 0, half, 6, depth, Blocks.f_50741_.m_49966_());
        p.doors(-1, 0, 0, Direction.NORTH, Blocks.f_50484_);

        // A row of beds at the back, windows in the front wall.
        for (int u = -10; u <= 10; u += 4) {
            p.bed(u, 0, depth - 3, Direction.SOUTH, Blocks.f_50021_);
            p.fill(u, 2, 0, u, 3, 0, Blocks.f_50183_.m_49966_());
        }
        for (int u = -9; u <= 9; u += 6) {
            p.lantern(u, 7, 5);
        }
        p.set(-10, 0, 3, Blocks.f_50322_.m_49966_()
            .m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.NORTH)));
        p.set(10, 0, 3, Blocks.f_50625_.m_49966_());
        p.sign(3, 3, -1, Direction.NORTH, Blocks.f_50159_, Component.m_237119_(),
            Component.m_237115_("village.shadowslave.sign.barracks"), Component.m_237119_());

        // Taller roof.
        gableRoof(p, half, depth, 7, Blocks.f_152590_, Blocks.f_152589_);
    }

    // --- Hunter's Hall, on its own plot ---

    static final int HUNTERS_U = 5, HUNTERS_V = 62;
    /**
     * The hall is 17 wide and 13 deep. The plot cleared below is larger on every side.
     */
    private static final int HUNTERS_HALF = 8, HUNTERS_DEPTH = 12;

    /** Clears the Hunter's Hall plot down to a grass floor. */
    void clearHuntersPlot() {
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState grass = Blocks.f_50440_.m_49966_();
        // The plot runs x from HUNTERS_U - 1 to HUNTERS_U + 14 and z from HUNTERS_V - 12 to
        // HUNTERS_V + 11. The x span covers the depth plus the roof overhang.
        for (int x = cx + HUNTERS_U - 1; x <= cx + HUNTERS_U + HUNTERS_DEPTH + 2; x++) {
            for (int z = cz + HUNTERS_V - HUNTERS_HALF - 4; z <= cz + HUNTERS_V + HUNTERS_HALF + 3; z++) {
                // This clears 17 layers above the plate and leaves a grass floor one layer below
                // y.
                for (int yy = y; yy <= y + 16; yy++) {
                    level.m_7731_(new BlockPos(x, yy, z), air, 2);
                }
                level.m_7731_(new BlockPos(x, y - 1, z), grass, 2);
            }
        }
    }

    /** Raises the hall; returns {a spot near the back wall, the spot by the
     *  bounty sign, the hall's facing}. */
    Object[] huntersHall() {
        VillagePen p = new VillagePen(level, cx + HUNTERS_U, y, cz + HUNTERS_V, Direction.WEST);
        int half = HUNTERS_HALF, depth = HUNTERS_DEPTH;

        // Floor: a centre stripe with checkered paving on either side.
        for (int u = -half + 1; u <= half - 1; u++) {
            for (int v = 1; v <= depth - 1; v++) {
                p.set(u, -1, v, u == 0 ? Blocks.f_50723_.m_49966_()
                    : Math.floorMod(u + v, 2) == 0
                        ? Blocks.f_50735_.m_49966_() : Blocks.f_152555_.m_49966_());
            }
        }
        walls(p, half, depth, 6, Blocks.f_152589_, Blocks.f_50004_, Blocks.f_50734_);
        p.fill(-half, 6, 0, half, 6, depth, Blocks.f_50745_.m_49966_());
        p.doors(-1, 0, 0, Direction.NORTH, Blocks.f_50488_);

        for (int u : new int[]{-5, 5}) {
            p.fill(u, 2, 0, u, 3, 0, Blocks.f_50183_.m_49966_());
        }
        for (int v : new int[]{3, 6, 9}) {
            p.fill(-half, 2, v, -half, 3, v, Blocks.f_50183_.m_49966_());
            p.fill(half, 2, v, half, 3, v, Blocks.f_50183_.m_49966_());
        }

        // A counter across the hall.
        for (int u = -half + 1; u <= half - 3; u++) {
            p.set(u, 0, 8, Blocks.f_50735_.m_49966_());
            p.set(u, 1, 8, Blocks.f_50403_.m_49966_());
        }
        p.set(-4, 2, 8, Blocks.f_50310_.m_49966_());
        p.set(3, 2, 8, Blocks.f_50312_.m_49966_());

        // A ring of blocks set into the back wall.
        for (int[] c : new int[][]{{-1, 1}, {0, 1}, {1, 1}, {-2, 2}, {2, 2}, {-2, 3}, {2, 3}, {-2, 4}, {2, 4},
                {-1, 5}, {0, 5}, {1, 5}}) {
            // The twelve block offsets outline a ring five high on the back wall's inner face,
            // with a block set at its centre below.
            p.set(c[0], c[1], depth - 1, Blocks.f_50723_.m_49966_());
        }
        p.set(0, 3, depth - 1, Blocks.f_152492_.m_49966_());

        // Side furnishings and the bounty sign.
        for (int v : new int[]{2, 5}) {
            p.set(half - 1, 0, v, Blocks.f_50618_.m_49966_());
            p.set(half - 1, 1, v, Blocks.f_50623_.m_49966_()
                .m_61124_(BlockStateProperties.f_61376_, AttachFace.FLOOR)
                .m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.NORTH)));
        }
        p.set(-half + 2, 0, 3, Blocks.f_50624_.m_49966_()
            .m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.EAST)));
        p.sign(-half + 1, 2, 3, Direction.EAST, Blocks.f_50163_, Component.m_237119_(),
            Component.m_237115_("village.shadowslave.sign.bounties"), Component.m_237119_());
        p.lantern(-4, 4, 5);
        p.lantern(4, 4, 5);
        p.lantern(0, 10, 5);

        p.sign(0, 3, -1, Direction.NORTH, Blocks.f_50163_, Component.m_237119_(),
            Component.m_237115_("village.shadowslave.sign.hunters"), Component.m_237119_());

        // Taller roof.
        gableRoof(p, half, depth, 7, Blocks.f_152560_, Blocks.f_152559_);

        // The caller must cast each element: two BlockPos values, then the Direction the hall's
        // north maps to.
        return new Object[]{p.at(0, 0, depth - 2), p.at(-half + 2, 0, 3),
            p.turn(Direction.NORTH)};
    }

    // --- Houses ---

    void houses() {
        int i = 0;
        // Rows along the north-south street.
        for (int side : new int[]{-1, 1}) {
            for (int v : new int[]{-WALL + 12, -55, 55, WALL - 12}) {
                // The counter still advances when a plot is skipped, so every other house keeps
                // the same palette whatever is skipped. The east plots at v > 0 are left for the
                // Hunter's Hall.
                if (side > 0 && v > 0) { i++; continue; } // Hunter's Hall plot
                house(side * 7, v, side < 0 ? Direction.EAST : Direction.WEST, i++);
            }
        }
        // Rows facing the side lanes.
        for (int side : new int[]{-1, 1}) {
            for (int u : new int[]{24, 37, 50, 63}) {
                // Lane houses sit three blocks off the lane centre and face it. North rows face
                // SOUTH and south rows face NORTH.
                house(side * u, -LANE_Z - 3, Direction.SOUTH, i++);
                house(side * u,  LANE_Z + 3, Direction.NORTH, i++);
            }
        }
    }

    /** 9x9 plot, three palette variants so neighbouring houses differ. */
    private void house(int u, int v, Direction front, int kind) {
        VillagePen p = new VillagePen(level, cx + u, y, cz + v, front);
        int half = 4, depth = 8;
        // {plaster, post, floor, roof, door} per palette
        Block[][] styles = {
            {Blocks.f_50287_, Blocks.f_49999_, Blocks.f_50705_, Blocks.f_50086_, Blocks.f_50154_},
            {Blocks.f_50741_, Blocks.f_50000_, Blocks.f_50741_, Blocks.f_50269_, Blocks.f_50484_},
            {Blocks.f_50352_, Blocks.f_50004_, Blocks.f_50745_, Blocks.f_50373_, Blocks.f_50488_}
        };
        // floorMod keeps negative kinds valid. Consecutive counters cycle through the three
        // palettes.
        Block[] s = styles[Math.floorMod(kind, styles.length)];

        p.fill(-half + 1, -1, 1, half - 1, -1, depth - 1, s[2].m_49966_());
        walls(p, half, depth, 4, s[0], s[1], Blocks.f_50652_);
        p.fill(-half, 4, 0, half, 4, depth, s[2].m_49966_());
        p.door(0, 0, 0, Direction.NORTH, s[4]);
        // Two front windows and one in each side wall.
        for (int w : new int[]{-2, 2}) {
            p.fill(w, 2, 0, w, 2, 0, Blocks.f_50185_.m_49966_());
        }
        p.fill(-half, 2, 4, -half, 2, 4, Blocks.f_50185_.m_49966_());
        p.fill(half, 2, 4, half, 2, 4, Blocks.f_50185_.m_49966_());
        // Bed and furnishings at the back, lantern overhead.
        p.bed(-2, 0, depth - 2, Direction.SOUTH, Blocks.f_50028_);
        p.set(2, 0, depth - 1, Blocks.f_50618_.m_49966_());
        p.set(3, 0, depth - 1, Blocks.f_50091_.m_49966_());
        p.set(3, 0, depth - 3, Blocks.f_50094_.m_49966_()
            .m_61124_(BlockStateProperties.f_61374_, p.turn(Direction.WEST)));
        p.lantern(0, 4, 3);
        // Every other spot along the front gets a block, leaving the door clear.
        for (int a = -3; a <= 3; a++) {
            if (a == 0) continue;
            // This places blocks at a = ±2 only; a = ±1 and ±3 are cleared to air.
            p.set(a, 0, -1, a % 2 == 0 ? Blocks.f_50231_.m_49966_() : Blocks.f_50016_.m_49966_());
        }
        p.set(0, -1, -1, Blocks.f_50652_.m_49966_()); // path to the street

        gableRoof(p, half, depth, 5, s[3], s[2]);
    }

    // --- Clan halls ---

    /** Lays a short path in front of the site and raises the clan's hall
     *  there; returns what the hall builder returns. */
    BlockPos hall(int siteIndex, String clanPath) {
        int[] site = HALL_SITES[siteIndex];
        VillagePen p = new VillagePen(level, cx + site[0], y, cz + site[1], HALL_FACING[siteIndex]);
        // The path is five wide and three long, just outside the hall's front at v = 0.
        for (int v = -1; v >= -3; v--) {
            p.fill(-2, -1, v, 2, -1, v, Blocks.f_50652_.m_49966_());
        }
        return VillageHallBuilder.build(p, clanPath);
    }

    // --- Trees and flowers ---

    void greenery() {
        int[][] trees = {{-20, 24}, {20, 26}, {-26, -48}, {26, -50}, {-74, 40}, {74, -70}, {-40, 70}, {40, 70},
            {-40, -70}, {40, -70}};
        for (int[] t : trees) {
            BlockPos below = town.at(t[0], -1, t[1]);
            // Only on open grass.
            if (level.m_8055_(below).m_60713_(Blocks.f_50440_) && level.m_8055_(below.m_7494_()).m_60795_()) {
                town.fill(t[0], 0, t[1], t[0], 4, t[1], Blocks.f_49999_.m_49966_());
                for (int a = -2; a <= 2; a++) {
                    for (int b = -2; b <= 2; b++) {
                        for (int dy = 3; dy <= 5; dy++) {
                            // The canopy is a diamond: the full 5 x 5 at dy 3, corners dropped at
                            // dy 4, and radius 2 at dy 5. Only empty blocks are filled, so the
                            // trunk is never overwritten.
                            if (Math.abs(a) + Math.abs(b) + (dy - 3) <= 4
                                    && level.m_8055_(town.at(t[0] + a, dy, t[1] + b)).m_60795_()) {
                                town.set(t[0] + a, dy, t[1] + b, Blocks.f_50050_.m_49966_()
                                    .m_61124_(BlockStateProperties.f_61447_, true));
                            }
                        }
                    }
                }
            }
        }
        // Scattered plants on open grass inside the wall.
        for (int dx = -WALL + 1; dx < WALL; dx++) {
            for (int dz = -WALL + 1; dz < WALL; dz++) {
                // About one column in 23 passes, and the pattern is fixed by position. Paved and
                // built columns are excluded by the grass test that follows.
                if (Math.floorMod(dx * 31 + dz * 17, 23) == 0) {
                    BlockPos below = town.at(dx, -1, dz);
                    if (level.m_8055_(below).m_60713_(Blocks.f_50440_) && level.m_8055_(below.m_7494_()).m_60795_()) {
                        town.set(dx, 0, dz, Math.floorMod(dx + dz, 3) == 0
                            ? Blocks.f_50112_.m_49966_() : Blocks.f_50034_.m_49966_());
                    }
                }
            }
        }
    }

}
