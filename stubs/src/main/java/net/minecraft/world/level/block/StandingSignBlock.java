// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

public class StandingSignBlock extends SignBlock {
    /**
     * Minecraft defines ROTATION and WATERLOGGED; this stub defines none.
     */
    public StandingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
}
