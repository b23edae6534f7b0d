// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerSetSpawnEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
