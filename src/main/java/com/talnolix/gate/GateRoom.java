package com.talnolix.gate;

import com.talnolix.TalnoLix;
import com.talnolix.creature.CreatureRank;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The gate's rooms in their own dimension.
 *
 * Every gate occupies a slot: a row of themed halls along Z, each onward hall joined to the next
 * by a short passage whose doorway can be sealed, plus an exit station in front of the first hall.
 * Rooms are built, sealed, opened and cleared here, and their chunks are kept loaded by tickets.
 */
public final class GateRoom {

    /** The dimension the rooms live in. */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, TalnoLix.id("gate_pocket"));

    /** Arena half-width and height. */
    static final int HALF = 15;
    /**
     * Y 100+HEIGHT is the barrier roof layer.
     */
    static final int HEIGHT = 12;

    /** Rooms are spaced this far apart along X so no two boxes ever touch. */
    static final int SPACING = 512;

    /**
     * Tickets are keyed by the chunk position, which also orders them via its packed long.
     */
    private static final TicketType<ChunkPos> ROOM = TicketType.m_9462_(
            "shadowslave_gate_room", Comparator.comparingLong(ChunkPos::m_45588_));

    /** Chunk ticket radius around each hall's middle. */
    private static final int TICKET_RADIUS = 3;

    /** Block-update flags for room construction: 2 | 16. */
    private static final int FLAGS = 2 | 16;

    /** Z spacing between consecutive halls. */
    static final int STEP = 36;

    private GateRoom() {
    }

    /** The dimension's level, or null if it is not loaded. */
    @Nullable
    static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(DIMENSION);
    }

    // ---- geometry ----

    /** The arena floor center of a slot. */
    static BlockPos center(int slot) {
        // Slot n sits at X = n*512; the arena spans only 33 blocks on X, so neighbouring slots
        // stay far apart.
        return new BlockPos(slot * SPACING, 100, 0);
    }

    /** Where a fresh party stands when they reach the room. */
    static BlockPos arrival(int slot) {
        // 11 blocks toward -Z from the first hall's center, inside its near wall.
        return center(slot).m_7918_(0, 0, -(HALF - 4));
    }

    /** The exit station. */
    static BlockPos exit(int slot) {
        // 13 blocks toward -Z, two blocks past arrival and still inside the first hall.
        return center(slot).m_7918_(0, 0, -(HALF - 2));
    }

    /** The arena floor center of hall k; the first hall is k=0. */
    static BlockPos hall(int slot, int k) {
        return center(slot).m_7918_(0, 0, k * STEP);
    }

    /** The room box of a single-hall gate. */
    static AABB box(int slot) {
        return box(slot, 1);
    }

    /** The corridor box across a whole gate. */
    static AABB box(int slot, int halls) {
        BlockPos c = center(slot);
        // Extends one block beyond each wall and, on Z, through the last hall: with 3 halls the
        // far edge is 17 + 72 = 89 blocks out.
        return new AABB(c.m_7918_(-HALF - 1, -2, -HALF - 1), c.m_7918_(HALF + 2, HEIGHT + 1,
                HALF + 2 + (halls - 1) * STEP));
    }

    // ---- chunk lifecycle ----

    /** Keep a single-hall gate's chunks loaded. */
    static void ticket(ServerLevel level, int slot) {
        ticket(level, slot, 1);
    }

    /** Keep the chunks around every hall of a gate loaded. */
    static void ticket(ServerLevel level, int slot, int halls) {
        for (int k = 0; k < halls; k++) {
            ChunkPos middle = new ChunkPos(hall(slot, k));
            // One ticket per hall; clear releases them with the same type, position and radius, so
            // the two must stay matching.
            level.m_7726_().m_8387_(ROOM, middle, TICKET_RADIUS, middle);
        }
    }

    // ---- construction ----

    /** Build a single-hall gate's room. */
    static void build(ServerLevel level, int slot, CreatureRank rank) {
        build(level, slot, rank, 1);
    }

    /** Build a gate's whole corridor, themed by rank. */
    static void build(ServerLevel level, int slot, CreatureRank rank, int halls) {
        // Ticketing first keeps every hall's chunks loaded while blocks are placed.
        ticket(level, slot, halls);
        for (int k = halls - 1; k >= 0; k--) {
            // Every hall but the last is onward and gets a passage and a sealed doorway.
            buildHall(level, slot, rank, k, k + 1 < halls);
        }
        // The exit station: a floor pad and two blocks stacked on it.
        level.m_7731_(exit(slot).m_7495_(), floorOf(rank), FLAGS);
        level.m_7731_(exit(slot), Blocks.f_50729_.m_49966_(), FLAGS);
        level.m_7731_(exit(slot).m_7494_(), Blocks.f_50682_.m_49966_(), FLAGS);
    }

    private static BlockState floorOf(CreatureRank rank) {
        return switch (rank) {
            case DORMANT -> Blocks.f_152555_.m_49966_();
            case AWAKENED -> Blocks.f_50379_.m_49966_();
            case FALLEN -> Blocks.f_50734_.m_49966_();
            default -> Blocks.f_50730_.m_49966_();
        };
    }

    /** The block that fills a sealed doorway. */
    static final BlockState SEAL = Blocks.f_50723_.m_49966_();

    /** Seal or open hall k: the 3-wide, 3-high doorway in its far wall. */
    static void seal(ServerLevel level, int slot, int k, boolean shut) {
        BlockPos c = hall(slot, k);
        int x0 = c.m_123341_();
        int y0 = c.m_123342_();
        // The far wall of a hall is at HALF+1 past its center on Z.
        int z0 = c.m_123343_() + HALF + 1;
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 2; y++) {
                level.m_7731_(new BlockPos(x0 + x, y0 + y, z0), shut ? SEAL : Blocks.f_50016_.m_49966_(), FLAGS);
            }
        }
    }

    /** Is hall k's far doorway sealed? */
    static boolean sealed(ServerLevel level, int slot, int k) {
        BlockPos c = hall(slot, k);
        // Only the center block of the doorway is checked, matched against the seal block.
        return level.m_8055_(new BlockPos(c.m_123341_(), c.m_123342_(), c.m_123343_() + HALF + 1))
                .m_60713_(Blocks.f_50723_);
    }

    /** One themed hall: perimeter walls, floor pattern, light pillars, and a passage when onward. */
    private static void buildHall(ServerLevel level, int slot, CreatureRank rank, int k, boolean onward) {
        BlockPos c = hall(slot, k);
        BlockState wall;
        BlockState floor;
        BlockState accent;
        BlockState light;
        switch (rank) {
            case DORMANT -> {
                wall = Blocks.f_152589_.m_49966_();
                floor = Blocks.f_152555_.m_49966_();
                accent = Blocks.f_152594_.m_49966_();
                light = Blocks.f_50386_.m_49966_();
            }
            case AWAKENED -> {
                wall = Blocks.f_50378_.m_49966_();
                floor = Blocks.f_50379_.m_49966_();
                accent = Blocks.f_50692_.m_49966_();
                light = Blocks.f_50386_.m_49966_();
            }
            case FALLEN -> {
                wall = Blocks.f_50080_.m_49966_();
                floor = Blocks.f_50734_.m_49966_();
                accent = Blocks.f_50723_.m_49966_();
                light = Blocks.f_50701_.m_49966_();
            }
            default -> {
                wall = Blocks.f_50197_.m_49966_();
                floor = Blocks.f_50730_.m_49966_();
                accent = Blocks.f_50699_.m_49966_();
                light = Blocks.f_50701_.m_49966_();
            }
        }
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState barrier = Blocks.f_50375_.m_49966_();
        int x0 = c.m_123341_();
        int y0 = c.m_123342_();
        int z0 = c.m_123343_();
        for (int x = -HALF - 1; x <= HALF + 1; x++) {
            for (int z = -HALF - 1; z <= HALF + 1; z++) {
                boolean edge = Math.abs(x) == HALF + 1 || Math.abs(z) == HALF + 1;
                for (int y = -1; y <= HEIGHT; y++) {
                    BlockState state;
                    if (y == -1) {
                        // Light sits where both X and Z are multiples of 6; X % 6 on negatives
                        // gives 0 at -6 and -12 too, so the grid is symmetric.
                        state = (x % 6 == 0 && z % 6 == 0) ? light
                                : (((x + z) & 3) == 0 ? accent : floor);
                    } else if (y == HEIGHT) {
                        state = barrier;
                    } else if (edge) {
                        // One wall light ring at y 3 every fifth diagonal, with the accent on the
                        // lowest two rows.
                        state = (y == 3 && ((x + z) % 5 == 0)) ? light : (y < 2 ? accent : wall);
                    } else {
                        state = air;
                    }
                    level.m_7731_(new BlockPos(x0 + x, y0 + y, z0 + z), state, FLAGS);
                }
            }
        }
        // Four pillars: each a deterministic 2-4 block shaft topped by a light.
        for (int[] pillar : new int[][]{{-8, -3}, {8, -3}, {-8, 7}, {8, 7}}) {
            // floorMod keeps the height in 2-4 for any slot, and the same slot always builds the
            // same pillars.
            int height = 2 + Math.floorMod(pillar[0] * 31 + pillar[1] * 17 + slot, 3);
            for (int y = 0; y < height; y++) {
                level.m_7731_(new BlockPos(x0 + pillar[0], y0 + y, z0 + pillar[1]), wall, FLAGS);
            }
            level.m_7731_(new BlockPos(x0 + pillar[0], y0 + height, z0 + pillar[1]), light, FLAGS);
        }
        // Only a hall with a next one gets a passage and a sealed doorway.
        if (!onward) {
            return;
        }
        // Passage beyond the far wall: 3 wide and 4 high inside, walled and roofed.
        for (int x = -2; x <= 2; x++) {
            // Z from HALF+2 to HALF+4 covers the three-block gap to the next hall's near wall,
            // since halls are 36 apart and each is 33 deep.
            for (int z = HALF + 2; z <= HALF + 4; z++) {
                for (int y = -1; y <= 4; y++) {
                    BlockState state = (y == -1) ? floor
                            : (y == 4 ? wall : (Math.abs(x) == 2 ? wall : air));
                    level.m_7731_(new BlockPos(x0 + x, y0 + y, z0 + z), state, FLAGS);
                }
            }
        }
        // Open the next hall's near wall onto the passage.
        BlockPos next = hall(slot, k + 1);
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 2; y++) {
                // The opening is 3 wide and 3 high, matching the sealed doorway on the other side.
                level.m_7731_(new BlockPos(next.m_123341_() + x, next.m_123342_() + y,
                        next.m_123343_() - HALF - 1), air, FLAGS);
            }
        }
        // Sealed last so the doorway carving does not leave it open.
        seal(level, slot, k, true);
    }

    /** Erase a single-hall gate. */
    static void clear(MinecraftServer server, int slot) {
        clear(server, slot, 1);
    }

    /** Erase the whole corridor: remove every non-player entity, clear the blocks, release the tickets. */
    static void clear(MinecraftServer server, int slot, int halls) {
        ServerLevel level = level(server);
        if (level == null) {
            return;
        }
        BlockPos c = center(slot);
        // Players are left in place; every other entity in the corridor box is removed first,
        // before the blocks beneath them vanish.
        for (Entity e : level.m_6443_(Entity.class, box(slot, halls), e -> !(e instanceof Player))) {
            e.m_146870_();
        }
        BlockState air = Blocks.f_50016_.m_49966_();
        int x0 = c.m_123341_();
        int y0 = c.m_123342_();
        int z0 = c.m_123343_();
        // Reaches the far wall of the last hall, matching the box used to find entities.
        int far = HALF + 1 + (halls - 1) * STEP;
        for (int x = -HALF - 1; x <= HALF + 1; x++) {
            for (int z = -HALF - 1; z <= far; z++) {
                for (int y = -1; y <= HEIGHT; y++) {
                    level.m_7731_(new BlockPos(x0 + x, y0 + y, z0 + z), air, FLAGS);
                }
            }
        }
        for (int k = 0; k < halls; k++) {
            ChunkPos middle = new ChunkPos(hall(slot, k));
            level.m_7726_().m_8438_(ROOM, middle, TICKET_RADIUS, middle);
        }
    }
}
