// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The client's game mode; in the one-process stand-in its menu clicks reach the server player's menu directly. */
public class MultiPlayerGameMode {
    private final Player serverPlayer;
    public MultiPlayerGameMode(Player serverPlayer) { this.serverPlayer = serverPlayer; }

    /** handleInventoryButtonClick */
    public void m_105208_(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverPlayer.f_36096_;
        if (menu != null && menu.f_38840_ == containerId) menu.m_6366_(serverPlayer, buttonId);
    }

    /** Stand-in host: the container-close packet; the server player closes its menu on the server's next task run. */
    public void sendContainerClose() {
        net.minecraft.server.MinecraftServer server = serverPlayer.m_20194_();
        if (server != null && serverPlayer instanceof net.minecraft.server.level.ServerPlayer sp)
            server.m_6937_(new net.minecraft.server.TickTask(server.m_129921_(), sp::doCloseContainer));
    }
}
