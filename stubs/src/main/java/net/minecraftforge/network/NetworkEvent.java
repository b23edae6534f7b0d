// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Context {
    }
}
