// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
