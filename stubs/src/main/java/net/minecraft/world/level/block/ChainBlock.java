// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

public class ChainBlock extends RotatedPillarBlock {
    public ChainBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
    @Override protected boolean isFullCube(net.minecraft.world.level.block.state.BlockState state) { return false; }
}
