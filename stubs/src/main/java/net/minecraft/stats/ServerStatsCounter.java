// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.stats;

/**
 * Tied to no stats file, unlike the game's.
 */
public class ServerStatsCounter extends StatsCounter {
}
