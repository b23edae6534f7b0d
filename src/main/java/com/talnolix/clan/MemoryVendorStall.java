package com.talnolix.clan;

import com.talnolix.entity.MemoryVendor;
import com.talnolix.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * An open stall for the Memory Vendor near world spawn: a stone floor, four
 * log posts under a striped wool canopy, a counter on the west side, shelves
 * on the east side and two hanging lanterns. The stall is built once a player
 * comes near, and a vendor is kept at it: if none is found there for a few
 * checks in a row, a new one is spawned.
 */
public final class MemoryVendorStall {

    /** Stall x offset from world spawn. */
    private static final int OFFSET_X = 9;
    /** Stall z offset from world spawn. */
    private static final int OFFSET_Z = 0;
    /** Blocks - how close a player must be before the stall is built or checked. */
    private static final int BUILD_RANGE = 64;

    private MemoryVendorStall() {}

    // ---- persistent state: where the stall stands (if anywhere) ----

    private static class Data extends SavedData {
        @Nullable BlockPos built = null;
        int misses = 0;

        /**
         * Only the stall position is read back; the miss counter is not stored and starts again
         * from 0 after a restart.
         */
        static Data load(CompoundTag tag) {
            Data d = new Data();
            if (tag.m_128441_("built")) d.built = NbtUtils.m_129239_(tag.m_128469_("built"));
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            if (built != null) tag.m_128365_("built", NbtUtils.m_129224_(built));
            return tag;
        }
    }

    /**
     * One record for the whole server, kept with the overworld's saved data under this name,
     * whatever dimension the players are in.
     */
    private static Data data(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(Data::load, Data::new, "shadowslave_vendor_stall");
    }

    /** Where the stall stands, or null if it has not been built yet. */
    @Nullable
    static BlockPos site(MinecraftServer server) {
        return data(server).built;
    }

    // ---- moving the stall ----

    /**
     * Records {@code spot} as the stall's position and spawns a vendor there;
     * null clears the record. Nothing is built or torn down here.
     */
    static void move(MinecraftServer server, @Nullable BlockPos spot) {
        // Resetting the miss count stops a vendor from being spawned again right away by a count
        // left over from the old site.
        Data data = data(server);
        data.built = spot;
        data.misses = 0;
        data.m_77762_();
        if (spot != null) spawnVendor(server.m_129783_(), spot);
    }

    // ---- the stall ----

    static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        Data data = data(server);
        BlockPos spawn = level.m_220360_();
        // Before the first build, y is a placeholder 0. Only x and z are used until build() finds
        // the ground height.
        BlockPos site = data.built != null ? data.built
                : new BlockPos(spawn.m_123341_() + OFFSET_X, 0, spawn.m_123343_() + OFFSET_Z);

        boolean near = false;
        for (ServerPlayer p : level.m_6907_()) {
            // Distance is measured on the horizontal plane only, so a player far above or below
            // the site still counts as near.
            double dx = p.m_20185_() - site.m_123341_(), dz = p.m_20189_() - site.m_123343_();
            if (dx * dx + dz * dz <= (double) BUILD_RANGE * BUILD_RANGE) near = true;
        }
        // Skipping unloaded chunks keeps the build and the entity check from forcing the chunk to
        // load.
        if (!near || !level.m_46805_(site)) return;

        if (data.built == null) {
            // Built the first time a player is near and the chunk is loaded.
            data.built = build(level, site.m_123341_(), site.m_123343_());
            data.m_77762_();
            spawnVendor(level, data.built);
            return;
        }

        // Respawn the vendor after three checks in a row without one nearby.
        boolean present = !level.m_45976_(MemoryVendor.class,
                new AABB(data.built).m_82400_(12)).isEmpty();
        // Three missed checks in a row are needed before a respawn, so a vendor that has wandered
        // off briefly is not duplicated.
        if (present) {
            data.misses = 0;
        } else if (++data.misses >= 3) {
            data.misses = 0;
            spawnVendor(level, data.built);
        }
    }

    /** Builds the stall on the ground at {@code (x, z)}; returns its base position. */
    static BlockPos build(ServerLevel level, int x, int z) {
        // The height is taken before any block is placed. Once built, the floor sits at y - 1 and
        // the stall interior starts at y.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Clear the space, lay the floor and fill the ground below it.
        for (int dx = -3; dx <= 3; dx++) {
            // The footprint is 7 by 9 (dx -3..3, dz -4..4). Posts, canopy and counters all stay
            // inside it.
            for (int dz = -4; dz <= 4; dz++) {
                // Clearing comes first so that the posts, canopy and counters placed later are not
                // wiped out.
                for (int dy = 0; dy <= 5; dy++) {
                    set(level, x + dx, y + dy, z + dz, Blocks.f_50016_.m_49966_());
                }
                set(level, x + dx, y - 1, z + dz,
                        (dx + dz) % 3 == 0 ? Blocks.f_50079_.m_49966_() : Blocks.f_50652_.m_49966_());
                // Filling y-2..y-4 gives the floor solid ground on slopes or over caves.
                for (int dy = 2; dy <= 4; dy++) {
                    set(level, x + dx, y - dy, z + dz, Blocks.f_50493_.m_49966_());
                }
            }
        }
        // Corner posts.
        for (int dx : new int[]{-2, 2}) {
            // Posts run from y to y+3, so the canopy at y+4 sits on top of them rather than
            // replacing them.
            for (int dz : new int[]{-3, 3}) {
                for (int dy = 0; dy <= 3; dy++) {
                    set(level, x + dx, y + dy, z + dz, Blocks.f_50483_.m_49966_());
                }
            }
        }
        // Striped canopy.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // floorMod keeps the stripes regular across negative dz. With %, dz = -1 would
                // give -1, not 1.
                BlockState wool = Math.floorMod(dz, 2) == 0 ? Blocks.f_50104_.m_49966_() : Blocks.f_50041_.m_49966_();
                set(level, x + dx, y + 4, z + dz, wool);
            }
        }
        // Counter on the west side.
        for (int dz = -2; dz <= 2; dz++) {
            set(level, x - 2, y, z + dz, Blocks.f_50618_.m_49966_());
            set(level, x - 2, y + 1, z + dz,
                    Blocks.f_50403_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        }
        set(level, x - 2, y + 1, z - 1, Blocks.f_152492_.m_49966_());
        set(level, x - 2, y + 1, z + 1, Blocks.f_152495_.m_49966_());
        // Shelves on the east side.
        for (int dz = -2; dz <= 2; dz++) {
            set(level, x + 2, y, z + dz, Blocks.f_244299_.m_49966_());
            set(level, x + 2, y + 1, z + dz, dz % 2 == 0 ? Blocks.f_152490_.m_49966_() : Blocks.f_50078_.m_49966_());
        }
        set(level, x, y + 3, z - 2, Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        set(level, x, y + 3, z + 2, Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        // The returned base is the spot where the vendor is spawned and later checked for.
        return new BlockPos(x, y, z);
    }

    @Nullable
    private static MemoryVendor spawnVendor(ServerLevel level, BlockPos spot) {
        MemoryVendor v = ModEntities.MEMORY_VENDOR.get().m_20615_(level);
        if (v == null) return null;
        // Face west, toward the counter.
        float yaw = Direction.WEST.m_122435_();
        // Adding 0.5 puts the vendor in the middle of the block.
        v.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, yaw, 0f);
        // The head yaw is set as well as the body yaw, so the vendor looks toward the counter as
        // soon as it spawns.
        v.m_5616_(yaw);
        level.m_7967_(v);
        return v;
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 3);
    }

}
