// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
