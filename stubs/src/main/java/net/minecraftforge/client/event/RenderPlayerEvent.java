// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderPlayerEvent extends net.minecraftforge.event.entity.player.PlayerEvent {

    public static class Post extends net.minecraftforge.client.event.RenderPlayerEvent {
    }

    public static class Pre extends net.minecraftforge.client.event.RenderPlayerEvent {
    }
}
