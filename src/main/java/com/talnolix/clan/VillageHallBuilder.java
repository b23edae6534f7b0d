package com.talnolix.clan;

import com.talnolix.TalnoLix;
import com.talnolix.spell.Clans;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Builds a clan's village hall in the pen's local coordinates. Materials and
 * colours come from the clan's style. The shell is symmetric about the local
 * u = 0 axis and the front door faces NORTH.
 */
final class VillageHallBuilder {

    // Local coordinates. u = 0 is the centreline, v runs from the front wall (0)
    // to the back wall (26), with the yard behind the hall.
    static final int HALF = 13;        // |u| <= 13
    static final int DEPTH = 26;       // 0..26
    static final int YARD = 12;        // 27..38
    private static final int TOP = 11; // local wall-top y
    private static final int UPPER = 6; // local upper-floor slab y
    static final int QM_V = 14; // local v of the position returned by build

    private record Style(Block base, Block plaster, Block log, Block planks, Block plankStairs,
            Block door, Block fence, Block roofStairs, Block roofSolid, Block roofSlab, DyeColor colour) {
    }

    private static final Map<String, Style> STYLES = Map.of(
            "valor", new Style(Blocks.f_50222_, Blocks.f_50287_, Blocks.f_50004_, Blocks.f_50745_,
                    Blocks.f_50373_, Blocks.f_50488_, Blocks.f_50483_,
                    Blocks.f_50640_, Blocks.f_50452_, Blocks.f_50601_, DyeColor.RED),
            "song", new Style(Blocks.f_50470_, Blocks.f_152497_, Blocks.f_50001_, Blocks.f_50742_,
                    Blocks.f_50270_, Blocks.f_50485_, Blocks.f_50480_,
                    Blocks.f_152579_, Blocks.f_152575_, Blocks.f_152583_, DyeColor.CYAN),
            "night", new Style(Blocks.f_50735_, Blocks.f_50294_, Blocks.f_50004_, Blocks.f_50745_,
                    Blocks.f_50373_, Blocks.f_50488_, Blocks.f_50483_,
                    Blocks.f_50731_, Blocks.f_50730_, Blocks.f_50733_, DyeColor.BLACK),
            "ashen_spear", new Style(Blocks.f_50387_, Blocks.f_50295_, Blocks.f_50000_, Blocks.f_50741_,
                    Blocks.f_50269_, Blocks.f_50484_, Blocks.f_50479_,
                    Blocks.f_152552_, Blocks.f_152551_, Blocks.f_152553_, DyeColor.GRAY),
            "silent_tide", new Style(Blocks.f_50378_, Blocks.f_50290_, Blocks.f_49999_, Blocks.f_50705_,
                    Blocks.f_50086_, Blocks.f_50154_, Blocks.f_50132_,
                    Blocks.f_50382_, Blocks.f_50379_, Blocks.f_50385_, DyeColor.BLUE),
            "iron_lantern", new Style(Blocks.f_50222_, Blocks.f_50291_, Blocks.f_50000_, Blocks.f_50705_,
                    Blocks.f_50086_, Blocks.f_50166_, Blocks.f_50132_,
                    Blocks.f_152590_, Blocks.f_152589_, Blocks.f_152591_, DyeColor.YELLOW),
            "woven_star", new Style(Blocks.f_50492_, Blocks.f_50297_, Blocks.f_50004_, Blocks.f_50655_,
                    Blocks.f_50667_, Blocks.f_50671_, Blocks.f_50661_,
                    Blocks.f_50442_, Blocks.f_50492_, Blocks.f_50469_, DyeColor.PURPLE));

    private static final Style DEFAULT = STYLES.get("ashen_spear");

    private final VillagePen pen;
    private final Style style;
    private final String clanPath;
    private final BlockState plank;
    private final BlockState log;
    private final BlockState plaster;
    private final BlockState base;

    private VillageHallBuilder(VillagePen pen, String clanPath) {
        this.pen = pen;
        this.clanPath = clanPath;
        this.style = STYLES.getOrDefault(clanPath, DEFAULT);
        this.plank = style.planks.m_49966_();
        this.log = style.log.m_49966_();
        this.plaster = style.plaster.m_49966_();
        this.base = style.base.m_49966_();
    }

    static BlockPos build(VillagePen pen, String clanPath) {
        VillageHallBuilder b = new VillageHallBuilder(pen, clanPath);
        b.shell();
        b.floors();
        b.greatHall();
        b.bunks();
        b.kitchen();
        b.armoury();
        b.stores();
        b.library();
        b.study();
        b.shrine();
        b.porch();
        b.yard();
        b.roof();
        return pen.at(0, 0, QM_V);
    }

