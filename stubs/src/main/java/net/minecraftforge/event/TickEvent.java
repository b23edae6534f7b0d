// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {

    public static class ClientTickEvent extends net.minecraftforge.event.TickEvent {
    }

    public static class LevelTickEvent extends net.minecraftforge.event.TickEvent {
    }

    public enum Phase {
        END, START;
    }

    public static class PlayerTickEvent extends net.minecraftforge.event.TickEvent {
    }

    public static class ServerTickEvent extends net.minecraftforge.event.TickEvent {
    }

    public enum Type {
        ;
    }
}
