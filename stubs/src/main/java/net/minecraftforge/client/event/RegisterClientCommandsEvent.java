// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent extends net.minecraftforge.eventbus.api.Event {
}
