/*
 * Builds, clears and moves players into and out of per-kind rooms in one pocket dimension, and
 * guards that dimension through Forge event handlers. center gives each HauntKind a fixed spot,
 * and shell lays the shared box and chunk ticket that buildDream, buildHive and buildCopy then
 * decorate; clear walks the same box again. enter writes the player's origin under RETURN in the
 * HauntDread persisted tag, and leave and onDrops both read and remove that record. When the
 * stored dimension cannot be resolved, both fall back to the level from m_129783_. onBreak and
 * onPlace cancel block edits in the dimension for players outside creative mode.
 */
package com.talnolix.worldboss;

import com.talnolix.TalnoLix;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The pocket dimension for hunts. Every hunt kind gets its own sealed room,
 * spaced far apart along X so no two rooms touch.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HauntPocket {

    /**
     * Key for the pocket dimension; level, inPocket and both block-event handlers compare against
     * it with ==.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, TalnoLix.id("haunt_pocket"));

    /** Persisted key holding where the player entered the pocket from. */
    private static final String RETURN = "shadowslave_haunt_return";

    /**
     * The inside spans -HALF..HALF, which is 31 blocks, and the wall ring sits at ±16, so a room's
     * outer footprint is 33 by 33. Floor is at y=-1, ceiling at y=HEIGHT, and the open layers are
     * y 0..13.
     */
    private static final int HALF = 15;
    private static final int HEIGHT = 14;
    /**
     * Rooms sit 2048 blocks apart on X, so a 33-wide room leaves more than 2000 blocks before its
     * neighbour.
     */
    private static final int SPACING = 2048;

    /**
     * Ticket type for room chunks, ordered by the long value that ChunkPos::m_45588_ returns.
     */
    private static final TicketType<ChunkPos> ROOM = TicketType.m_9462_(
            "shadowslave_haunt_room", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * shell and clear must pass the same radius, chunk and value so that their two ticket calls
     * match each other.
     */
    private static final int ROOM_TICKET_RADIUS = 3;

    private HauntPocket() {
    }

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        // Nullable: clear returns early when this gives null.
        return server.m_129880_(DIMENSION);
    }

    /**
     * Worked example: a kind with ordinal 2 gets (4096, 100, 0), and BROOD_QUEEN with the same
     * ordinal would get (4096, -40, 0).
     */
    public static BlockPos center(HauntKind kind) {
        // Broods go underground; every other room sits at Y=100.
        return new BlockPos(kind.ordinal() * SPACING,
                kind == HauntKind.BROOD_QUEEN ? -40 : 100, 0);
    }

    private static void shell(ServerLevel level, BlockPos c,
                              BlockState wall, BlockState floor, BlockState ceiling) {
        // The ticket call comes before the block loop. It uses the chunk that holds the room
        // centre as both the position and the value.
        ChunkPos room = new ChunkPos(c);
        level.m_7726_().m_8387_(ROOM, room, ROOM_TICKET_RADIUS, room);
        // Writes every block of the 33 by 16 by 33 box, which is 17424 positions. Whatever stood
        // there before is overwritten, so building a room twice gives the same shell.
        for (int x = -HALF - 1; x <= HALF + 1; x++) {
            for (int z = -HALF - 1; z <= HALF + 1; z++) {
                for (int y = -1; y <= HEIGHT; y++) {
                    // Floor and ceiling are tested first, so the wall state only lands on the ring
                    // at layers 0..13, and every inside cell gets the same filler state that clear
                    // writes.
                    boolean edge = Math.abs(x) == HALF + 1 || Math.abs(z) == HALF + 1;
                    BlockState s = y == -1 ? floor
                            : y == HEIGHT ? ceiling
                            : edge ? wall : Blocks.f_50016_.m_49966_();
                    level.m_7731_(c.m_7918_(x, y, z), s, 18);
                }
            }
        }
    }

    /**
     * Overwrites the whole box, floor, walls and ceiling included, with one state, and makes the
     * ticket call that mirrors shell's. It does nothing when the pocket level is absent.
     */
    public static void clear(MinecraftServer server, HauntKind kind) {
        ServerLevel level = level(server);
        if (level == null) {
            return;
        }
        BlockPos c = center(kind);
        BlockState air = Blocks.f_50016_.m_49966_();
        ChunkPos room = new ChunkPos(c);
        level.m_7726_().m_8438_(ROOM, room, ROOM_TICKET_RADIUS, room);
        for (int x = -HALF - 1; x <= HALF + 1; x++) {
            for (int z = -HALF - 1; z <= HALF + 1; z++) {
                for (int y = -1; y <= HEIGHT; y++) {
                    level.m_7731_(c.m_7918_(x, y, z), air, 18);
                }
            }
        }
    }

    /** The dream room: a sealed shell with a checkered floor and eight
     * capped columns. */
    public static void buildDream(ServerLevel level, HauntKind kind) {
        BlockPos c = center(kind);
        BlockState barrier = Blocks.f_50375_.m_49966_();
        // The same barrier state is used for walls and ceiling. The shell floor only stays visible
        // on odd squares and under the wall ring.
        shell(level, c, barrier, Blocks.f_50500_.m_49966_(), barrier);
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                // Bitwise &1 gives parity for negative sums as well, so (-15,-15) with sum -30 is
                // repainted, while (0,1) keeps the shell floor.
                if (((x + z) & 1) == 0) {
                    level.m_7731_(c.m_7918_(x, -1, z), Blocks.f_50505_.m_49966_(),
                            18);
                }
            }
        }
        // Four diagonal columns at ±9 and four axis columns at 11, all inside the ±15 interior.
        for (int[] p : new int[][] {{-9, -9}, {9, -9}, {-9, 9}, {9, 9},
                {0, -11}, {0, 11}, {-11, 0}, {11, 0}}) {
            // Each column fills layers 0..4, and the cap goes at layer 5.
            for (int y = 0; y < 5; y++) {
                level.m_7731_(c.m_7918_(p[0], y, p[1]),
                        Blocks.f_50283_.m_49966_(), 18);
            }
            level.m_7731_(c.m_7918_(p[0], 5, p[1]),
                    Blocks.f_50386_.m_49966_(), 18);
        }
    }

    /** The hive room: a sealed shell with scattered ceiling growth, floor
     * patches and column stubs around an open middle. */
    public static void buildHive(ServerLevel level, HauntKind kind) {
        BlockPos c = center(kind);
        // Walls and ceiling share one state; the floor uses a different one.
        shell(level, c, Blocks.f_152550_.m_49966_(),
                Blocks.f_220855_.m_49966_(), Blocks.f_152550_.m_49966_());
        // The level's random source is used here, so each build lays out differently.
        RandomSource r = level.m_213780_();
        // Random spots anywhere inside, except a clearing around the middle.
        for (int i = 0; i < 60; i++) {
            int x = r.m_188503_(2 * HALF + 1) - HALF;
            int z = r.m_188503_(2 * HALF + 1) - HALF;
            // A spot is skipped when x²+z² is below 16: (3,2) gives 13 and is skipped, (4,0) gives
            // 16 and is kept. Skipped passes still use up their i, so fewer than 60 spots may be
            // placed, and the i%4 and i%6 picks count skipped indices too.
            if (x * x + z * z < 16) {
                continue;
            }
            // Ceiling growth hangs at HEIGHT-1, the layer just under the ceiling.
            level.m_7731_(c.m_7918_(x, HEIGHT - 1, z),
                    Blocks.f_50033_.m_49966_(),
                    18);
            // Indices 0, 4, …, 56 give at most 15 floor patches.
            if (i % 4 == 0) {
                level.m_7731_(c.m_7918_(x, 0, z),
                        Blocks.f_220856_.m_49966_(),
                        18);
            }
            // Indices 0, 6, …, 54 give at most 10 stubs. Each stub fills layers 0-1 and 12-13, so
            // its top overwrites the growth placed at layer 13 on that spot.
            if (i % 6 == 0) {
                for (int y = 0; y < HEIGHT; y++) {
                    if (y < 2 || y > HEIGHT - 3) {
                        level.m_7731_(c.m_7918_(x, y, z),
                                Blocks.f_152537_.m_49966_(), 18);
                    }
                }
            }
        }
        // Four corner markers on the floor.
        for (int[] p : new int[][] {{-8, -8}, {8, -8}, {-8, 8}, {8, 8}}) {
            // Markers at ±8 are placed last, so they replace any floor patch that landed on the
            // same cell.
            level.m_7731_(c.m_7918_(p[0], 0, p[1]),
                    Blocks.f_220859_.m_49966_(), 18);
        }
    }

    /** The copy room: a sealed cell holding a copy of the area around where
     * the hunt was chosen, without air and block entities. */
    public static void buildCopy(ServerLevel level, HauntKind kind,
                                 ServerLevel from, BlockPos at) {
        BlockPos c = center(kind);
        BlockState black = Blocks.f_50505_.m_49966_();
        // The ceiling uses the same state that buildDream names barrier.
        shell(level, c, black, black, Blocks.f_50375_.m_49966_());
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                // Marks whether any of the four source layers under this column (y -4..-1) fails
                // the m_60795_ test. Those layers are only probed, never copied.
                boolean solidBelow = false;
                for (int y = -4; y < HEIGHT; y++) {
                    if (y < 0) {
                        BlockPos p = at.m_7918_(x, y, z);
                        if (!from.m_8055_(p).m_60795_()) {
                            solidBelow = true;
                        }
                        continue;
                    }
                    // Source offsets are taken from at and destination offsets from c, so the
                    // chosen spot maps onto the room centre layer for layer, for y 0..13.
                    BlockPos p = at.m_7918_(x, y, z);
                    BlockState s = from.m_8055_(p);
                    // Skipped source blocks leave the shell's filler in place. Because the swap
                    // below comes after this test, a swapped block never has a block entity.
                    if (s.m_60795_() || s.m_155947_()) {
                        continue;
                    }
                    // A few kinds of blocks are swapped for a fixed stand-in.
                    if (s.m_60713_(Blocks.f_49991_) || s.m_60713_(Blocks.f_50083_) || s.m_60713_(Blocks.f_50084_)
                            || s.m_60713_(Blocks.f_50683_) || s.m_60713_(Blocks.f_50450_)) {
                        s = Blocks.f_50137_.m_49966_();
                    }
                    level.m_7731_(c.m_7918_(x, y, z), s, 18);
                }
                if (!solidBelow) {
                    level.m_7731_(c.m_7918_(x, -1, z),
                            Blocks.f_50505_.m_49966_(),
                            18);
                }
            }
        }
        // enter places the player at the room centre, so the two layers of that column are reset
        // after the copy.
        for (int y = 0; y < 2; y++) {
            level.m_7731_(c.m_7918_(0, y, 0), Blocks.f_50016_.m_49966_(),
                    18);
        }
    }

    /** Enters the pocket, remembering the way back on the player's persisted
     * data unless a way back is already stored. */
    public static void enter(ServerPlayer sp, ServerLevel level, HauntKind kind) {
        CompoundTag tag = HauntDread.persisted(sp);
        // Only the first entry records a way back, so moving from one room to another inside the
        // pocket keeps the original outside spot.
        if (!tag.m_128441_(RETURN)) {
            CompoundTag back = new CompoundTag();
            // Stores the dimension id as a string and the exact double position.
            back.m_128359_("dim", sp.m_9236_().m_46472_().m_135782_().toString());
            back.m_128347_("x", sp.m_20185_());
            back.m_128347_("y", sp.m_20186_());
            back.m_128347_("z", sp.m_20189_());
            tag.m_128365_(RETURN, back);
        }
        BlockPos c = center(kind);
        sp.m_8127_();
        // Arrival is at the centre of the block (+0.5 on X and Z), keeping the current yaw with
        // pitch 0.
        sp.m_8999_(level, c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5, sp.m_146908_(), 0.0F);
        sp.m_183634_();
    }

    public static boolean inPocket(ServerPlayer sp) {
        return sp.m_9236_().m_46472_() == DIMENSION;
    }

    public static boolean hasReturn(ServerPlayer sp) {
        return HauntDread.persisted(sp).m_128441_(RETURN);
    }

    public static void leave(ServerPlayer sp) {
        CompoundTag tag = HauntDread.persisted(sp);
        CompoundTag back = tag.m_128469_(RETURN);
        // The record is removed before the dimension check, so calling leave outside the pocket
        // simply discards the stored way back.
        tag.m_128473_(RETURN);
        if (!inPocket(sp)) {
            return;
        }
        // The parse may give null for a malformed id, and that case shares the fallback below.
        ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("dim"));
        ServerLevel to = id == null ? null : sp.f_8924_.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, id));
        if (to == null) {
            to = sp.f_8924_.m_129783_();
            // In the fallback the stored coordinates are ignored and the spawn position of that
            // level is used instead.
            Vec3 spawn = Vec3.m_82539_(to.m_220360_());
            sp.m_8999_(to, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, sp.m_146908_(), 0.0F);
        } else {
            sp.m_8999_(to, back.m_128459_("x"), back.m_128459_("y"),
                    back.m_128459_("z"), sp.m_146908_(), 0.0F);
        }
        sp.m_183634_();
    }

    /** When a player dies in the pocket, the stored way back is used up and
     * the drops are sent to that spot. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Other deaths keep their normal drops.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !inPocket(sp) || !hasReturn(sp)) {
            return;
        }
        // Route the drops home.
        CompoundTag tag = HauntDread.persisted(sp);
        CompoundTag back = tag.m_128469_(RETURN);
        // Consumed here, so a later leave finds no record to follow.
        tag.m_128473_(RETURN);
        ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("dim"));
        ServerLevel to = id == null ? null : sp.f_8924_.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, id));
        // Unlike leave, this fallback keeps the stored coordinates rather than the spawn.
        if (to == null) {
            to = sp.f_8924_.m_129783_();
        }
        double x = back.m_128459_("x");
        double y = back.m_128459_("y");
        double z = back.m_128459_("z");
        to.m_46865_(net.minecraft.core.BlockPos.m_274561_(x, y, z));
        for (ItemEntity item : event.getDrops()) {
            // Each new entity takes a copy of the dropped stack and spawns half a block above the
            // stored point.
            ItemEntity moved = new ItemEntity(to, x, y + 0.5, z, item.m_32055_().m_41777_());
            moved.m_32060_();
            moved.m_149678_();
            to.m_7967_(moved);
        }
        // The list is emptied so the originals do not also spawn in the pocket.
        event.getDrops().clear();
    }

    /** Outside creative mode, blocks in the pocket can be neither broken
     * nor placed. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == DIMENSION
                && !event.getPlayer().m_7500_()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only player placers are checked; placements by other entities go through.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == DIMENSION
                && event.getEntity() instanceof ServerPlayer sp
                && !sp.m_7500_()) {
            event.setCanceled(true);
        }
    }
}