    // The four outer walls, mirror-symmetric about u = 0.
    private void shell() {
        for (int u = -HALF; u <= HALF; u++) {
            for (int v = 0; v <= DEPTH; v++) {
                // Only the perimeter is placed; the interior of the footprint is left to floors()
                // and the room methods.
                boolean side = Math.abs(u) == HALF;
                boolean end = v == 0 || v == DEPTH;
                if (!side && !end) {
                    continue;
                }
                // A post is a log pillar: a corner or one of the regularly
                // spaced pillars along the walls. Everything else is plaster
                // panel or glazing.
                boolean post = (side && end) || (end && (u % 7 == 0)) || (side && (v % 6 == 2));
                // The bottom course (dy 0) is always base, even at posts and window columns;
                // isWindow never matches dy 0 or 1, so every opening sits on at least one solid
                // course.
                for (int dy = 0; dy < TOP; dy++) {
                    BlockState state;
                    if (dy == 0) {
                        state = base;
                    } else if (post) {
                        state = log;
                    } else if (dy == UPPER) {
                        state = plank; // band course where the plaster meets the upper floor
                    } else {
                        state = plaster;
                    }
                    // Posts are never glazed, so a window column that lands on a post spacing
                    // stays a log pillar.
                    if (!post && isWindow(u, v, dy)) {
                        state = window(u, v, dy);
                    }
                    pen.set(u, dy, v, state);
                }
            }
        }
        // The front door is placed after the wall loop so it overwrites the wall blocks at u = -1
        // on the front wall.
        pen.doors(-1, 0, 0, Direction.NORTH, style.door);
    }

    // Window openings: a ground row and an upper row on the long walls, and
    // separate patterns on the front and back end walls.
    private static boolean isWindow(int u, int v, int dy) {
        boolean ground = dy >= 2 && dy <= 4;
        boolean upper = dy >= 8 && dy <= 9;
        // The front wall has ground windows at |u| = 4 and 10 and a taller three-wide opening (dy
        // 7..9, |u| <= 2) over the door.
        if (v == 0) {
            return (ground && (Math.abs(u) == 4 || Math.abs(u) == 10)) || (dy >= 7 && dy <= 9 && Math.abs(u) <= 2);
        }
        if (v == DEPTH) {
            return (ground && (Math.abs(u) == 3 || Math.abs(u) == 10)) || (upper && Math.abs(u) == 10);
        }
        // The long walls glaze only v = 5, 11, 17 and 23, which never coincides with a post (v % 6
        // == 2), so the post check never suppresses a side window.
        return (ground || upper) && (v == 5 || v == 11 || v == 17 || v == 23);
    }

    private BlockState window(int u, int v, int dy) {
        // The window above the front door and the two inner back windows are
        // glazed in the clan colour; everything else uses plain panes.
        boolean coloured = (v == 0 && Math.abs(u) <= 2) || (v == DEPTH && Math.abs(u) == 3);
        // When no block is found under the clan colour name, the plain pane given as fallback is
        // used instead.
        return coloured
                ? pen.byName(style.colour.m_41065_() + "_stained_glass_pane", Blocks.f_50185_).m_49966_()
                : Blocks.f_50185_.m_49966_();
    }

