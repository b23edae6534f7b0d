/*
 * Converts surface columns to and from a blighted state by scanning each one down from its top.
 * infect walks at most 60 blocks down and changes blocks in the two tags, bushes and one further
 * block as it passes them. It stops after converting the first ground block it meets through
 * groundTo. cleanse walks the same range, mapping blocks back through revert until it restores a
 * ground block or meets one revert does not know. isBlighted reads only the top block and tests it
 * against the four ground blocks groundTo produces.
 */
package com.talnolix.rift.dream.blight;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Turns surface columns blighted with {@link #infect} and back with {@link #cleanse}.
 */
public final class BlightSpread {
    private BlightSpread() {}

    /** The blighted replacement for a ground block, or null when it is left alone. */
    private static Block groundTo(BlockState state) {
        Block block = state.m_60734_();
        if (block == Blocks.f_50440_) return Blocks.f_50699_;
        if (block == Blocks.f_50493_ || block == Blocks.f_50546_ || block == Blocks.f_152549_
                || block == Blocks.f_50599_ || block == Blocks.f_50195_
                || block == Blocks.f_152481_ || block == Blocks.f_50093_
                || block == Blocks.f_220864_) return Blocks.f_50134_;
        if (block == Blocks.f_49992_ || block == Blocks.f_49993_) return Blocks.f_50135_;
        if (state.m_204336_(BlockTags.f_13061_)
                || block == Blocks.f_49994_ || block == Blocks.f_50129_) return Blocks.f_50730_;
        return null;
    }

    /** Infect one column; returns true when any block in it was changed. */
    public static boolean infect(ServerLevel level, int x, int z) {
        // Columns whose chunk fails the m_7232_ check are left alone and report false.
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        // The scan ends 60 below the top or at the m_141937_ bound, whichever is higher: a top of
        // 80 scans down to 20.
        int lowest = Math.max(level.m_141937_(), top - 60);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int y = top; y >= lowest; y--) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            // The first state failing the m_60819_ check ends the scan, keeping whatever was
            // already changed.
            if (!state.m_60819_().m_76178_()) return any;
            if (state.m_204336_(BlockTags.f_13035_)) {
                // One time in 34 the first block is used, otherwise the second, drawn from the
                // level's own random source.
                level.m_7731_(pos, (level.f_46441_.m_188503_(34) == 0 ? Blocks.f_50701_
                        : Blocks.f_50451_).m_49966_(), 2);
                any = true;
                continue;
            }
            if (state.m_204336_(BlockTags.f_13106_)) {
                // The trunk copies the RotatedPillarBlock property value when the original state
                // has one, so orientation carries over.
                BlockState trunk = Blocks.f_50695_.m_49966_();
                if (state.m_61138_(RotatedPillarBlock.f_55923_))
                    trunk = trunk.m_61124_(RotatedPillarBlock.f_55923_,
                            state.m_61143_(RotatedPillarBlock.f_55923_));
                level.m_7731_(pos, trunk, 2);
                any = true;
                continue;
            }
            // Bushes become the first block one time in seven and the second otherwise, and the
            // scan goes on to the ground beneath.
            if (state.m_60734_() instanceof BushBlock) {
                level.m_7731_(pos, level.f_46441_.m_188503_(7) == 0
                        ? Blocks.f_50654_.m_49966_()
                        : Blocks.f_50016_.m_49966_(), 2);
                any = true;
                continue;
            }
            if (state.m_60734_() == Blocks.f_50125_) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                any = true;
                continue;
            }
            // The first block that matches none of the cases above ends the scan: an unmapped
            // block or one holding a block entity stops it unchanged, otherwise it is converted
            // and true is returned.
            Block target = groundTo(state);
            if (target == null) return any;
            if (level.m_7702_(pos) != null) return any;
            level.m_7731_(pos, target.m_49966_(), 2);
            return true;
        }
        return any;
    }

    /**
     * Maps a blighted block back to a single clean state, or null. The mapping is many to one:
     * groundTo sends eight source blocks to the same result and this returns only the first of
     * them. The two replacements infect uses for the first tag both come back as one state with
     * LeavesBlock's f_54419_ set true.
     */
    private static BlockState revert(BlockState state) {
        Block block = state.m_60734_();
        if (block == Blocks.f_50699_) return Blocks.f_50440_.m_49966_();
        if (block == Blocks.f_50134_) return Blocks.f_50493_.m_49966_();
        if (block == Blocks.f_50135_) return Blocks.f_49992_.m_49966_();
        if (block == Blocks.f_50730_) return Blocks.f_50069_.m_49966_();
        if (block == Blocks.f_50451_ || block == Blocks.f_50701_)
            return Blocks.f_50050_.m_49966_()
                    .m_61124_(LeavesBlock.f_54419_, true);
        if (block == Blocks.f_50654_) return Blocks.f_50016_.m_49966_();
        if (block == Blocks.f_50695_) {
            BlockState log = Blocks.f_49999_.m_49966_();
            if (state.m_61138_(RotatedPillarBlock.f_55923_))
                log = log.m_61124_(RotatedPillarBlock.f_55923_,
                        state.m_61143_(RotatedPillarBlock.f_55923_));
            return log;
        }
        return null;
    }

    /**
     * Invert one column back to its clean blocks. Returns true only when a block was changed.
     */
    public static boolean cleanse(ServerLevel level, int x, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        int lowest = Math.max(level.m_141937_(), top - 60);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int y = top; y >= lowest; y--) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            // Every state revert knows is replaced; the first one it cannot map ends the scan.
            BlockState clean = revert(state);
            if (clean == null) return any;
            level.m_7731_(pos, clean, 2);
            any = true;
            Block was = state.m_60734_();
            // Restoring one of the four ground results matches the block where infect stops, so
            // the scan ends there.
            if (was == Blocks.f_50699_ || was == Blocks.f_50134_
                    || was == Blocks.f_50135_ || was == Blocks.f_50730_) return true;
        }
        return any;
    }

    /** True when the top solid block of the column is a blighted ground block. */
    public static boolean isBlighted(ServerLevel level, int x, int z) {
        // Unlike the WORLD_SURFACE top that infect and cleanse start from, this heightmap passes
        // over leaves, so only the block beneath a canopy is tested.
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        Block block = level.m_8055_(new BlockPos(x, y, z)).m_60734_();
        return block == Blocks.f_50699_ || block == Blocks.f_50134_
                || block == Blocks.f_50135_ || block == Blocks.f_50730_;
    }
}
