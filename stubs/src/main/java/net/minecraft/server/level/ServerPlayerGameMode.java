// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** The game mode a player is in. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;                                        // player
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return gameModeForPlayer; }                      // getGameModeForPlayer

    public boolean m_143473_(GameType mode) {                                    // changeGameModeForPlayer
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        f_9245_.m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        f_9245_.m_150110_().f_35937_ = mode == GameType.CREATIVE;
        f_9245_.m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!f_9245_.m_150110_().f_35936_) f_9245_.m_150110_().f_35935_ = false;
        return true;
    }
}
