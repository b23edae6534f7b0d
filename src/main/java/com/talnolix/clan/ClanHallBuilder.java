/*
 * Builds a clan hall into a server level at a given column and facing, spawns a quartermaster
 * inside, and returns the quartermaster's block position. build picks a ground height and makes a
 * Frame, and every placement goes through Frame.at and Frame.turn, so one local (u, dy, v) layout
 * is rotated to whichever front is given. The steps run in a fixed order and rely on later writes
 * replacing earlier ones. groundwork clears and founds the site, then come the outer shell,
 * interior walls and ceiling, and the roof. Last, the room methods and the approach overwrite
 * floor cells and place furniture. Block choices, loot tables and facings are derived from the
 * clan's colour and the frame.
 */
package com.talnolix.clan;

import com.talnolix.TalnoLix;
import com.talnolix.entity.Quartermaster;
import com.talnolix.registry.ModEntities;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a clan's hall block by block in code: a walled, gable-roofed hall with
 * a great hall, bedroom, kitchen, library, armory and shrine, coloured by clan,
 * and a quartermaster standing inside.
 */
public final class ClanHallBuilder {

    /**
     * The footprint spans u from -8 to 8 (17 blocks across) and v from 0 to 14 (15 deep);
     * HALF_WIDTH / 2 = 4 places the long interior walls and the end-wall posts.
     */
    public static final int HALF_WIDTH = 8;
    public static final int DEPTH = 14;

    /**
     * Walls fill dy 0 to 4 and the ceiling sits at dy 5; the roof rises from there to its ridge at
     * dy 5 + 8 = 13.
     */
    private static final int WALL_H = 5;
    /**
     * Height cleared above ground; it covers the ridge at dy 13, and build keeps y0 + 16 below the
     * level's upper bound.
     */
    private static final int CLEAR_H = 16;
    /**
     * Stone fills dy -6 to -2, five layers, under the ground course at dy -1.
     */
    private static final int FOUNDATION = 6;
    /**
     * The quartermaster stands at v = 6 on the carpet strip at u = 0, inside the great hall's v
     * range of 1 to 9.
     */
    private static final int QM_V = HALF_WIDTH - 2;

    /**
     * Maps a clan path to the hall colour; build uses WHITE for any path not listed.
     */
    private static final Map<String, DyeColor> COLOURS = Map.of(
            "valor", DyeColor.RED,
            "song", DyeColor.CYAN,
            "night", DyeColor.BLACK,
            "ashen_spear", DyeColor.GRAY,
            "silent_tide", DyeColor.BLUE,
            "iron_lantern", DyeColor.YELLOW,
            "woven_star", DyeColor.PURPLE);

    /** Local-frame to world-space. +u runs to the right of the front, +v runs from the entrance toward the back. */
    record Frame(int x, int y, int z, Direction front) {

        /**
         * Each step in u moves one block along right and each step in v one block along back:
         * at(2, 1, 3) is (x + 2·rx + 3·bx, y + 1, z + 2·rz + 3·bz), where rx, rz and bx, bz are
         * the x and z steps of right and back.
         */
        BlockPos at(int u, int dy, int v) {
            Direction right = front.m_122427_();
            Direction back = front.m_122424_();
            return new BlockPos(
                    x + u * right.m_122429_() + v * back.m_122429_(),
                    y + dy,
                    z + u * right.m_122431_() + v * back.m_122431_());
        }

        /** Turn a direction expressed in north-based terms into this frame. */
        Direction turn(Direction local) {
            Direction d = local;
            // Applies m_122427_ to local once for each application needed to carry NORTH to front,
            // so a NORTH front returns local unchanged and turn(NORTH) always yields front itself.
            for (Direction f = Direction.NORTH; f != front; f = f.m_122427_()) {
                d = d.m_122427_();
            }
            return d;
        }
    }

