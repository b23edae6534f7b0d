// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Properties p) { super(p); this.block = block; }
    public Block m_40614_() { return block; }
    public Block getBlock() { return m_40614_(); }
    @Override public String m_5524_() { // the block's description id
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(block);
        return id == null ? "block.unregistered_sadface" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** Places the block beside the clicked face, as Forge: a player's placement posts EntityPlaceEvent (cancelled: put back). */
    @Override public InteractionResult m_6225_(UseOnContext ctx) { // useOn
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        Level level = place.m_43725_();
        BlockPos pos = place.m_8083_();
        BlockState old = level.m_8055_(pos), state = getPlacementState(place);
        // Only replaceability and survival are checked; Minecraft also rejects a state whose shape
        // would collide with an entity.
        if (!old.m_247087_() || state == null || !state.m_60710_(level, pos)) return InteractionResult.FAIL;
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = place.m_43723_();
        if (player != null && !level.f_46443_
                && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, level.m_8055_(ctx.m_8083_()), player))) {
            level.m_7731_(pos, old, 11);
            return InteractionResult.FAIL;
        }
        // Minecraft also runs the block's placed-by hook and plays the place sound here; this stub
        // does neither.
        if (player == null || !player.m_150110_().f_35937_) place.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
    /** The block's own state for this placement (null: it cannot go there). */
    protected BlockState getPlacementState(BlockPlaceContext ctx) { return block.m_5573_(ctx); }
}
