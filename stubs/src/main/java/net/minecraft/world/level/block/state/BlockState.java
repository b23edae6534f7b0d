// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

public class BlockState extends net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase {
}
