// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int damage, float speed, Properties p) { super((float) damage, speed, tier, net.minecraft.tags.BlockTags.MINEABLE_WITH_HOE, p); }

    /** Tills grass, a dirt path or dirt with air above (a face other than the bottom) into farmland; wears by one. */
    @Override public InteractionResult m_6225_(UseOnContext ctx) { // useOn
        Level level = ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        BlockState state = level.m_8055_(pos);
        // Only these three blocks till here and no till sound plays; Minecraft's hoe also turns
        // coarse and rooted dirt into dirt and plays a sound.
        if (!(state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_152481_) || state.m_60713_(Blocks.f_50493_))
                || ctx.m_43719_() == Direction.DOWN || !level.m_8055_(pos.m_7494_()).m_60795_()) return InteractionResult.PASS;
        if (!level.f_46443_) {
            BlockState farmland = Blocks.f_50093_.m_49966_();
            Player player = ctx.m_43723_();
            level.m_7731_(pos, farmland, 11);
            level.m_214171_(GameEvent.f_157793_, Vec3.m_82512_(pos), new GameEvent.Context(player, farmland)); // block_change
            if (player != null) ctx.m_43722_().m_41622_(1, player, p -> p.m_21190_(ctx.m_43724_()));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
