// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource implements net.minecraft.util.RandomSource {
}
