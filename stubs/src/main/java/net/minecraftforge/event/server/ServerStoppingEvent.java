// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
