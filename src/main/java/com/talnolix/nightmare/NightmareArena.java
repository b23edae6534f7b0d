/*
 * Builds a per-player climbing arena from a fixed seed and answers position questions about it.
 * build lays out these pieces in order, each from the same RandomSource: the camp platform, leg A,
 * the first ledge, leg B, the second ledge, leg C, a small approach platform, the round summit,
 * then the decorations and loot containers. The Leg record supplies each leg's floor height and
 * block positions, so the build code and the position checks agree on where each leg runs.
 * originFor gives each player a slot along z, and the in-ledge, near-summit and border checks work
 * on coordinates relative to that origin.
 */
package com.talnolix.nightmare;

import com.talnolix.TalnoLix;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player arena of the first nightmare.
 *
 * A camp, three climbing legs (A, B, C) with a ledge between each of them,
 * and a walled summit where the boss spawns. All positions are relative to
 * the arena origin of the player.
 */
public final class NightmareArena {

    /** Floor height of the starting camp. */
    public static final int CAMP_Y = 100;
    /**
     * 25 blocks below the camp floor, that is 75.
     */
    public static final int FAIL_Y = CAMP_Y - 25;

    /**
     * Minimum rock depth below any floor; each column adds a random 0 to 2 blocks, so the rock
     * goes 5 to 7 blocks deep.
     */
    private static final int DEPTH = 5;
    /** Steps per leg. */
    private static final int LEG_LENGTH = 36;
    /** Horizontal steps per one block of rise. */
    private static final int RISE_EVERY = 3;
    /** Total rise of a leg in blocks. */
    private static final int RISES = 10;
    /** Distance between arena slots along z. */
    private static final int SLOT_SPACING = 512;
    /**
     * Number of z slots; a player's hash is folded into 0 to 1999 before it goes to the slot
     * lookup.
     */
    private static final int SLOTS = 2000;
    /** Fixed seed so every arena gets the same layout. */
    private static final long LAYOUT_SEED = 1523604094L;

    /** Summit center, relative to the arena origin. */
    public static final int SUMMIT_X = 106;
    /**
     * Equals the final floor height of leg C (CAMP_Y + 20 + RISES), so the last step meets the
     * summit level.
     */
    public static final int SUMMIT_Y = 130;
    public static final int SUMMIT_Z = -45;

    /**
     * Radius of the summit disc; the outermost ring, squared distance from 122 to 144, carries the
     * wall.
     */
    private static final int SUMMIT_R = 12;
    /**
     * Radius used by nearSummit and for the pillar circle, smaller than SUMMIT_R so the player is
     * inside the walls when it fires.
     */
    private static final int SUMMIT_TRIGGER_R = 9;

    /**
     * One climbing leg. dir = walking direction, wallSide = side on which the
     * cliff rises.
     */
    public record Leg(int startX, int startY, int startZ,
                      Direction dir, Direction wallSide) {

        /** Floor height at step i. */
        public int topY(int i) {
            // Rises one block every three steps and stops after RISES; for example i = 7 gives
            // startY + 2, and i = 35 gives 35 / 3 = 11, capped to startY + 10, the next leg's
            // startY.
            return startY + Math.min(RISES, i / RISE_EVERY);
        }

        boolean isStair(int i) {
            // True for i = 3, 6, ... 30, exactly the ten steps where topY goes up, so each stair
            // sits at the new height.
            return i > 0 && i % RISE_EVERY == 0 && i / RISE_EVERY <= RISES;
        }

        /** Floor block at step i, shifted sideways by lateral. */
        public BlockPos column(BlockPos o, int i, int lateral) {
            // Moves i steps along dir and lateral blocks toward wallSide from startX/startZ, so
            // positive lateral is the cliff side; y comes only from topY, not from the origin.
            return new BlockPos(o.m_123341_() + startX + dir.m_122429_() * i + wallSide.m_122429_() * lateral,
                topY(i),
                o.m_123343_() + startZ + dir.m_122431_() * i + wallSide.m_122431_() * lateral);
        }

        /** Center of the block above the floor at step i. */
        public Vec3 standingSpot(BlockPos o, int i, int lateral) {
            BlockPos top = column(o, i, lateral);
            // Adds 0.5 on both horizontal axes to center the spot on the block, and 1 on y to
            // stand on top of the floor.
            return new Vec3(top.m_123341_() + 0.5, top.m_123342_() + 1, top.m_123343_() + 0.5);
        }
    }

