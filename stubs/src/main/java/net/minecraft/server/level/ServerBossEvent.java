// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

public class ServerBossEvent extends net.minecraft.world.BossEvent {
}
