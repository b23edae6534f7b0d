// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;

public class ClientboundInitializeBorderPacket implements net.minecraft.network.protocol.Packet<Object> {
    /**
     * Keeps the border object itself; Minecraft's packet copies the border's values when built.
     */
    private final WorldBorder border;
    public ClientboundInitializeBorderPacket(WorldBorder border) { this.border = border; }
    public WorldBorder getBorder() { return border; }
}
