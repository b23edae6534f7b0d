// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