    public static BlockPos build(ServerLevel level, int x, int z, Direction front, String clanPath) {
        // Starts from the heightmap height at the origin column.
        int y0 = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The clamp keeps y0 - 6 at least one above m_141937_() and y0 + 16 at least one below
        // m_151558_(); with bounds of -64 and 320, y0 ends up in -57..303.
        y0 = Math.max(level.m_141937_() + FOUNDATION + 1, Math.min(y0, level.m_151558_() - CLEAR_H - 1));

        Frame f = new Frame(x, y0, z, front);
        DyeColor colour = COLOURS.getOrDefault(clanPath, DyeColor.WHITE);

        // Order matters: the site must be cleared before anything is placed, and the room methods
        // run after the shell so their floors at dy -1 replace the ground course.
        groundwork(level, f);
        shell(level, f);
        interiorWalls(level, f);
        roof(level, f);

        greatHall(level, f, colour);
        bedroom(level, f);
        kitchen(level, f);
        library(level, f);
        armory(level, f);
        shrine(level, f, colour);
        outside(level, f, colour);

        // This spot is returned even when spawnQuartermaster yields null.
        BlockPos spot = f.at(0, 0, QM_V);
        spawnQuartermaster(level, spot, front, clanPath);
        return spot;
    }

    // --- the shell ------------------------------------------------------------

    private static void groundwork(ServerLevel level, Frame f) {
        // The worked area reaches one block past each side wall and the back wall, and five blocks
        // in front of the entrance, leaving room for the roof's eaves and the path.
        for (int u = -(HALF_WIDTH + 1); u <= HALF_WIDTH + 1; u++) {
            for (int v = -5; v <= DEPTH + 1; v++) {
                // Clear standing room above ground.
                for (int dy = 0; dy <= CLEAR_H; dy++) {
                    set(level, f.at(u, dy, v), Blocks.f_50016_.m_49966_());
                }
                for (int dy = -FOUNDATION; dy < -1; dy++) {
                    set(level, f.at(u, dy, v), Blocks.f_50069_.m_49966_());
                }
                // Cells inside the footprint get the same block as the walls' bottom course; the
                // rest get the outside ground block, which outside partly repaves later.
                boolean inside = Math.abs(u) <= HALF_WIDTH && v >= 0 && v <= DEPTH;
                set(level, f.at(u, -1, v), inside ? Blocks.f_50222_.m_49966_() : Blocks.f_50440_.m_49966_());
            }
        }
    }

    /**
     * Visits only perimeter cells and stacks WALL_H blocks on each, choosing the block per course.
     */
    private static void shell(ServerLevel level, Frame f) {
        for (int u = -HALF_WIDTH; u <= HALF_WIDTH; u++) {
            for (int v = 0; v <= DEPTH; v++) {
                boolean sideWall = Math.abs(u) == HALF_WIDTH;
                boolean endWall = v == 0 || v == DEPTH;
                if (!sideWall && !endWall) {
                    continue;
                }
                boolean corner = sideWall && endWall;
                // Posts stand at the four corners, at u = ±4 on the front and back walls in line
                // with the long interior walls, and at v = 7 on the side walls in line with the
                // cross walls.
                boolean post = corner || (endWall && Math.abs(u) == HALF_WIDTH / 2) || (sideWall && v == DEPTH / 2);

                for (int dy = 0; dy < WALL_H; dy++) {
                    BlockState s;
                    // The bottom course uses the floor block whatever else the cell is.
                    if (dy == 0) {
                        s = Blocks.f_50222_.m_49966_();
                    } else if (post) {
                        s = Blocks.f_50000_.m_49966_();
                    } else if (dy == WALL_H - 1) {
                        // The top course is a log laid along its wall, built from EAST on the
                        // front and back walls and from NORTH on the sides, each turned into the
                        // frame.
                        s = log(f, endWall ? Direction.EAST : Direction.NORTH);
                    } else {
                        s = Blocks.f_50287_.m_49966_();
                    }
                    // Glazing replaces only dy 2 and 3 of non-post cells, so a post is never
                    // glazed.
                    if (!post && dy >= 2 && dy <= 3 && isWindow(u, v)) {
                        s = Blocks.f_50185_.m_49966_();
                    }
                    set(level, f.at(u, dy, v), s);
                }
            }
        }
        // The front door overwrites dy 0 to 2 of the wall cell at u = 0, so it must follow the
        // wall loop.
        door(level, f, 0, 0, Direction.NORTH, Blocks.f_50484_);
    }

    /**
     * Called only for wall cells. The front wall is glazed at |u| = 2 and 6 and the back at |u| =
     * 6; any other cell here is on a side wall and is glazed at v = 3 and 11, so u = 8, v = 3 is a
     * window.
     */
    private static boolean isWindow(int u, int v) {
        if (v == 0) {
            return Math.abs(u) == 2 || Math.abs(u) == 6;
        }
        if (v == DEPTH) {
            return Math.abs(u) == 6;
        }
        return v == 3 || v == 11;
    }