    private void floors() {
        // Ground floor, the ceiling at wall top, and the two upper-floor slabs
        // over the side rooms.
        pen.fill(-12, -1, 1, 12, -1, DEPTH - 1, plank);
        // The ceiling covers the full footprint including the wall tops, so the roof stairs start
        // resting on it at y = TOP.
        pen.fill(-HALF, TOP, 0, HALF, TOP, DEPTH, plank);
        // The upper floors stop at u = ±8, leaving the centre hall open from the floor up to the
        // ceiling.
        pen.fill(-12, UPPER, 1, -8, UPPER, DEPTH - 1, plank);
        pen.fill(8, UPPER, 1, 12, UPPER, DEPTH - 1, plank);

        // Partition walls at u = ±7 between the hall and the side rooms, with
        // small upstairs windows.
        for (int side : new int[] { -7, 7 }) {
            for (int v = 1; v < DEPTH; v++) {
                // Every fourth v is a log post, so the partition has the same timber-frame rhythm
                // as the outer walls.
                pen.fill(side, 0, v, side, UPPER - 1, v, v % 4 == 0 ? log : plank);
                pen.fill(side, UPPER, v, side, TOP - 1, v, v % 4 == 0 ? log : plaster);
                // The upstairs window panes sit at v = 2, 6, 10, 14 and 18 only, all on the
                // plaster course.
                if (v % 4 == 2 && v <= 18) {
                    pen.set(side, UPPER + 2, v, Blocks.f_50185_.m_49966_());
                }
            }
        }

        // Cross walls splitting each ground-floor side into a front and back room.
        for (int side : new int[] { -1, 1 }) {
            for (int dist = 8; dist <= 12; dist++) {
                // The cross walls at v = HALF stop below UPPER, so they divide only the
                // ground-floor side rooms.
                pen.fill(side * dist, 0, HALF, side * dist, UPPER - 1, HALF, plank);
            }
        }
        // Wall between the great hall and the shrine.
        pen.fill(-6, 0, DEPTH - 7, 6, TOP - 1, DEPTH - 7, plank);

        // This door is cut after the shrine wall is filled, so it replaces part of that wall.
        pen.door(0, 0, DEPTH - 7, Direction.SOUTH, style.door);

        // Doors into the side rooms, between the side rooms, and out the back.
        pen.door(-7, 0, 6, Direction.WEST, style.door);
        pen.door(-7, 0, 16, Direction.WEST, style.door);
        pen.door(7, 0, 6, Direction.EAST, style.door);
        pen.door(7, 0, 16, Direction.EAST, style.door);
        pen.door(-10, 0, HALF, Direction.SOUTH, style.door);
        pen.door(10, 0, HALF, Direction.SOUTH, style.door);
        pen.door(-10, 0, DEPTH, Direction.SOUTH, style.door);

        // Stairs up to each upper floor, with the stairwell cleared and a
        // railing beside it.
        for (int side : new int[] { -1, 1 }) {
            for (int k = 0; k < UPPER; k++) {
                // The stair climbs one block per step, from (k = 0, v = 1) to (k = 5, v = 6), so
                // it reaches UPPER at v = 7, just past the cleared stairwell.
                pen.set(side * 12, k, 1 + k, pen.stair(style.plankStairs, Direction.SOUTH));
            }
            for (int v = 1; v <= UPPER; v++) {
                // This clears the upper slab over the stair (v 1..6) to give headroom. It runs
                // after the slab fill in this method, so the order of these steps matters.
                pen.set(side * 12, UPPER, v, Blocks.f_50016_.m_49966_());
            }
            for (int v = 1; v <= UPPER - 1; v++) {
                // The railing runs only to v = UPPER - 1 = 5, leaving v = 6 open beside the top of
                // the stair.
                pen.set(side * 11, UPPER + 1, v, style.fence.m_49966_());
            }
        }
    }

    private void greatHall() {
        // This overwrites part of the plank floor set in floors(), so greatHall must run after
        // floors.
        pen.fill(-6, -1, 1, 6, -1, 18, Blocks.f_50387_.m_49966_());

        // Carpet runner down the centre.
        BlockState runner = pen.carpet(style.colour);
        pen.fill(-1, 0, 1, 1, 0, 18, runner);

        for (int side : new int[] { -1, 1 }) {
            for (int v = 3; v <= 10; v++) {
                pen.set(side * 4, 0, v, style.fence.m_49966_());
                pen.set(side * 4, 1, v, Blocks.f_50167_.m_49966_());
                // Benches on both sides of each table.
                pen.set(side * 5, 0, v, pen.stair(style.plankStairs, side < 0 ? Direction.WEST : Direction.EAST));
                pen.set(side * 3, 0, v, pen.stair(style.plankStairs, side < 0 ? Direction.EAST : Direction.WEST));
            }
            for (int v : new int[] { 2, 10, 18 }) {
                pen.wallBanner(side * 6, 3, v, side < 0 ? Direction.EAST : Direction.WEST, style.colour);
            }
            pen.set(side * 5, 0, DEPTH - 9, Blocks.f_50683_.m_49966_());
            pen.set(side * 5, 1, DEPTH - 8, Blocks.f_50274_.m_49966_());
        }

        // The dais floor and its containers.
        pen.fill(-3, -1, 12, 3, -1, DEPTH - 10, Blocks.f_152555_.m_49966_());
        pen.fill(-2, 0, 12, -2, 0, 12, Blocks.f_50618_.m_49966_());
        pen.fill(2, 0, 12, 2, 0, 12, Blocks.f_50618_.m_49966_());
        pen.container(-5, 0, HALF - 2, Blocks.f_50618_.m_49966_(), "stores");
        pen.container(5, 0, HALF - 2, Blocks.f_50618_.m_49966_(), "stores");

        // The hunt board: a plank backing on the shrine wall with a sign on it.
        pen.fill(-2, 2, 18, 2, 4, 18, style.planks.m_49966_());
        pen.sign(0, 3, 18, Direction.NORTH, Blocks.f_50159_,
                Component.m_237115_("village.shadowslave.hunt_board.1"),
                Component.m_237115_("village.shadowslave.hunt_board.2"),
                Component.m_237115_("village.shadowslave.hunt_board.3"));

        // Chandeliers down the centre line.
        for (int v : new int[] { 5, 11, 17 }) {
            pen.chandelier(0, v, TOP - 1);
        }
    }

