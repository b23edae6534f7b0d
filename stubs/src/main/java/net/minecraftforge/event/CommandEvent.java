// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

public class CommandEvent extends net.minecraftforge.eventbus.api.Event {
}