    private static void interiorWalls(ServerLevel level, Frame f) {
        for (int dy = 0; dy < WALL_H; dy++) {
            BlockState plank = Blocks.f_50741_.m_49966_();
            // Long walls dividing the central hall from the side rooms.
            for (int v = 1; v < DEPTH; v++) {
                set(level, f.at(-(HALF_WIDTH / 2), dy, v), plank);
                set(level, f.at(HALF_WIDTH / 2, dy, v), plank);
            }
            // Cross walls splitting each side into a front and a back room.
            for (int u = HALF_WIDTH / 2 + 1; u <= HALF_WIDTH - 1; u++) {
                set(level, f.at(-u, dy, 7), plank);
                set(level, f.at(u, dy, 7), plank);
            }
            // Wall between the great hall and the shrine.
            for (int u = -(HALF_WIDTH / 2 - 1); u <= HALF_WIDTH / 2 - 1; u++) {
                set(level, f.at(u, dy, 10), plank);
            }
        }
        // Plain doors lead from the great hall into the front side rooms at v = 3; the iron doors
        // open the back rooms at v = (14 + 2) / 2 + 1 = 9 and the shrine wall at v = 10.
        door(level, f, -(HALF_WIDTH / 2), 3, Direction.WEST, Blocks.f_50484_);
        door(level, f, HALF_WIDTH / 2, 3, Direction.EAST, Blocks.f_50484_);
        // Iron doors to the back rooms and the shrine.
        door(level, f, -(HALF_WIDTH / 2), (DEPTH + 2) / 2 + 1, Direction.WEST, Blocks.f_50488_);
        door(level, f, HALF_WIDTH / 2, (DEPTH + 2) / 2 + 1, Direction.EAST, Blocks.f_50488_);
        door(level, f, 0, 10, Direction.SOUTH, Blocks.f_50488_);

        // A plank ceiling at dy 5 closes every room beneath the roof space, which groundwork left
        // cleared.
        for (int u = -HALF_WIDTH; u <= HALF_WIDTH; u++) {
            for (int v = 0; v <= DEPTH; v++) {
                set(level, f.at(u, WALL_H, v), Blocks.f_50741_.m_49966_());
            }
        }
    }

    // --- the roof -------------------------------------------------------------

    private static void roof(ServerLevel level, Frame f) {
        int half = HALF_WIDTH;
        // Each layer k lifts both slopes a block and moves them a block inward: layer 0 at dy 5
        // puts stairs at v = -1 and 15, and layer 7 at dy 12 puts them at v = 6 and 8, either side
        // of the ridge at v = 7.
        for (int k = 0; k < half; k++) {
            int dy = WALL_H + k;
            // Stairs run from u = -9 to 9, one block past each side wall, as eaves.
            for (int u = -(half + 1); u <= half + 1; u++) {
                // Slopes go UP toward the ridge heading in.
                set(level, f.at(u, dy, -1 + k), stair(f, Blocks.f_152560_, Direction.SOUTH));
                set(level, f.at(u, dy, DEPTH + 1 - k), stair(f, Blocks.f_152560_, Direction.NORTH));
            }
            // The gable walls at u = ±8 narrow with each layer to v = k..14 - k; at k = 7 only v =
            // 7 remains, and the ridge rows replace it.
            for (int v = k; v <= DEPTH - k; v++) {
                set(level, f.at(-half, dy, v), Blocks.f_50741_.m_49966_());
                set(level, f.at(half, dy, v), Blocks.f_50741_.m_49966_());
            }
        }
        // ridge is 13; the row at dy 12 fills the gap between the top stairs at v = 7 and the row
        // at dy 13 caps it, both across the full eave width, before the gable windows at dy 8 are
        // cut into the planks.
        int ridge = WALL_H + half;
        for (int u = -(half + 1); u <= half + 1; u++) {
            set(level, f.at(u, ridge - 1, DEPTH / 2), Blocks.f_152559_.m_49966_());
            set(level, f.at(u, ridge, DEPTH / 2), Blocks.f_152561_.m_49966_());
        }
        set(level, f.at(-half, WALL_H + 3, DEPTH / 2), Blocks.f_50185_.m_49966_());
        set(level, f.at(half, WALL_H + 3, DEPTH / 2), Blocks.f_50185_.m_49966_());
    }

    // --- rooms ----------------------------------------------------------------

