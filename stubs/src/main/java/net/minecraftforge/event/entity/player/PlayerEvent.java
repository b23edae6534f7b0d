// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerEvent extends net.minecraftforge.event.entity.living.LivingEvent {

    public static class Clone extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class HarvestCheck extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class ItemCraftedEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class ItemSmeltedEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class NameFormat extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class PlayerChangedDimensionEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class PlayerLoggedInEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class PlayerLoggedOutEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class PlayerRespawnEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class StartTracking extends net.minecraftforge.event.entity.player.PlayerEvent {
    }

    public static class TabListNameFormat extends net.minecraftforge.event.entity.player.PlayerEvent {
    }
}
