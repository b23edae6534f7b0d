// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.f_61391_; // PART
    public BedBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_49440_, BedPart.FOOT)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_49440_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }

    /** Sleeping in the bed (its head half, where there is one), as the server player's startSleepInBed: Forge's PlayerSleepInBedEvent first. */
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { // use
        if (level.f_46443_) return InteractionResult.CONSUME;
        BlockPos head = pos.m_121945_(state.m_61143_(f_54117_));
        // Unlike the game's bed, a missing head half doesn't cancel sleeping here, and nothing
        // explodes where respawn can't be set or checks occupancy.
        if (state.m_61143_(f_49440_) == BedPart.FOOT && level.m_8055_(head).m_60713_(this)) pos = head;
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(player, Optional.of(pos));
        MinecraftForge.EVENT_BUS.post(event);
        Player.BedSleepingProblem problem = event.getResultStatus();
        // Distance, obstruction and monster checks come only from the event here; the game's
        // server player makes them itself.
        if (problem == null && (player.m_5803_() || !player.m_6084_())) problem = Player.BedSleepingProblem.OTHER_PROBLEM;
        if (problem == null) {
            if (player instanceof ServerPlayer sp) sp.m_9158_(level.m_46472_(), pos, sp.m_146908_(), false, true);
            if (level.m_46461_()) problem = Player.BedSleepingProblem.NOT_POSSIBLE_NOW;
        }
        if (problem == null) { player.m_5802_(pos); return InteractionResult.SUCCESS; }
        String why = switch (problem) { case NOT_POSSIBLE_NOW -> "no_sleep"; case TOO_FAR_AWAY -> "too_far_away"; case OBSTRUCTED -> "obstructed"; case NOT_SAFE -> "not_safe"; default -> null; };
        if (why != null) player.m_5661_(Component.m_237115_("block.minecraft.bed." + why), true);
        return InteractionResult.SUCCESS;
    }
}
