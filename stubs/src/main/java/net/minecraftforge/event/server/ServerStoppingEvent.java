// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(net.minecraft.server.MinecraftServer server) { super(server); }
}