    private void bunks() {
        // A row of beds in the front west room.
        for (int v : new int[] { 8, 10, 12 }) {
            pen.bed(-9, 0, v, Direction.WEST, pen.byName(style.colour.m_41065_() + "_bed", Blocks.f_50028_));
        }
        pen.container(-8, 0, 7, facing(Blocks.f_50087_, Direction.WEST), "bedroom");
        pen.set(-11, 0, 8, Blocks.f_50233_.m_49966_());
        pen.lantern(-9, 2, 5);
    }

    private void kitchen() {
        // Its own floor for the kitchen block.
        pen.fill(-12, -1, 14, -8, -1, DEPTH - 1, Blocks.f_50470_.m_49966_());

        // Work blocks and stores against the west wall, a counter further in.
        pen.set(-12, 0, 15, facing(Blocks.f_50094_, Direction.EAST));
        pen.set(-12, 0, 16, facing(Blocks.f_50619_, Direction.EAST));
        pen.set(-12, 0, 18, Blocks.f_50091_.m_49966_());
        pen.set(-12, 0, 19, Blocks.f_50256_.m_49966_());
        pen.container(-12, 0, 21, Blocks.f_50618_.m_49966_(), "kitchen");
        pen.container(-12, 0, 22, Blocks.f_50618_.m_49966_(), "kitchen");
        for (int v = 21; v <= 24; v++) {
            pen.set(-9, 0, v, style.fence.m_49966_());
            pen.set(-9, 1, v, Blocks.f_50167_.m_49966_());
        }
        pen.lantern(-10, 17, 5);
        pen.lantern(-10, 22, 5);
    }

    private void armoury() {
        pen.fill(8, -1, 1, 12, -1, 12, Blocks.f_50387_.m_49966_());
        pen.set(9, 0, 8, Blocks.f_50322_.m_49966_().m_61124_(BlockStateProperties.f_61374_, pen.turn(Direction.NORTH)));
        pen.set(9, 0, 10, Blocks.f_50625_.m_49966_());
        pen.set(9, 0, 12, facing(Blocks.f_50620_, Direction.WEST));
        // Attached to the floor, turned west.
        pen.set(11, 0, 12, Blocks.f_50623_.m_49966_()
                .m_61124_(BlockStateProperties.f_61376_, AttachFace.FLOOR)
                .m_61124_(BlockStateProperties.f_61374_, pen.turn(Direction.WEST)));
        pen.container(11, 0, 8, facing(Blocks.f_50087_, Direction.WEST), "armory");
        pen.lantern(10, TOP - 7, 5);
        pen.lantern(10, 10, 5);
    }

    private void stores() {
        for (int v = 15; v <= 24; v += 2) {
            pen.container(12, 0, v, Blocks.f_50618_.m_49966_(), "stores");
            pen.set(12, 1, v, Blocks.f_50618_.m_49966_());
            pen.set(9, 0, v, Blocks.f_50335_.m_49966_());
        }
        pen.lantern(10, 19, 5);
    }

    private void library() {
        // The west upper floor is the library, with bookshelves along the wall.
        pen.fill(-12, UPPER, 7, -8, UPPER, DEPTH - 1, Blocks.f_50745_.m_49966_());
        for (int v = 8; v <= 25; v++) {
            // These skips match the side-wall windows in isWindow (v = 11, 17 and 23), so the
            // shelves do not block the upper glazing.
            if (v == 11 || v == 17 || v == 23) {
                continue; // windows
            }
            pen.fill(-12, UPPER + 1, v, -12, UPPER + 3, v, Blocks.f_50078_.m_49966_());
        }
        // Freestanding shelves further in.
        for (int v = 10; v <= 22; v += 4) {
            pen.fill(-9, UPPER + 1, v, -9, UPPER + 2, v, Blocks.f_50078_.m_49966_());
        }
        pen.set(-10, UPPER + 1, DEPTH - 1, facing(Blocks.f_50624_, Direction.NORTH));
        pen.lantern(-10, TOP + 1, 10);
        pen.lantern(-10, 20, 10);
    }

