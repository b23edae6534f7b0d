// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public class QuartPos {
}