    /**
     * Runs east over x 13 to 48, from height 100 to 110, and ends next to the first ledge at x 49.
     */
    public static final Leg LEG_A = new Leg(13, CAMP_Y, 0, Direction.EAST, Direction.NORTH);
    /**
     * Starts on the first ledge at height 110 and heads north from z -5 to -40, ending at the
     * second ledge around z -45.
     */
    public static final Leg LEG_B = new Leg(53, CAMP_Y + 10, -5, Direction.NORTH, Direction.EAST);
    /**
     * Runs east from x 58 to 93 at height 120 to 130; the approach platform at x 94 to 97 joins it
     * to the summit.
     */
    public static final Leg LEG_C = new Leg(58, CAMP_Y + 20, -45, Direction.EAST, Direction.NORTH);

    /**
     * Facing for the camp spawn; -90 points along +x, the way leg A runs.
     */
    public static final float SPAWN_YAW = -90.0F;

    private NightmareArena() {
    }

    /**
     * Each player gets a stretch of z SLOT_SPACING blocks long, with x and y at 0; if the slot
     * stays below SLOTS, z goes no further than 1999 × 512 = 1,023,488.
     */
    public static BlockPos originFor(MinecraftServer server, UUID player) {
        int slot = NightmareSlots.slotFor(server, player, Math.floorMod(player.hashCode(), SLOTS), SLOTS);
        return new BlockPos(0, 0, slot * SLOT_SPACING);
    }

    /** Whether the whole arena lies inside the world border. */
    public static boolean withinBorder(ServerLevel level, BlockPos origin) {
        // Tests two corners that enclose everything built: 8 blocks west and south of the camp,
        // and x 118, z -60, past the east summit wall at 118 and the south-most summit row at -57.
        WorldBorder border = level.m_6857_();
        return border.m_61937_(origin.m_7918_(-8, 0, 8))
            && border.m_61937_(origin.m_7918_(118, 0, -60));
    }

    public static Vec3 spawnPoint(BlockPos origin) {
        // Lands at relative x -1.5, y 101, z 0.5, on the camp platform (x -6 to 12), two blocks
        // west of the origin.
        return new Vec3(origin.m_123341_() - 2 + 0.5, CAMP_Y + 1, origin.m_123343_() + 0.5);
    }

    public static Vec3 bossSpawn(BlockPos origin) {
        // SUMMIT_R / 3 is integer 4, so the boss appears at relative x 110.5, y 131, z -44.5, east
        // of the center and away from the west entrance.
        return new Vec3(origin.m_123341_() + SUMMIT_X + SUMMIT_R / 3 + 0.5,
            SUMMIT_Y + 1, origin.m_123343_() + SUMMIT_Z + 0.5);
    }

    public static boolean inLedge1(BlockPos o, BlockPos p) {
        // x 49 to 57 and z -4 to 4, the same box as the first ledge platform in build.
        int rx = p.m_123341_() - o.m_123341_(), rz = p.m_123343_() - o.m_123343_();
        return rx >= 49 && rx <= 57
            && rz >= -4 && rz <= 4;
    }

    public static boolean inLedge2(BlockPos o, BlockPos p) {
        // Same x range as the first ledge, with z centered on LEG_C.startZ, so -49 to -41.
        int rx = p.m_123341_() - o.m_123341_(), rz = p.m_123343_() - o.m_123343_();
        return rx >= 49 && rx <= 57
            && rz >= LEG_C.startZ() - 4 && rz <= LEG_C.startZ() + 4;
    }

