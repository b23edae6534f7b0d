// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

public class AddReloadListenerEvent extends net.minecraftforge.eventbus.api.Event {
}
