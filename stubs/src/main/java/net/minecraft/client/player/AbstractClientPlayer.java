// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
}
