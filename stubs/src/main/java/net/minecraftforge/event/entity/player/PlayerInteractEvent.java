// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent extends net.minecraftforge.event.entity.player.PlayerEvent {

    public static class EntityInteract extends net.minecraftforge.event.entity.player.PlayerInteractEvent {
    }

    public static class EntityInteractSpecific extends net.minecraftforge.event.entity.player.PlayerInteractEvent {
    }

    public static class LeftClickBlock extends net.minecraftforge.event.entity.player.PlayerInteractEvent {

        public enum Action {
            START;
        }
    }

    public static class RightClickBlock extends net.minecraftforge.event.entity.player.PlayerInteractEvent {
    }

    public static class RightClickItem extends net.minecraftforge.event.entity.player.PlayerInteractEvent {
    }
}
