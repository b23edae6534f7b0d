// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleEvent extends net.minecraftforge.eventbus.api.Event {
    protected final MinecraftServer server;
    public ServerLifecycleEvent(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
}
