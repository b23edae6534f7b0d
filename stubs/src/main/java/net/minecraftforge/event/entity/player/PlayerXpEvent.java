// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerXpEvent extends net.minecraftforge.event.entity.player.PlayerEvent {

    public static class XpChange extends net.minecraftforge.event.entity.player.PlayerXpEvent {
    }
}
