// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
