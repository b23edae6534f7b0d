// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** The game mode a player is in. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;                                        // player
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return gameModeForPlayer; }                      // getGameModeForPlayer

    public boolean m_143473_(GameType mode) {                                    // changeGameModeForPlayer
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        // Only the abilities change here; the game also sends them and the new mode to clients,
        // which this stub never does.
        f_9245_.m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        f_9245_.m_150110_().f_35937_ = mode == GameType.CREATIVE;
        f_9245_.m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!f_9245_.m_150110_().f_35936_) f_9245_.m_150110_().f_35935_ = false;
        return true;
    }

    /**
     * The player breaks a block, as Forge: BreakEvent first (cancelled, or refused in adventure and spectator mode: the block
     * stays; else it carries the experience to drop), then the held item's mineBlock, the block removed (left to its fluid),
     * and for a harvest the exhaustion and the block's drops (playerDestroy); then the experience, which the stand-in, having
     * no orbs, gives straight to the player.
     */
    public boolean m_9280_(BlockPos pos) {                                      // destroyBlock
        ServerLevel level = f_9245_.m_284548_();
        BlockState state = level.m_8055_(pos);
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, f_9245_);
        event.setCanceled(gameModeForPlayer == GameType.ADVENTURE || gameModeForPlayer == GameType.SPECTATOR);
        if (MinecraftForge.EVENT_BUS.post(event) || event.isCanceled()) return false;
        level.m_214171_(net.minecraft.world.level.gameevent.GameEvent.f_157796_, net.minecraft.world.phys.Vec3.m_82512_(pos), new net.minecraft.world.level.gameevent.GameEvent.Context(f_9245_, state)); // the block's playerWillDestroy
        if (gameModeForPlayer == GameType.CREATIVE) return level.m_7471_(pos, false);
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(pos);
        ItemStack tool = f_9245_.m_21205_(), used = tool.m_41777_();
        boolean harvest = f_9245_.m_36298_(state);
        if (!tool.m_41619_()) tool.m_41720_().m_6813_(tool, level, state, pos, f_9245_);
        boolean removed = level.m_7471_(pos, false);
        if (removed && harvest) {
            // No mined statistic is awarded here, unlike the game.
            f_9245_.m_36399_(0.005F);
            net.minecraft.world.level.block.Block.dropResources(state, level, pos, blockEntity, f_9245_, used);
        }
        if (removed && event.getExpToDrop() > 0) f_9245_.m_6756_(event.getExpToDrop());
        return removed;
    }
}
