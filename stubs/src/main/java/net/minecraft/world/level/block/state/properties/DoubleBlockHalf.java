// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf implements net.minecraft.util.StringRepresentable {
    LOWER, UPPER;
}