    private static void greatHall(ServerLevel level, Frame f, DyeColor colour) {
        // The floor fills u -3..3 between the long walls and v 1..9, stopping short of the shrine
        // wall at v = 10.
        floor(level, f, -3, 3, 1, 9, Blocks.f_50741_.m_49966_());
        for (int v = 1; v <= 9; v++) {
            set(level, f.at(0, 0, v), carpet(colour));
        }
        // Stairs line each long wall at v 4..6, facing the turned WEST on the left and the turned
        // EAST on the right.
        for (int v = 4; v <= 6; v++) {
            set(level, f.at(-3, 0, v), stair(f, Blocks.f_50269_, Direction.WEST));
            set(level, f.at(3, 0, v), stair(f, Blocks.f_50269_, Direction.EAST));
        }
        // The two containers draw from the shared "stores" table, also used in the armory.
        container(level, f.at(-3, 0, 8), Blocks.f_50618_.m_49966_(), "stores");
        container(level, f.at(3, 0, 8), Blocks.f_50618_.m_49966_(), "stores");
        set(level, f.at(-2, 0, 9), Blocks.f_50231_.m_49966_());
        set(level, f.at(2, 0, 9), Blocks.f_50231_.m_49966_());
        // Lanterns hang over the carpet near each end of the hall.
        hangLantern(level, f, 0, 3);
        hangLantern(level, f, 0, 8);
    }

    /** East-west; head at the west wall, footboard facing the hall. */
    private static void bedroom(ServerLevel level, Frame f) {
        // The room spans u -7..-5 and v 1..6, between the outer wall, the long wall and the cross
        // wall at v = 7.
        floor(level, f, -7, -5, 1, 6, Blocks.f_50741_.m_49966_());
        // Each bed's foot is at u = -6 and its head one block toward the turned WEST, at u = -7
        // against the outer wall.
        bed(level, f, -6, 1, Direction.WEST, Blocks.f_50028_);
        bed(level, f, -6, 5, Direction.WEST, Blocks.f_50028_);
        // The chest sits on the outer wall and faces the turned EAST, into the room.
        container(level, f.at(-7, 0, 3),
                Blocks.f_50087_.m_49966_().m_61124_(BlockStateProperties.f_61374_, f.turn(Direction.EAST)),
                "bedroom");
        set(level, f.at(-7, 0, 2), Blocks.f_50336_.m_49966_());
        set(level, f.at(-5, 0, 6), Blocks.f_50233_.m_49966_());
        hangLantern(level, f, -6, 3);
    }

    private static void kitchen(ServerLevel level, Frame f) {
        // The kitchen fills u 5..7, v 1..6, mirroring the bedroom across the great hall.
        floor(level, f, 5, 7, 1, 6, Blocks.f_50470_.m_49966_());
        set(level, f.at(7, 0, 1), facing(f, Blocks.f_50094_, Direction.WEST));
        set(level, f.at(7, 0, 2), facing(f, Blocks.f_50619_, Direction.WEST));
        container(level, f.at(7, 0, 4), Blocks.f_50618_.m_49966_(), "kitchen");
        set(level, f.at(7, 0, 5), Blocks.f_50091_.m_49966_());
        set(level, f.at(7, 0, 6), Blocks.f_50256_.m_49966_());
        set(level, f.at(5, 0, 6), Blocks.f_50132_.m_49966_());
        set(level, f.at(5, 1, 6), Blocks.f_50167_.m_49966_());
        hangLantern(level, f, 6, 3);
    }

    private static void library(ServerLevel level, Frame f) {
        // The library fills the left back room, u -7..-5 and v 8..13.
        floor(level, f, -7, -5, 8, 13, Blocks.f_50745_.m_49966_());
        // Fills the outer-wall column u = -7 from v = 8 to 13, three blocks high.
        for (int v = 8; v <= DEPTH - 1; v++) {
            for (int dy = 0; dy <= 2; dy++) {
                set(level, f.at(-7, dy, v), Blocks.f_50078_.m_49966_());
            }
        }
        // Adds the back row at v = 13 for u = -6 and -5, so the two runs meet at the corner (-7,
        // 13).
        for (int u = -6; u <= -5; u++) {
            for (int dy = 0; dy <= 2; dy++) {
                set(level, f.at(u, dy, DEPTH - 1), Blocks.f_50078_.m_49966_());
            }
        }
        set(level, f.at(-5, 0, 11), facing(f, Blocks.f_50624_, Direction.WEST));
        set(level, f.at(-6, 0, 10), Blocks.f_50348_.m_49966_());
        hangLantern(level, f, -6, 10);
    }

