// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
