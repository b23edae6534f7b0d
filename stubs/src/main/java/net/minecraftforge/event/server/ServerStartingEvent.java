// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
