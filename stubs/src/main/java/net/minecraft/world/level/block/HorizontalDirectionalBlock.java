// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

public abstract class HorizontalDirectionalBlock extends net.minecraft.world.level.block.Block {
}