    public static boolean nearSummit(BlockPos o, BlockPos p) {
        // Only horizontal distance counts; y is ignored.
        int dx = p.m_123341_() - o.m_123341_() - SUMMIT_X;
        int dz = p.m_123343_() - o.m_123343_() - SUMMIT_Z;
        // Compares squared values to avoid a square root: dx = dz = 6 gives 72 ≤ 81 and counts,
        // while 7 and 7 gives 98 and does not.
        return dx * dx + dz * dz <= SUMMIT_TRIGGER_R * SUMMIT_TRIGGER_R;
    }

    public static void build(ServerLevel level, BlockPos o) {
        // Every call starts with the same seed, so the layout repeats only while the steps below
        // use the random source in the same order; adding, removing or reordering a draw changes
        // every arena built after that.
        RandomSource rand = RandomSource.m_216335_(LAYOUT_SEED);
        int ox = o.m_123341_(), oz = o.m_123343_();

        // Camp floor spans x -6 to 12 and z -5 to 5, so leg A's first step at x 13 touches its
        // east edge.
        platform(level, rand, ox - 6, ox + 12, oz - DEPTH, oz + DEPTH, CAMP_Y);
        leg(level, rand, o, LEG_A);

        platform(level, rand, ox + 49, ox + 57,
            oz - 4, oz + 4, LEG_B.startY());
        leg(level, rand, o, LEG_B);

        platform(level, rand, ox + 49, ox + 57,
            oz + LEG_C.startZ() - 4, oz + LEG_C.startZ() + 4, LEG_C.startY());
        leg(level, rand, o, LEG_C);

        // Fills the gap between leg C's last step (x 93) and the summit disc's west edge (x 94 at
        // z -45).
        platform(level, rand, ox + 94, ox + 97,
            oz + SUMMIT_Z - 2, oz + SUMMIT_Z + 2, SUMMIT_Y);
        summit(level, rand, o);

        // Runs after the terrain so the decorations and chests are not overwritten by floor or
        // rock.
        decorateCamp(level, o);
        decorateLedges(level, o);
    }

