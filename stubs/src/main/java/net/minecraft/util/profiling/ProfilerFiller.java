// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util.profiling;

/**
 * Empty here, unlike Minecraft's, which declares push, pop and the other profiling calls.
 */
public interface ProfilerFiller {
}
