// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Key extends net.minecraftforge.client.event.InputEvent {
    }
}
