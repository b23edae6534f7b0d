// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
