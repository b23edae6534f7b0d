// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}
