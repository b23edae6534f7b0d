// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
