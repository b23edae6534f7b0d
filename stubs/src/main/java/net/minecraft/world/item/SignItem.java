// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A sign: hung on the side of the clicked block as its wall form, else stood on top. */
public class SignItem extends BlockItem {
    /**
     * Unlike the game, placing one opens no sign editor.
     */
    private final Block wall;
    public SignItem(Properties p, Block standing, Block wall) { super(standing, p); this.wall = wall; }
    @Override protected BlockState getPlacementState(BlockPlaceContext ctx) {
        BlockState hung = wall.m_5573_(ctx);
        return hung != null ? hung : super.getPlacementState(ctx);
    }
}
