// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerLifecycleEvent extends net.minecraftforge.eventbus.api.Event {
}
