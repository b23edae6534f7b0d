// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public abstract class RandomizableContainerBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
}