    private static void armory(ServerLevel level, Frame f) {
        // The armory fills the right back room, u 5..7 and v 8..13.
        floor(level, f, 5, 7, 8, DEPTH - 1, Blocks.f_50387_.m_49966_());
        set(level, f.at(7, 0, 9), Blocks.f_50322_.m_49966_().m_61124_(BlockStateProperties.f_61374_, f.turn(Direction.NORTH)));
        set(level, f.at(7, 0, 10), Blocks.f_50625_.m_49966_());
        set(level, f.at(7, 0, 11), Blocks.f_50623_.m_49966_()
                .m_61124_(BlockStateProperties.f_61376_, AttachFace.FLOOR)
                .m_61124_(BlockStateProperties.f_61374_, f.turn(Direction.WEST)));
        set(level, f.at(7, 0, 12), facing(f, Blocks.f_50620_, Direction.WEST));
        // This chest faces the turned NORTH, which is the frame's front direction.
        container(level, f.at(6, 0, 13),
                Blocks.f_50087_.m_49966_().m_61124_(BlockStateProperties.f_61374_, f.turn(Direction.NORTH)),
                "armory");
        container(level, f.at(5, 0, 13), Blocks.f_50618_.m_49966_(), "stores");
        hangLantern(level, f, 6, 10);
    }

    /**
     * The shrine strip spans u -3..3 and v 11..13, behind the wall at v = 10.
     */
    private static void shrine(ServerLevel level, Frame f, DyeColor colour) {
        floor(level, f, -(HALF_WIDTH / 2 - 1), HALF_WIDTH / 2 - 1, DEPTH - 3, DEPTH - 1, Blocks.f_152555_.m_49966_());
        // Wool named after the clan colour, or Blocks.f_50041_ when the registry has no such
        // block.
        Block wool = byName(colour.m_41065_() + "_wool", Blocks.f_50041_);
        // Builds a three-wide, three-high wool panel on the back row v = 13, above f_152557_ at dy
        // 0.
        for (int u = -1; u <= 1; u++) {
            for (int dy = 1; dy <= 3; dy++) {
                set(level, f.at(u, dy, DEPTH - 1), wool.m_49966_());
            }
            set(level, f.at(u, 0, DEPTH - 1), Blocks.f_152557_.m_49966_());
        }
        // Both ends of the back row, u = ±3, get f_152558_ with f_50681_ on top.
        for (int u : new int[] { -(HALF_WIDTH / 2 - 1), HALF_WIDTH / 2 - 1 }) {
            set(level, f.at(u, 0, DEPTH - 1), Blocks.f_152558_.m_49966_());
            set(level, f.at(u, 1, DEPTH - 1), Blocks.f_50681_.m_49966_());
        }
        // A carpet row at v = 12 lies in front of the panel.
        for (int u = -1; u <= 1; u++) {
            set(level, f.at(u, 0, DEPTH - 2), carpet(colour));
        }
    }

    /** The approach: a paved path to the door, lantern posts beside it and clan-coloured wool above it. */
    private static void outside(ServerLevel level, Frame f, DyeColor colour) {
        // Repaves dy -1 as a three-wide path from v = -4 up to the front wall at v = 0.
        for (int v = -4; v <= -1; v++) {
            for (int u = -1; u <= 1; u++) {
                set(level, f.at(u, -1, v), Blocks.f_50652_.m_49966_());
            }
        }
        // Posts stand at u = ±2 just outside the front wall, each f_50479_ topped by f_50681_.
        for (int u : new int[] { -2, 2 }) {
            set(level, f.at(u, 0, -1), Blocks.f_50479_.m_49966_());
            set(level, f.at(u, 1, -1), Blocks.f_50681_.m_49966_());
        }
        set(level, f.at(0, 3, -1), byName(colour.m_41065_() + "_wool", Blocks.f_50041_).m_49966_());
    }

    // --- primitives -----------------------------------------------------------

    private static void floor(ServerLevel level, Frame f, int u0, int u1, int v0, int v1, BlockState state) {
        // Bounds are inclusive and always written at dy -1, replacing the ground course; u0 > u1
        // or v0 > v1 places nothing.
        for (int u = u0; u <= u1; u++) {
            for (int v = v0; v <= v1; v++) {
                set(level, f.at(u, -1, v), state);
            }
        }
    }

