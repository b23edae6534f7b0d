// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
