package com.talnolix.dream;

import com.talnolix.TalnoLix;
import com.talnolix.dream.block.ShardShrineBlock;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Shore Shards: seven shrines, each an underground room reached by a
 * ladder shaft under a hatch, each holding one shard.
 *
 * <ul>
 *   <li>Claiming a shard sets its bit in the soul data, gives the shard item,
 *       and banks +{@code shardFragments} of the bearer's soul capacity.</li>
 *   <li>After a claim the bearer is lifted back to the surface and the room is
 *       rebuilt once nobody is left inside.</li>
 * </ul>
 */
public final class ShoreShards {

    public static final int COUNT = 7;
    public static final int ROOM_HALF = 6; // 13×13 interior
    private static final int BEACON_RANGE = 24;
    private static final int BUILD_RANGE = 80;

    /** A shrine; (x, z) is the column of its entry shaft. */
    public record Shrine(int index, String name, int x, int z, int ground) {
        // The shard sits four blocks north of the shaft; the room floor lies
        // eighteen blocks below ground.
        public BlockPos pos() { return new BlockPos(x, floor() + 1, z - 4); }
        public int floor() { return ground - 18; }
        /** The entry hatch over the ladder shaft. */
        public BlockPos hatch() { return new BlockPos(x, ground, z); }
        public boolean inRoom(double px, double py, double pz) {
            return Math.abs(px - (x + 0.5)) <= ROOM_HALF + 0.5
                    && Math.abs(pz - (z + 0.5)) <= ROOM_HALF + 0.5
                    && py >= floor() && py <= floor() + 8;
        }
        /** Where the guardian appears, on the south side of the room. */
        public net.minecraft.world.phys.Vec3 guardianSpawn() {
            return new net.minecraft.world.phys.Vec3(
                    x + 0.5, floor() + 1, z + 4.5);
        }
        /** The memory this shard carries. */
        public ResourceLocation memory() {
            return TalnoLix.id("shard_of_" + name);
        }
        /** The shard item of this shrine. */
        public net.minecraft.world.item.Item item() {
            return ModItems.SHORE_SHARDS.get(name).get();
        }
    }

    /**
     * Shrines 1 to 5 sit in maze cells; the first and the last are placed by
     * hand.
     */
    public static final List<Shrine> SHRINES = List.of(
            new Shrine(0, "dawn", -120, 194, 64),
            maze(1, "tides", 4, 44),
            maze(2, "coral", 51, 42),
            maze(3, "bone", 6, 14),
            maze(4, "silence", 49, 12),
            maze(5, "ash", 27, 30),
            new Shrine(6, "crown", 21, -129, 86));

    /**
     * Maze shrines sit two blocks into the cell past its corridor, and their ground is at 64.
     */
    private static Shrine maze(int index, String name, int ci, int cj) {
        return new Shrine(index, name, ShoreLayout.cellCorridorX(ci) + 2,
                ShoreLayout.cellCorridorZ(cj) + 2, 64);
    }

    /** Whether the maze cell holds a shrine. */
    public static boolean isShrineCell(int ci, int cj) {
        // Only shrines whose shaft lies in the MAZE zone are matched, so the two hand-placed
        // shrines never mark a cell.
        for (Shrine s : SHRINES) {
            if (ShoreLayout.zoneAt(s.x, s.z) == ShoreLayout.Zone.MAZE
                    && ShoreLayout.cellX(s.x) == ci && ShoreLayout.cellZ(s.z) == cj) {
                return true;
            }
        }
        return false;
    }

    private ShoreShards() { }

    // =====================================================================
    // ================== CLAIMING ===================
    // =====================================================================

    public static boolean has(SoulData data, Shrine s) {
        // A shard counts as held either by its bit in the shard mask or by owning its memory, so a
        // player who has the memory but no bit is never granted it again.
        return (data.getShoreShards() & (1 << s.index())) != 0
                || data.ownedMemory(s.memory()) != null;
    }

    public static int claimed(SoulData data) {
        int n = 0;
        for (Shrine s : SHRINES) if (has(data, s)) n++;
        return n;
    }

    /**
     * The configured requirement is capped at COUNT, so a larger setting can still be met by
     * claiming all seven.
     */
    public static int required() { return Math.min(COUNT, DreamConfig.REQUIRED_SHARDS.get()); }

