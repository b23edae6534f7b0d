// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty f_51478_ = HorizontalDirectionalBlock.f_54117_; // FACING
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.f_61392_; // TYPE

    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Vanilla Minecraft's chest also registers a WATERLOGGED property, which this stub leaves out.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_51478_, f_51479_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    // use: a right click opens its container
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.f_46443_) return net.minecraft.world.InteractionResult.SUCCESS;
        // Unlike vanilla Minecraft, which asks the block for a menu covering both halves of a
        // double chest, this stub opens only the clicked half's own block entity menu.
        if (level.m_7702_(pos) instanceof net.minecraft.world.MenuProvider menu) player.m_5893_(menu);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    // The side the other half of a double chest lies on.
    public static Direction m_51584_(BlockState state) { // getConnectedDirection
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    // The chest's inventory: its own 27 slots, or both halves (left half first) for a double chest.
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) { // getContainer
        // The ignoreBlocked argument is unused here, so a chest with something sitting on or above
        // its lid still gives a container, unlike vanilla Minecraft, which gives null.
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity own)) return null;
        if (state.m_61143_(f_51479_) == ChestType.SINGLE) return own;
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState other = level.m_8055_(otherPos);
        if (!other.m_60713_(block) || other.m_61143_(f_51479_) == ChestType.SINGLE || m_51584_(other) != m_51584_(state).m_122424_()
                || !(level.m_7702_(otherPos) instanceof ChestBlockEntity second)) return own;
        return state.m_61143_(f_51479_) == ChestType.RIGHT ? new Double(own, second) : new Double(second, own);
    }

    // Two containers seen as one, first then second.
    private record Double(Container first, Container second) implements Container {
        private Container at(int slot) { return slot < first.m_6643_() ? first : second; }
        private int local(int slot) { return slot < first.m_6643_() ? slot : slot - first.m_6643_(); }
        @Override public int m_6643_() { return first.m_6643_() + second.m_6643_(); }
        @Override public boolean m_7983_() { return first.m_7983_() && second.m_7983_(); }
        @Override public ItemStack m_8020_(int slot) { return at(slot).m_8020_(local(slot)); }
        @Override public ItemStack m_7407_(int slot, int count) { return at(slot).m_7407_(local(slot), count); }
        @Override public ItemStack m_8016_(int slot) { return at(slot).m_8016_(local(slot)); }
        @Override public void m_6836_(int slot, ItemStack stack) { at(slot).m_6836_(local(slot), stack); }
        @Override public void m_6596_() { first.m_6596_(); second.m_6596_(); }
        @Override public boolean m_6542_(Player player) { return first.m_6542_(player) && second.m_6542_(player); }
        @Override public void m_6211_() { first.m_6211_(); second.m_6211_(); }
    }
}
