package com.talnolix.duel;

import com.talnolix.config.SoulConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The duel arena: a walled ring with stands, built once east of spawn
 * and protected against changes by anyone but creative operators.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DuelArena {

    private DuelArena() {}

    /**
     * Radius of the fighting floor; columns out to RING round to floor, and inRing checks against
     * it.
     */
    public static final int RING = 13;
    // The stands run from STANDS_FROM to STANDS_TO; the outer wall sits
    // at OUTER, and the pad slopes back to the land over SLOPE blocks.
    private static final int STANDS_FROM = RING + 2;
    private static final int STANDS_TO = 19;
    private static final int OUTER = 20;
    /**
     * The pad is flat out to this radius and slopes to the land over SLOPE more blocks.
     */
    private static final int PAD = OUTER + 9;
    private static final int SLOPE = 6;
    /** Distance east of spawn to the ring's center. */
    private static final int OFFSET_X = 114;
    private static final int WALL_HEIGHT = 4;
    private static final int OUTER_TOP = 8;

    private static final class Data extends SavedData {
        boolean built;
        int x;
        int y;
        int z;

        static Data load(CompoundTag tag) {
            Data d = new Data();
            // Worlds with no saved arena load as not built, at 0, 0, 0.
            d.built = tag.m_128471_("Built");
            d.x = tag.m_128451_("X");
            d.y = tag.m_128451_("Y");
            d.z = tag.m_128451_("Z");
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Built", built);
            tag.m_128405_("X", x);
            tag.m_128405_("Y", y);
            tag.m_128405_("Z", z);
            return tag;
        }
    }

    private static Data data(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                Data::load, Data::new, "shadowslave_duel_arena");
    }

    public static boolean usable(MinecraftServer server) {
        return SoulConfig.ARENA_ENABLED.get() && data(server).built;
    }

    public static Vec3 center(MinecraftServer server) {
        Data d = data(server);
        return new Vec3(d.x + 0.5, d.y, d.z + 0.5);
    }

    /**
     * Horizontal distance uses the ring radius plus margin; height allows 2 below the floor up to
     * 24 above.
     */
    public static boolean inRing(Vec3 center, Vec3 pos, double margin) {
        double dx = pos.f_82479_ - center.f_82479_;
        double dz = pos.f_82481_ - center.f_82481_;
        return dx * dx + dz * dz <= (RING + margin) * (RING + margin)
                && pos.f_82480_ >= center.f_82480_ - 2 && pos.f_82480_ <= center.f_82480_ + 24;
    }

    /** A spot in the stands on the side facing `from`. */
    public static Vec3 standSpot(Vec3 center, Vec3 from) {
        double dx = from.f_82479_ - center.f_82479_;
        double dz = from.f_82481_ - center.f_82481_;
        double d = Math.sqrt(dx * dx + dz * dz);
        // A viewpoint on the center gives no direction, so the spot falls back to due east.
        if (d < 0.01) {
            dx = 1;
            d = 1;
        }
        int r = RING + 4;
        // Lifted to the stands' height at radius r plus headroom: r = 17 sits 2 + 3 = 5 above the
        // floor.
        return new Vec3(center.f_82479_ + dx / d * r, center.f_82480_ + (r - STANDS_FROM) + 3,
                center.f_82481_ + dz / d * r);
    }

    /** Builds the arena east of spawn with its floor at `ground`. */
    public static void build(MinecraftServer server, BlockPos spawn, int ground) {
        ServerLevel level = server.m_129783_();
        // The whole build is keyed from spawn; ground is the floor level, with the floor blocks at
        // ground - 1.
        int cx = spawn.m_123341_() + OFFSET_X;
        int cz = spawn.m_123343_();
        // The pad: flat out to PAD, sloping back to the land beyond it.
        for (int x = cx - (PAD + SLOPE); x <= cx + (PAD + SLOPE); x++)
            for (int z = cz - (PAD + SLOPE); z <= cz + (PAD + SLOPE); z++)
                pad(level, x, z, cx, cz, ground);
        // The ring, its wall, the stands and the outer wall.
        for (int x = cx - OUTER; x <= cx + OUTER; x++)
            for (int z = cz - OUTER; z <= cz + OUTER; z++)
                column(level, x, z, cx, cz, ground);
        // Road up to the arena, flush with the pad.
        for (int x = spawn.m_123341_() + 81; x <= cx - OUTER - 8; x++)
            for (int z = cz - 1; z <= cz + 1; z++)
                put(level, x, ground - 1, z, Blocks.f_152481_);

        // A ramp up the outside of the outer wall to the gate.
        for (int i = 0; i < SLOPE + 1; i++) {
            int x = cx - OUTER - 1 - i;
            int top = ground + SLOPE - i;
            for (int z = cz - 1; z <= cz + 1; z++) {
                for (int y = ground - 1; y < top; y++) put(level, x, y, z, Blocks.f_50222_);
                put(level, x, top, z, Blocks.f_50387_);
            }
        }
        // The gate: an opening cut through the top of the outer wall.
        for (int z = cz - 1; z <= cz + 1; z++) {
            // Cuts the top two blocks of the outer wall and puts a step at its third, level with
            // the ramp's top.
            for (int y = ground + WALL_HEIGHT + 3; y <= ground + WALL_HEIGHT + 4; y++)
                put(level, cx - OUTER, y, z, Blocks.f_50016_);
            put(level, cx - OUTER, ground + WALL_HEIGHT + 2, z, Blocks.f_50387_);
        }
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.EAST);
        // Ladder on the inside of the ring wall's west side, facing east into the ring.
        for (int y = ground; y < ground + WALL_HEIGHT; y++) level.m_7731_(new BlockPos(cx - RING, y, cz), ladder, 2);

        // Eight markers each on the floor, the ring wall and the outer wall, plus one at the center.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 / 8 * i;
            put(level, cx + (int) Math.round(Math.cos(a) * (RING - 4)),
                    ground - 1, cz + (int) Math.round(Math.sin(a) * (RING - 4)), Blocks.f_50386_);
            put(level, cx + (int) Math.round(Math.cos(a) * (RING + 1)),
                    ground + WALL_HEIGHT - 1, cz + (int) Math.round(Math.sin(a) * (RING + 1)), Blocks.f_50386_);
            // Index 4 points due west, where the gate is cut, so no marker goes there.
            if (i != 4) put(level, cx + (int) Math.round(Math.cos(a) * OUTER),
                    ground + OUTER_TOP - 1, cz + (int) Math.round(Math.sin(a) * OUTER), Blocks.f_50386_);
        }
        put(level, cx, ground - 1, cz, Blocks.f_50386_);

        Data d = data(server);
        d.built = true;
        d.x = cx;
        d.y = ground;
        d.z = cz;
        // Saved only after building, so an interrupted build is not marked usable.
        d.m_77762_();
        // Send anyone caught inside the footprint out onto the pad.
        for (ServerPlayer sp : level.m_6907_()) {
            double dx = sp.m_20185_() - cx;
            double dz = sp.m_20189_() - cz;
            // Players within one block of the outer wall are moved west onto the flat pad.
            if (dx * dx + dz * dz > (OUTER + 1) * (OUTER + 1)) continue;
            sp.m_6021_(cx - PAD + 0.5, ground, cz + 0.5);
        }
    }

    /** Lays one column of the pad and clears everything above it. */
    private static void pad(ServerLevel level, int x, int z, int cx, int cz, int ground) {
        // Columns past the slope edge stay untouched, so the square loop lays a round pad.
        double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
        if (d > PAD + SLOPE) return;
        int land = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int top = d <= PAD ? ground - 1
                : (int) Math.round((ground - 1) + (land - (ground - 1)) * (d - PAD) / SLOPE);
        // Six blocks under the surface: stone below, the top three of another block.
        for (int y = top - 6; y < top; y++)
            put(level, x, y, z, y < top - 2 ? Blocks.f_50069_ : Blocks.f_50493_);
        put(level, x, top, z, Blocks.f_50440_);
        // Clear the air above the surface.
        int above = Math.max(ground + 40, land + WALL_HEIGHT * 8);
        for (int y = top + 1; y <= above; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            // Only non-air is replaced, sparing block updates on empty space.
            if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    private static void column(ServerLevel level, int x, int z, int cx, int cz, int ground) {
        double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
        // Rings use rounded distance so each band is a solid circle one block wide.
        int r = (int) Math.round(d);
        if (r > OUTER) return;
        // Foundation under the whole arena.
        for (int y = ground - WALL_HEIGHT; y < ground - 1; y++) put(level, x, y, z, Blocks.f_50222_);
        // Past the ring wall come the stands; whatever is beyond STANDS_TO falls to the outer
        // wall.
        if (r <= RING) {
            // The floor, with a distinct rim and one inner ring.
            Block floor = r >= RING - 1 ? Blocks.f_50396_
                    : r == RING - 8 ? Blocks.f_50394_ : Blocks.f_50471_;
            put(level, x, ground - 1, z, floor);
        } else if (r == RING + 1) {
            // The ring wall.
            for (int y = ground - 1; y < ground + WALL_HEIGHT; y++)
                put(level, x, y, z, Blocks.f_50222_);
        } else if (r <= STANDS_TO) {
            // The stands, one block higher per step outward.
            int top = ground + 2 + (r - STANDS_FROM);
            for (int y = ground - 1; y < top; y++) put(level, x, y, z, Blocks.f_50222_);
            // Alternating top blocks by step parity make the rows distinguishable.
            put(level, x, top, z, r % 2 == 0 ? Blocks.f_50387_ : Blocks.f_50281_);
        } else {
            // The outer wall.
            for (int y = ground - 1; y <= ground + OUTER_TOP; y++) put(level, x, y, z, Blocks.f_50222_);
        }
    }

    private static void put(ServerLevel level, int x, int y, int z, Block block) {
        // Flag 2 sends the change to clients without neighbour updates.
        level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
    }

    // Protection: anyone may fight in the arena; only creative operators
    // can build or break it.

    private static boolean inBuilding(ServerLevel level, BlockPos pos) {
        Data d = data(level.m_7654_());
        // Protection covers only the overworld, where the arena is built, and only once it exists.
        if (!d.built || level != level.m_7654_().m_129783_()) return false;
        int dx = pos.m_123341_() - d.x;
        int dz = pos.m_123343_() - d.z;
        // Protected zone runs 8 blocks past the outer wall, from below the foundation to 40 above
        // the floor.
        return dx * dx + dz * dz <= (OUTER + 8) * (OUTER + 8)
                && pos.m_123342_() >= d.y - WALL_HEIGHT - 2 && pos.m_123342_() <= d.y + 40;
    }

    private static boolean builder(Player p) {
        // Creative players with operator rights.
        return p.m_150110_().f_35937_ && p.m_20310_(2);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (inBuilding(level, event.getPos()) && !builder(event.getPlayer()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Non-player placers, or players who are not creative operators, are refused.
        if (inBuilding(level, event.getPos())
                && !(event.getEntity() instanceof Player p && builder(p)))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Explosions still happen but leave arena blocks in place.
        event.getAffectedBlocks().removeIf(pos -> inBuilding(level, pos));
    }
}