    /** The nearest shrine the player has not yet claimed, for the guides. */
    @Nullable
    public static Shrine nearestUnclaimed(SoulData data, double x, double z) {
        Shrine best = null;
        double bestD = Double.MAX_VALUE;
        for (Shrine s : SHRINES) {
            if (has(data, s)) continue;
            // Squared distances to the shaft centre are compared, so no square root is needed;
            // this returns null once every shard is held.
            double d = (s.x + 0.5 - x) * (s.x + 0.5 - x) + (s.z + 0.5 - z) * (s.z + 0.5 - z);
            if (d < bestD) { bestD = d; best = s; }
        }
        return best;
    }

    /**
     * The player took a shard: grant it, share it with the dreaming party and
     * lift everyone out of the room.
     */
    public static void claim(net.minecraft.server.level.ServerPlayer sp, int index, BlockPos at) {
        // An index outside 0..COUNT-1 is ignored before SHRINES is read, so a bad value from a
        // block never throws.
        if (index < 0 || index >= COUNT) return;
        Shrine s = SHRINES.get(index);
        SoulData data = com.talnolix.soul.SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // Shards only answer while dreaming.
        if (!com.talnolix.dream.DreamState.get(sp).active) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "dream.shadowslave.shard.silent")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return;
        }
        if (has(data, s)) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "dream.shadowslave.shard.owned").m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return;
        }
        if (!ShardGuardians.mayClaim(sp, s)) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "dream.shadowslave.shard.guarded")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // If the bearer has no soul data nothing is granted, shared or lifted, and the room is not
        // queued for a rebuild.
        if (!give(sp, s)) return;
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5, 40, 0.4, 1.5, 0.4, 0.05);
        // The bearer, and party members standing in the room, are lifted out.
        java.util.List<ServerPlayer> lifted = new java.util.ArrayList<>();
        lifted.add(sp);
        // Dreaming party members share the shard.
        if (DreamConfig.SHARD_PARTY.get()) {
            for (ServerPlayer m : com.talnolix.party.Parties.online(sp)) {
                if (m == sp || !com.talnolix.dream.DreamState.get(m).active) continue;
                SoulData md = com.talnolix.soul.SoulDataHelper.get(m).orElse(null);
                if (md == null || has(md, s)) continue;
                // The guardians count as passed for them too.
                com.talnolix.dream.DreamState ms = com.talnolix.dream.DreamState.get(m);
                // The guardian bit is set and saved before give, so it stays set even if give
                // fails because the member's soul data is missing.
                ms.guardians |= (1 << s.index());
                com.talnolix.dream.DreamState.save(m, ms);
                if (give(m, s)) {
                    com.talnolix.spell.Spell.say(m, "dream.shadowslave.shard.shared",
                            sp.m_5446_());
                    // Only members who received the shard and stand in this room in the same level
                    // are lifted; members elsewhere keep their position.
                    if (m.m_9236_() == level && s.inRoom(m.m_20185_(), m.m_20186_(), m.m_20189_())) {
                        lifted.add(m);
                    }
                }
            }
        }
        // Items dropped in the room go with them too.
        net.minecraft.world.phys.Vec3 out = exitPoint(level, s);
        int h = ROOM_HALF + 1;
        // The box reaches one block past the walls on every side and nine blocks up from the floor
        // (ceiling at floor + 7), so items lying anywhere in the room or against its walls are
        // caught.
        AABB room = new AABB(s.x - h, s.floor(), s.z - h, s.x + h + 1, s.floor() + 9, s.z + h + 1);
        for (net.minecraft.world.entity.item.ItemEntity item
                : level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, room)) {
            item.m_6021_(out.f_82479_, out.f_82480_ + 0.5, out.f_82481_);
            item.m_20256_(Vec3.f_82478_);
        }
        for (ServerPlayer p : lifted) lift(p, level, out);
        // The index is queued before the reset check, so if the lifted players have already left,
        // the room is rebuilt at once; otherwise tick retries it while a player is within build
        // range.
        PENDING_RESET.add(s.index());
        resetIfEmpty(level, s);
    }

    /** Carries a player from the room to the exit point. */
    private static void lift(net.minecraft.server.level.ServerPlayer p,
                             net.minecraft.server.level.ServerLevel level,
                             net.minecraft.world.phys.Vec3 out) {
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 30, 0.4, 1.0, 0.4, 0.08);
        p.m_8127_();
        p.m_8999_(level, out.f_82479_, out.f_82480_, out.f_82481_, p.m_146908_(), p.m_146909_());
        p.m_183634_();
        p.m_20256_(Vec3.f_82478_);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                out.f_82479_, out.f_82480_ + 1.0, out.f_82481_, 30, 0.4, 1.0, 0.4, 0.08);
        level.m_6263_(null, out.f_82479_, out.f_82480_, out.f_82481_, net.minecraft.sounds.SoundEvents.f_11852_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.6f);
        p.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                "dream.shadowslave.shard.lifted")
                .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
    }

    /**
     * Where the lifted players land: a free spot around the hatch, or else the
     * hatch itself with a block laid over it.
     */
    private static net.minecraft.world.phys.Vec3 exitPoint(
            net.minecraft.server.level.ServerLevel level, Shrine s) {
        // A two-block pocket of free space above a floor that can be stood on.
        int[][] around = {{0, 3}, {0, -3}, {3, 0}, {-3, 0}, {2, 2}, {-2, 2}, {2, -2}, {-2, -2},
                {0, 2}, {2, 0}, {-2, 0}, {0, -2}, {0, 4}, {4, 0}, {-4, 0}, {0, -4}};
        // Offsets are tried in the listed order, so a spot three blocks out wins over a nearer
        // one; at each offset heights are scanned from ground + 4 down to ground − 1 and the
        // highest fitting pocket is taken.
        for (int[] o : around) {
            for (int y = s.ground + 4; y >= s.ground - 1; y--) {
                net.minecraft.core.BlockPos feet = new net.minecraft.core.BlockPos(s.x + o[0], y, s.z + o[1]);
                net.minecraft.core.BlockPos below = feet.m_7495_();
                // The block below must have a sturdy top face, and the feet and head blocks must
                // both have empty collision shapes.
                if (level.m_8055_(below).m_60783_(level, below, net.minecraft.core.Direction.UP)
                        && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                        && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                    return new net.minecraft.world.phys.Vec3(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
                }
            }
        }
        // No free spot: cover the hatch and stand on it.
        boolean city = ShoreLayout.zoneAt(s.x, s.z) == ShoreLayout.Zone.CITY;
        set(level, s.x, s.ground, s.z, city ? net.minecraft.world.level.block.Blocks.f_276445_.m_49966_()
                : net.minecraft.world.level.block.Blocks.f_271439_.m_49966_());
        return new net.minecraft.world.phys.Vec3(s.x + 0.5, s.ground + 1, s.z + 0.5);
    }

    private static final java.util.Set<Integer> PENDING_RESET = new java.util.HashSet<>();

    /**
     * Rebuilds a claimed shrine once no living player is in the room and
     * nobody is in the shaft.
     */
    private static void resetIfEmpty(net.minecraft.server.level.ServerLevel level, Shrine s) {
        // Only shrines queued by a claim are rebuilt, so merely standing near or walking out of an
        // unclaimed room never rebuilds it.
        if (!PENDING_RESET.contains(s.index())) return;
        // Only living players hold the reset off, so a dead player's body left in the room does
        // not stop the rebuild.
        if (!level.m_8795_(p -> p.m_6084_()
                && s.inRoom(p.m_20185_(), p.m_20186_(), p.m_20189_())).isEmpty()) return;
        // Anyone in the shaft column over the hatch also holds the reset off.
        if (!level.m_8795_(p -> Math.abs(p.m_20185_() - (s.x + 0.5)) < 1.5
                && Math.abs(p.m_20189_() - (s.z + 0.5)) < 1.5
                && p.m_20186_() >= s.floor() && p.m_20186_() <= s.ground + 1).isEmpty()) return;
        // Removing the index first means a later call in the same tick returns at once and the
        // room is rebuilt only once per claim.
        PENDING_RESET.remove(s.index());
        ShardGuardians.reset(level, s);
        build(level, s);
    }

    /**
     * Returns false only when the player has no soul data; the bit, item, fragments and messages
     * are all handled here.
     */
    private static boolean give(ServerPlayer sp, Shrine s) {
        SoulData data = com.talnolix.soul.SoulDataHelper.get(sp).orElse(null);
        if (data == null) return false;
        com.talnolix.soul.SoulDataHelper.modify(sp,
                d -> d.setShoreShards(d.getShoreShards() | (1 << s.index())));

        ItemStack shard = new ItemStack(s.item());
        Component name = shard.m_41786_();
        // If the inventory cannot take the shard, it is dropped at the player instead of being
        // lost.
        if (!sp.m_150109_().m_36054_(shard)) sp.m_36176_(shard, false);
        Spell.say(sp, "dream.shadowslave.shard.item", name);

        // Bonus fragments: a fixed fraction of the soul's capacity, never past it.
        int capacity = SoulStats.capacity(data.getRank());
        // The bonus is capacity times the configured fraction, rounded; for example a capacity of
        // 200 at 0.1 gives 20. A result of 0 skips the change.
        int bonus = (int) Math.round(capacity * DreamConfig.SHARD_FRAGMENTS.get());
        if (bonus > 0) {
            com.talnolix.soul.SoulDataHelper.modify(sp,
                    d -> d.setFragments(d.getFragments() >= capacity ? d.getFragments()
                            : Math.min(capacity, d.getFragments() + bonus)));
        }

        sp.m_6330_(SoundEvents.f_11736_, SoundSource.PLAYERS, 1f, 1.4f);
        // The count is read again after the shard bit was set, falling back to the old data only
        // if no soul data is returned.
        int now = claimed(com.talnolix.soul.SoulDataHelper.get(sp).orElse(data));
        Spell.say(sp, "dream.shadowslave.shard.claimed", now, COUNT);
        // The required message repeats with every claim once the count reaches the requirement;
        // the all_shards guide is granted only at all seven.
        if (now >= required()) {
            Spell.say(sp, "dream.shadowslave.shard.all");
        }
        if (now >= COUNT) com.talnolix.util.Guide.grant(sp, "all_shards");
        com.talnolix.soul.SoulDataHelper.refresh(sp);
        return true;
    }

    // =====================================================================
    // ================== PRESENCE / CONSTRUCTION ===================
    // =====================================================================

    static void tick(ServerPlayer sp) {
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        SoulData data = com.talnolix.soul.SoulDataHelper.get(sp).orElse(null);
        for (Shrine s : SHRINES) {
            double dx = s.x + 0.5 - sp.m_20185_(), dz = s.z + 0.5 - sp.m_20189_();
            double d2 = dx * dx + dz * dz;
            // Shrines farther than BUILD_RANGE from the player's column are skipped; height is
            // ignored.
            if (d2 > BUILD_RANGE * BUILD_RANGE) continue;
            // Build the room when a player comes near, and rebuild it once it
            // has emptied after a claim.
            ensureBuilt(level, s);
            resetIfEmpty(level, s);
            // Building and the pending reset run even for a player without soul data; only the
            // particles and guardian checks need it.
            if (data == null) continue;

            if (has(data, s)) {
                if (s.inRoom(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) {
                    ShardGuardians.onPlayerInRoom(sp, s);
                }
                continue;
            }
            // A column of particles over unclaimed shrines, seen from above ground.
            if (d2 <= BEACON_RANGE * BEACON_RANGE && sp.m_20186_() > s.ground - 2) {
                level.m_8624_(sp, net.minecraft.core.particles.ParticleTypes.f_123810_,
                        true, s.x + 0.5, s.ground + 3, s.z + 0.5, 4, 0.05, 1.5, 0.05, 0.005);
            }
            if (s.inRoom(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) {
                ShardGuardians.onPlayerInRoom(sp, s);
            }
        }
    }

    /** Builds the room once the tiles around it exist. */
    static void ensureBuilt(net.minecraft.server.level.ServerLevel level, Shrine s) {
        // A room counts as built only when both the shard block and the ladder under the hatch are
        // present; if either is missing it is built again in full.
        boolean shrine = level.m_8055_(s.pos()).m_60734_() instanceof ShardShrineBlock;
        boolean shaft = level.m_8055_(new BlockPos(s.x, s.ground - 1, s.z))
                .m_60713_(net.minecraft.world.level.block.Blocks.f_50155_);
        if (shrine && shaft) return;

        // Wait until the tiles under the room's corners are built.
        RegionWorld world = RegionWorld.get(level, Regions.SHORE);
        int m = ROOM_HALF + 1;
        // The four room corners at ±7 are mapped to 32-block tiles with floorDiv, so negative
        // coordinates fall in the right tile; all four must be built first.
        for (int ox : new int[] { -m, m }) for (int oz : new int[] { -m, m }) {
            int tx = Math.floorDiv(s.x + ox, 32);
            int tz = Math.floorDiv(s.z + oz, 32);
            if (!world.isBuilt(tx, tz)) return;
        }
        build(level, s);
    }

    /** Carves and furnishes the shrine room, its shaft and its hatch. */
    static void build(net.minecraft.server.level.ServerLevel level, Shrine s) {
        // A shrine left standing on the surface is cleared first, so the hatch can then be placed
        // on restored ground.
        removeSurfaceShrine(level, s);
        Theme t = Theme.of(s.index());
        int f = s.floor();          // room floor
        int top = f + 7;            // ceiling
        // h is one past ROOM_HALF, so the ring at ±7 becomes the walls and the open interior spans
        // ±6, thirteen blocks on a side; the pillars stand at ±5, one block inside the walls.
        int h = ROOM_HALF + 1;      // 7 -> 13x13 interior at ±6
        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                boolean wall = Math.abs(dx) == h || Math.abs(dz) == h;
                boolean pillar = Math.abs(dx) == 5 && Math.abs(dz) == 5;
                set(level, s.x + dx, f, s.z + dz, ((dx + dz) % 4 == 0) ? t.accentFloor : t.floor);
                set(level, s.x + dx, top, s.z + dz, t.wall);
                for (int y = f + 1; y < top; y++) {
                    BlockState state = wall ? t.wall : (pillar ? t.pillar : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
                    set(level, s.x + dx, y, s.z + dz, state);
                }
                if (pillar) set(level, s.x + dx, top - 1, s.z + dz, t.light); // pillar caps
            }
        }
        // Wall lights, two on each wall.
        for (int k : new int[] { -3, 3 }) {
            set(level, s.x + k, f + 3, s.z - h, t.light);
            set(level, s.x + k, f + 3, s.z + h, t.light);
            set(level, s.x - h, f + 3, s.z + k, t.light);
            set(level, s.x + h, f + 3, s.z + k, t.light);
        }
        // The shaft casing from the ceiling up to the ground.
        net.minecraft.world.level.block.state.BlockState casing =
                net.minecraft.world.level.block.Blocks.f_50222_.m_49966_();
        // The casing rings the shaft from the ceiling up to just below the hatch and skips the
        // centre column, which stays free for the ladder.
        for (int y = top; y < s.ground; y++) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue; // the shaft itself
                set(level, s.x + dx, y, s.z + dz, casing);
            }
        }
        // The pillar the ladder hangs on inside the room.
        for (int y = f + 1; y < top; y++) {
            set(level, s.x, y, s.z + 1, t.pillar);
        }
        // The ladder runs from the room floor up to the ground.
        net.minecraft.world.level.block.state.BlockState ladder =
                net.minecraft.world.level.block.Blocks.f_50155_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, net.minecraft.core.Direction.NORTH);
        // The ladder faces north and rests on the pillar at z + 1, which is why that pillar is
        // placed before the ladder.
        for (int y = f + 1; y < s.ground; y++) {
            set(level, s.x, y, s.z, ladder);
        }
        // The hatch sits at ground level over the shaft.
        boolean city = ShoreLayout.zoneAt(s.x, s.z) == ShoreLayout.Zone.CITY;
        set(level, s.x, s.ground, s.z,
                city ? net.minecraft.world.level.block.Blocks.f_276445_.m_49966_()
                     : net.minecraft.world.level.block.Blocks.f_271439_.m_49966_());
        // The shard's dais, four blocks north of the shaft.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            set(level, s.x + dx, f, s.z - 4 + dz, t.accentFloor);
        }
        set(level, s.x, f, s.z - 4, net.minecraft.world.level.block.Blocks.f_50723_.m_49966_());
        set(level, s.x, f + 1, s.z - 4, com.talnolix.dream.DreamRegistry.SHARD_SHRINE.get().m_49966_()
                .m_61124_(com.talnolix.dream.block.ShardShrineBlock.SHARD, s.index));
        // Decorations on either side, one block behind the shard.
        for (int dx : new int[] { -2, 2 }) {
            set(level, s.x + dx, f + 1, s.z - 5, net.minecraft.world.level.block.Blocks.f_50711_.m_49966_());
            set(level, s.x + dx, f + 2, s.z - 5, net.minecraft.world.level.block.Blocks.f_50682_.m_49966_());
        }
    }

    /**
     * A shrine left standing on the surface: restore the 5x5 ground under it
     * and clear the two layers above.
     */
    private static void removeSurfaceShrine(
            net.minecraft.server.level.ServerLevel level, Shrine s) {
        // The surface shrine is found only by the block at ground + 1 over the shaft column; if it
        // is absent nothing is changed.
        BlockPos old = new BlockPos(s.x, s.ground + 1, s.z);
        if (!(level.m_8055_(old).m_60734_() instanceof ShardShrineBlock)) return;
        boolean city = ShoreLayout.zoneAt(s.x, s.z) == ShoreLayout.Zone.CITY;
        BlockState ground = city
                ? net.minecraft.world.level.block.Blocks.f_50730_.m_49966_()
                : net.minecraft.world.level.block.Blocks.f_49992_.m_49966_();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            set(level, s.x + dx, s.ground, s.z + dz, ground);
            for (int y = s.ground + 1; y <= s.ground + 2; y++) {
                set(level, s.x + dx, y, s.z + dz,
                        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
            }
        }
    }

    /** The block palette of each shrine's room. */
    private record Theme(BlockState floor, BlockState accentFloor, BlockState wall,
                         BlockState pillar, BlockState light) {

        /**
         * Indexes 0 to 5 each have their own palette; any other index, including 6, gets the crown
         * palette.
         */
        static Theme of(int index) {
            return switch (index) {
                case 0 -> new Theme(b(net.minecraft.world.level.block.Blocks.f_50471_), b(net.minecraft.world.level.block.Blocks.f_50063_),          // dawn
                        b(net.minecraft.world.level.block.Blocks.f_50064_), b(net.minecraft.world.level.block.Blocks.f_50613_), b(net.minecraft.world.level.block.Blocks.f_50701_));
                case 1 -> new Theme(b(net.minecraft.world.level.block.Blocks.f_50378_), b(net.minecraft.world.level.block.Blocks.f_50379_),          // tides
                        b(net.minecraft.world.level.block.Blocks.f_50379_), b(net.minecraft.world.level.block.Blocks.f_50605_), b(net.minecraft.world.level.block.Blocks.f_50386_));
                case 2 -> new Theme(b(net.minecraft.world.level.block.Blocks.f_50452_), b(net.minecraft.world.level.block.Blocks.f_50451_),          // coral
                        b(com.talnolix.dream.DreamRegistry.CRIMSON_CORAL.get()), b(net.minecraft.world.level.block.Blocks.f_50612_), b(net.minecraft.world.level.block.Blocks.f_50701_));
                case 3 -> new Theme(b(net.minecraft.world.level.block.Blocks.f_152497_), b(net.minecraft.world.level.block.Blocks.f_50453_),         // bone
                        b(net.minecraft.world.level.block.Blocks.f_50281_), b(net.minecraft.world.level.block.Blocks.f_50453_), b(net.minecraft.world.level.block.Blocks.f_220859_));
                case 4 -> new Theme(b(net.minecraft.world.level.block.Blocks.f_152559_), b(net.minecraft.world.level.block.Blocks.f_220855_),        // silence
                        b(net.minecraft.world.level.block.Blocks.f_152589_), b(net.minecraft.world.level.block.Blocks.f_152562_), b(net.minecraft.world.level.block.Blocks.f_220857_));
                case 5 -> new Theme(b(net.minecraft.world.level.block.Blocks.f_50730_), b(net.minecraft.world.level.block.Blocks.f_50450_),          // ash
                        b(net.minecraft.world.level.block.Blocks.f_50138_), b(net.minecraft.world.level.block.Blocks.f_50137_), b(net.minecraft.world.level.block.Blocks.f_50701_));
                default -> new Theme(b(net.minecraft.world.level.block.Blocks.f_50735_), b(net.minecraft.world.level.block.Blocks.f_50706_),         // crown
                        b(net.minecraft.world.level.block.Blocks.f_50735_), b(net.minecraft.world.level.block.Blocks.f_50283_), b(net.minecraft.world.level.block.Blocks.f_220861_));
            };
        }

        private static net.minecraft.world.level.block.state.BlockState b(
                net.minecraft.world.level.block.Block block) {
            return block.m_49966_();
        }
    }

    private static void set(net.minecraft.server.level.ServerLevel level,
                            int x, int y, int z, net.minecraft.world.level.block.state.BlockState state) {
        // Flag 3 sends block updates to neighbours and to clients, so the changes show at once.
        level.m_7731_(new BlockPos(x, y, z), state, 3);
    }
}
