// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block position with the state it held when taken (the replaced block) and the level to read it now. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state) {
        this.dim = dim; this.level = level; this.pos = pos; this.replaced = state;
    }
    /**
     * This stub keeps only the block state, while Forge also saves the block entity's data and the
     * flags.
     */
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) { return new BlockSnapshot(dim, level, pos, level.m_8055_(pos)); }

    public ResourceKey<Level> getDimension() { return dim; }
    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getReplacedBlock() { return replaced; }
    public BlockState getCurrentBlock() { return level.m_8055_(pos); }
}
