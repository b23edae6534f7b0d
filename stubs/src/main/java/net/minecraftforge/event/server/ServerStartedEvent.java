// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
