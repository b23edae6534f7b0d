// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

public interface Container extends net.minecraft.world.Clearable {
}