    /** Floor in the middle, a low wall on one side and a cliff on the other. */
    private static void leg(ServerLevel level, RandomSource rand, BlockPos o, Leg leg) {
        // Every stair faces the leg's walking direction.
        BlockState stair = Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, leg.dir());
        for (int i = 0; i < LEG_LENGTH; i++) {
            int top = leg.topY(i);
            // Lateral -3 is the low wall, -2 to 2 the five-wide floor, and 3 to 4 the cliff on the
            // wallSide.
            for (int lat = -3; lat <= 4; lat++) {
                BlockPos c = leg.column(o, i, lat);
                int x = c.m_123341_(), z = c.m_123343_();
                // Each column draws its own depth, so the underside looks ragged.
                int bottom = top - DEPTH - rand.m_188503_(3);
                if (lat >= -2 && lat <= 2) {
                    // Rock stops one below top, and the floor or stair block is placed at top.
                    rock(level, rand, x, z, bottom, top - 1);
                    set(level, x, top, z, leg.isStair(i) ? stair : ground(rand));
                } else if (lat == -3) {
                    // The wall column is solid up to floor height; 45% of columns also get one
                    // block above it.
                    rock(level, rand, x, z, bottom, top);
                    if (rand.m_188501_() < 0.45f) {
                        level.m_7731_(new BlockPos(x, top + 1, z), Blocks.f_50274_.m_49966_(), 3);
                    }
                } else {
                    // Cliff columns rise 4 to 6 blocks above the floor, plus one extra block on
                    // top.
                    int peak = top + 4 + rand.m_188503_(3);
                    cliff(level, rand, x, z, bottom, peak);
                    set(level, x, peak + 1, z, Blocks.f_50127_.m_49966_());
                }
            }
            // Puts a block above the floor at lateral 2 on steps 4, 13, 22 and 31.
            if (i % 9 == 4) {
                set(level, leg.column(o, i, 2).m_7494_(), Blocks.f_50682_.m_49966_());
            }
        }
    }

    /**
     * Both ranges are inclusive; each column gets random-depth rock under a ground block at top.
     */
    private static void platform(ServerLevel level, RandomSource rand,
                                 int x0, int x1, int z0, int z1, int top) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                rock(level, rand, x, z, top - DEPTH - rand.m_188503_(3), top - 1);
                set(level, x, top, z, ground(rand));
            }
        }
    }

    /**
     * Draws a disc of radius SUMMIT_R, walls its outer ring except for the west entrance, then
     * adds broken pillars.
     */
    private static void summit(ServerLevel level, RandomSource rand, BlockPos o) {
        int cx = o.m_123341_() + SUMMIT_X;
        int cz = o.m_123343_() + SUMMIT_Z;
        int r2 = SUMMIT_R * SUMMIT_R;
        for (int dx = -SUMMIT_R; dx <= SUMMIT_R; dx++) {
            for (int dz = -SUMMIT_R; dz <= SUMMIT_R; dz++) {
                int d2 = dx * dx + dz * dz;
                // Skips the corners of the square so only the disc is filled.
                if (d2 > r2) continue;
                int x = cx + dx, z = cz + dz;
                // The summit rock goes 6 to 9 blocks deep, deeper than the platforms.
                rock(level, rand, x, z, SUMMIT_Y - 6 - rand.m_188503_(4), SUMMIT_Y - 1);
                set(level, x, SUMMIT_Y, z, ground(rand));
                // A squared distance from 122 to 144 marks the last ring, for example dx = 12, dz
                // = 0 (144).
                boolean outerRing = d2 > (SUMMIT_R - 1) * (SUMMIT_R - 1);
                // Gap in the ring wall on the west side, where leg C arrives.
                boolean entrance = dx < -(SUMMIT_TRIGGER_R) && Math.abs(dz) <= 2;
                // Wall blocks go one above the floor only on the ring, and not where dx < -9 and
                // |dz| ≤ 2, which leaves a five-wide gap facing the approach platform.
                if (outerRing && !entrance) {
                    level.m_7731_(new BlockPos(x, SUMMIT_Y + 1, z), Blocks.f_50274_.m_49966_(), 3);
                }
            }
        }

        // Each pillar block is picked from these three states.
        BlockState[] bricks = {
            Blocks.f_50222_.m_49966_(),
            Blocks.f_50224_.m_49966_(),
            Blocks.f_50223_.m_49966_(),
        };
        // Broken pillars in a circle, none on the west side.
        for (int k = 0; k < 8; k++) {
            // k = 4 is the angle π, the west point, so the entrance is not blocked.
            if (k == 4) continue;
            double angle = k * Math.PI / 4.0;
            // Rounded points on radius 9; for k = 1 this is 6.36, giving 6 on both axes.
            int px = cx + (int) Math.round((SUMMIT_TRIGGER_R) * Math.cos(angle));
            int pz = cz + (int) Math.round((SUMMIT_TRIGGER_R) * Math.sin(angle));
            // Pillars are 1 to 5 blocks tall.
            int height = 1 + rand.m_188503_(5);
            for (int y = 1; y <= height; y++) {
                set(level, px, SUMMIT_Y + y, pz, bricks[rand.m_188503_(bricks.length)]);
            }
        }
    }

    /**
     * Fixed props around the camp, placed without the random source, so the seeded layout is
     * unaffected.
     */
    private static void decorateCamp(ServerLevel level, BlockPos o) {
        int y = CAMP_Y + 1;
        // A three-high stack at x -3, z -2, with another block on top at y + 3.
        for (int dy = 0; dy < 3; dy++) {
            set(level, o.m_7918_(-3, y + dy, -2), Blocks.f_50479_.m_49966_());
        }
        set(level, o.m_7918_(-3, y + 3, -2), Blocks.f_50741_.m_49966_());
        set(level, o.m_7918_(-2, y + 2, -2), Blocks.f_50184_.m_49966_());
        set(level, o.m_7918_(-2, y + 1, -2), Blocks.f_50184_.m_49966_());

        // A three-block row at x 5 to 7 beside the cart container at x 8.
        for (int dx = 5; dx <= 7; dx++) {
            set(level, o.m_7918_(dx, y, 2), Blocks.f_50741_.m_49966_());
        }
        set(level, o.m_7918_(5, y + 1, 2), Blocks.f_50399_.m_49966_());
        // The cart uses the "cart" loot table.
        container(level, o.m_7918_(8, y, 3), Blocks.f_50618_.m_49966_(), "cart");

        set(level, o.m_7918_(4, y, 2), Blocks.f_50479_.m_49966_());
        set(level, o.m_7918_(-4, y, 3), Blocks.f_50684_.m_49966_());
        set(level, o.m_7918_(0, y, -4), Blocks.f_50682_.m_49966_());
        // The camp chest uses the "camp" loot table.
        chest(level, o.m_7918_(4, y, -3), Direction.SOUTH, "camp");
    }

    /**
     * Decorations sit one above each ledge floor (CAMP_Y + 11 and + 21), inside the ledge boxes
     * that inLedge1 and inLedge2 test.
     */
    private static void decorateLedges(ServerLevel level, BlockPos o) {
        set(level, o.m_7918_(51, CAMP_Y + 11, 3), Blocks.f_50684_.m_49966_());
        // Chest on the first ledge facing west, with the "ledge" table.
        chest(level, o.m_7918_(56, CAMP_Y + 11, 3), Direction.WEST, "ledge");

        set(level, o.m_7918_(50, CAMP_Y + 21, -42), Blocks.f_50684_.m_49966_());
        // Chest on the second ledge near z -48 with the "summit" table.
        chest(level, o.m_7918_(50, CAMP_Y + 21, -48), Direction.EAST, "summit");
    }

    /**
     * 15% of ground blocks use the first state; the rest use the second.
     */
    private static BlockState ground(RandomSource rand) {
        return rand.m_188501_() < 0.15f ? Blocks.f_50069_.m_49966_()
            : Blocks.f_50127_.m_49966_();
    }

    /**
     * Inclusive range; if fromY is greater than toY nothing is placed.
     */
    private static void rock(ServerLevel level, RandomSource rand, int x, int z, int fromY, int toY) {
        for (int y = fromY; y <= toY; y++) {
            set(level, x, y, z, rand.m_188501_() < 0.3f
                ? Blocks.f_50334_.m_49966_()
                : Blocks.f_50069_.m_49966_());
        }
    }

    /**
     * Weighted choice per block: 60% first, 20% second, 15% third, 5% fourth.
     */
    private static void cliff(ServerLevel level, RandomSource rand, int x, int z, int fromY, int toY) {
        for (int y = fromY; y <= toY; y++) {
            float r = rand.m_188501_();
            BlockState s = r < 0.6f ? Blocks.f_50069_.m_49966_()
                : r < 0.8f ? Blocks.f_50334_.m_49966_()
                : r < 0.95f ? Blocks.f_50354_.m_49966_()
                : Blocks.f_50652_.m_49966_();
            set(level, x, y, z, s);
        }
    }

    /**
     * A chest state turned to face the given side, then passed to container.
     */
    private static void chest(ServerLevel level, BlockPos pos, Direction facing, String table) {
        container(level, pos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing), table);
    }

    /**
     * The container is placed with flag 2, the same as other blocks here.
     */
    private static void container(ServerLevel level, BlockPos pos, BlockState state, String table) {
        level.m_7731_(pos, state, 2);
        // Loot setup runs only if the placed block has a randomizable container entity.
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity c) {
            c.m_6211_();
            // The table path is chests/first_nightmare/<table>; the seed comes from the level's
            // random source, not LAYOUT_SEED, so contents vary while the layout stays fixed.
            c.m_59626_(TalnoLix.id("chests/first_nightmare/" + table), level.f_46441_.m_188505_());
        }
    }

    /**
     * Changes the given stack with a gray-styled component built from the key, and returns the
     * same stack so calls can be chained.
     */
    static ItemStack named(ItemStack stack, String key) {
        stack.m_41714_(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
        return stack;
    }

    /**
     * Both set overloads use flag 2; the wall blocks in leg and summit use flag 3 instead.
     */
    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos, state, 2);
    }
}