    private void study() {
        // The east upper floor: a partition with a door, beds behind it, and a
        // table with a stool in front.
        pen.fill(8, UPPER + 1, HALF, 12, TOP - 1, HALF, plank);
        pen.door(10, UPPER + 1, HALF, Direction.SOUTH, style.door);
        pen.bed(11, UPPER + 1, 15, Direction.EAST, pen.byName(style.colour.m_41065_() + "_bed", Blocks.f_50028_));
        pen.bed(11, UPPER + 1, 18, Direction.EAST, pen.byName(style.colour.m_41065_() + "_bed", Blocks.f_50028_));
        pen.set(12, UPPER + 1, 21, Blocks.f_50078_.m_49966_());
        pen.set(11, UPPER + 1, DEPTH - 1, facing(Blocks.f_50087_, Direction.NORTH));
        pen.set(9, UPPER + 1, 9, style.fence.m_49966_());
        pen.set(9, UPPER + 2, 9, Blocks.f_50167_.m_49966_());
        pen.set(9, UPPER + 1, 8, pen.stair(style.plankStairs, Direction.NORTH));
        pen.wallBanner(11, TOP - 3, 12, Direction.NORTH, style.colour);
        pen.lantern(10, TOP - 1, 10);
        pen.lantern(10, 20, 10);
    }

    private void shrine() {
        // Shrine floor at the back of the hall, with the altar against the back wall.
        pen.fill(-6, -1, 20, 6, -1, DEPTH - 1, Blocks.f_152555_.m_49966_());
        Block wool = pen.byName(style.colour.m_41065_() + "_wool", Blocks.f_50041_);
        // The wool backdrop fills the back wall's inner face at DEPTH - 1, three blocks wide and
        // five high.
        pen.fill(-1, 1, DEPTH - 1, 1, 5, DEPTH - 1, wool.m_49966_());
        pen.fill(-1, 0, DEPTH - 1, 1, 0, DEPTH - 1, Blocks.f_152557_.m_49966_());
        pen.fill(-1, 0, DEPTH - 5, 1, 0, DEPTH - 2, pen.carpet(style.colour));
        for (int u : new int[] { -3, 3, -5, 5 }) {
            pen.set(u, 0, DEPTH - 1, Blocks.f_152558_.m_49966_());
            pen.set(u, 1, DEPTH - 1, Blocks.f_50681_.m_49966_());
        }
        for (int side : new int[] { -1, 1 }) {
            pen.wallBanner(side * 6, TOP - 8, DEPTH - 4, side < 0 ? Direction.EAST : Direction.WEST, style.colour);
        }
        pen.chandelier(0, DEPTH - 4, TOP - 1);
    }

    private void porch() {
        // Two log posts carry a slab overhang in front of the door.
        for (int side : new int[] { -1, 1 }) {
            // The posts rise to dy 3; the caps and the slab overhang sit on top at dy = UPPER - 2
            // = 4.
            for (int dy = 0; dy < UPPER - 2; dy++) {
                pen.set(side * 3, dy, -1, log);
            }
            pen.wallBannerFree(side * 2, UPPER - 3, -1, Direction.NORTH, style.colour);
            pen.set(side * 3, UPPER - 2, -1, Blocks.f_50681_.m_49966_());
        }
        pen.fill(-2, UPPER - 2, -1, 2, UPPER - 2, -1, style.roofSlab.m_49966_());
        // A sign over the door with the clan's name.
        pen.sign(0, UPPER - 3, -1, Direction.NORTH, Blocks.f_50159_,
                Component.m_237119_(),
                Component.m_237115_(Clans.translationKey(TalnoLix.id(clanPath))),
                Component.m_237119_());
    }