    /**
     * Lanterns go at dy 4, right under the ceiling at dy 5, with LanternBlock.f_153459_ set to
     * true.
     */
    private static void hangLantern(ServerLevel level, Frame f, int u, int v) {
        set(level, f.at(u, WALL_H - 1, v), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /**
     * Both halves come from one base state with a left hinge and the turned facing, differing only
     * in the half property; the lintel at dy 2 replaces whatever wall or window block stood there.
     */
    private static void door(ServerLevel level, Frame f, int u, int v, Direction localFacing, Block door) {
        BlockState s = door.m_49966_()
                .m_61124_(DoorBlock.f_52726_, f.turn(localFacing))
                .m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT);
        set(level, f.at(u, 0, v), s.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        set(level, f.at(u, 1, v), s.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // Plank lintel above the door.
        set(level, f.at(u, 2, v), Blocks.f_50741_.m_49966_());
    }

    private static void bed(ServerLevel level, Frame f, int u, int v, Direction localHead, Block bed) {
        Direction head = f.turn(localHead);
        // The HEAD half goes one block from the foot toward head via m_121945_, so bedroom's call
        // at (-6, 1) with WEST puts the head at u = -7.
        BlockPos foot = f.at(u, 0, v);
        set(level, foot, bed.m_49966_().m_61124_(BedBlock.f_54117_, head).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        set(level, foot.m_121945_(head), bed.m_49966_().m_61124_(BedBlock.f_54117_, head).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    private static BlockState stair(Frame f, Block stairs, Direction localFacing) {
        // localFacing is given in north-based terms and turned before being set.
        return stairs.m_49966_().m_61124_(StairBlock.f_56841_, f.turn(localFacing));
    }

    private static BlockState facing(Frame f, Block block, Direction localFacing) {
        return block.m_49966_().m_61124_(BlockStateProperties.f_61374_, f.turn(localFacing));
    }

    /**
     * Takes a direction along the wall rather than a facing, turns it into the frame and sets the
     * pillar property from its m_122434_().
     */
    private static BlockState log(Frame f, Direction localAlong) {
        return Blocks.f_50005_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, f.turn(localAlong).m_122434_());
    }

    private static BlockState carpet(DyeColor colour) {
        // Falls back to Blocks.f_50336_ if no carpet of that colour name is registered.
        return byName(colour.m_41065_() + "_carpet", Blocks.f_50336_).m_49966_();
    }

    private static Block byName(String path, Block fallback) {
        // Looks up minecraft:<path> in the Forge block registry; a null result and Blocks.f_50016_
        // are both treated as missing, and fallback is returned.
        Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", path));
        return b == null || b == Blocks.f_50016_ ? fallback : b;
    }

    // --- quartermaster --------------------------------------------------------

    @Nullable
    public static Quartermaster spawnQuartermaster(ServerLevel level, BlockPos spot, Direction facing, String clanPath) {
        // When m_20615_ yields null, nothing is added to the level and null is returned.
        Quartermaster qm = ModEntities.QUARTERMASTER.get().m_20615_(level);
        if (qm == null) {
            return null;
        }
        // Centres the entity on the block in x and z at the block's bottom y, with yaw from
        // facing.m_122435_() and pitch 0; m_5616_ then gets the same yaw.
        qm.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, facing.m_122435_(), 0.0F);
        qm.m_5616_(facing.m_122435_());
        // The clan id is clanPath in the mod's namespace, the same path that chose the colour.
        qm.setClan(TalnoLix.id(clanPath));
        // The entity is added only after its position, rotation and clan are set.
        level.m_7967_(qm);
        return qm;
    }

    // --- loot -----------------------------------------------------------------

    private static void container(ServerLevel level, BlockPos pos, BlockState state, String table) {
        set(level, pos, state);
        // The block entity is read only after the block is set, since it belongs to the new block;
        // if it is not a RandomizableContainerBlockEntity, no loot table is attached.
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity c) {
            // The table id is chests/clan_hall/<table> in the mod's namespace, with a fresh seed
            // drawn from the level's random source on each call.
            c.m_59626_(TalnoLix.id("chests/clan_hall/" + table), level.f_46441_.m_188505_());
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Every placement in this class passes through here with flag 2, so changing the flag
        // changes it for all of them.
        level.m_7731_(pos, state, 2);
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ClanHallBuilder() {
    }
}