    private void yard() {
        // Yard floor with a scattered mix of two blocks, fenced along the
        // sides and the far edge.
        for (int u = -HALF; u <= HALF; u++) {
            for (int v = DEPTH + 1; v <= DEPTH + YARD; v++) {
                // The floorMod pattern picks the first block for about one cell in five, with a
                // fixed layout that repeats on every build. floorMod keeps the result non-negative
                // for negative u.
                pen.set(u, -1, v, Math.floorMod(u * 7 + v * 3, 5) == 0
                        ? Blocks.f_49994_.m_49966_()
                        : Blocks.f_50546_.m_49966_());
                boolean edge = Math.abs(u) == HALF || v == DEPTH + YARD;
                if (edge) {
                    pen.set(u, 0, v, style.fence.m_49966_());
                }
            }
        }
        // The ring: a border of clan-coloured concrete around an inner floor.
        BlockState ring = pen.byName(style.colour.m_41065_() + "_concrete", Blocks.f_50497_).m_49966_();
        // The ring spans u -5..5 and v 28..37, inside the yard's fence at v = 38.
        for (int u = -5; u <= 5; u++) {
            for (int v = DEPTH + 2; v <= DEPTH + YARD - 1; v++) {
                boolean wall = Math.abs(u) == 5 || v == DEPTH + 2 || v == DEPTH + YARD - 1;
                pen.set(u, -1, v, wall ? ring : Blocks.f_50471_.m_49966_());
            }
        }
        for (int v : new int[] { DEPTH + 3, DEPTH + 7, DEPTH + 11 }) {
            pen.set(HALF - 2, 0, v, style.fence.m_49966_());
            pen.set(HALF - 2, 1, v, Blocks.f_50716_.m_49966_());
            pen.set(-(HALF - 2), 0, v, Blocks.f_50335_.m_49966_());
            pen.set(-(HALF - 2), 1, v, Blocks.f_50335_.m_49966_());
            pen.set(-(HALF - 2), 2, v, Blocks.f_50143_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61374_, pen.turn(Direction.EAST)));
        }
        pen.set(HALF - 2, 0, DEPTH + 2, Blocks.f_50618_.m_49966_());
        // Corner posts with end-caps.
        for (int[] c : new int[][] {
                { -HALF, DEPTH + 1 }, { HALF, DEPTH + 1 }, { -HALF, DEPTH + YARD }, { HALF, DEPTH + YARD } }) {
            pen.fill(c[0], 0, c[1], c[0], 2, c[1], style.fence.m_49966_());
            pen.set(c[0], 3, c[1], Blocks.f_50681_.m_49966_());
        }
    }

    private void roof() {
        // Gable roof of stairs overhanging one block past each end wall, with
        // plank gable walls.
        int half = HALF + 1;
        for (int k = 0; k < half; k++) {
            int dy = TOP + k;
            for (int v = -1; v <= DEPTH + 1; v++) {
                pen.set(-HALF - 1 + k, dy, v, pen.stair(style.roofStairs, Direction.EAST));
                pen.set(HALF + 1 - k, dy, v, pen.stair(style.roofStairs, Direction.WEST));
            }
            for (int u = -HALF + k; u <= HALF - k; u++) {
                pen.set(u, dy, 0, plank);
                pen.set(u, dy, DEPTH, plank);
            }
        }
        // ridge = TOP + 14 = 25; the solid course at ridge - 1 closes the gap at u = 0 that the
        // two stair slopes never reach.
        int ridge = TOP + half;
        // Lights along the centre line of the attic.
        for (int v : new int[] { 5, 13, 21 }) {
            pen.set(0, TOP + 1, v, Blocks.f_50681_.m_49966_());
        }
        // The ridge: a solid course topped with a slab.
        for (int v = -1; v <= DEPTH + 1; v++) {
            pen.set(0, ridge - 1, v, style.roofSolid.m_49966_());
            pen.set(0, ridge, v, style.roofSlab.m_49966_());
        }

        // A window pane in each gable.
        pen.set(0, TOP + 4, 0, Blocks.f_50185_.m_49966_());
        pen.set(0, TOP + 4, DEPTH, Blocks.f_50185_.m_49966_());

        // A pole on the front gable with clan-coloured wool and a light on top.
        pen.fill(0, ridge, 0, 0, ridge + 3, 0, style.fence.m_49966_());
        pen.set(0, ridge + 4, 0, pen.byName(style.colour.m_41065_() + "_wool", Blocks.f_50041_).m_49966_());
        pen.set(0, ridge + 5, 0, Blocks.f_50681_.m_49966_());
    }

    /**
     * The local direction is turned through pen.turn, so every placed facing follows the pen's
     * orientation.
     */
    private BlockState facing(Block block, Direction local) {
        return block.m_49966_().m_61124_(BlockStateProperties.f_61374_, pen.turn(local));
    }
}
