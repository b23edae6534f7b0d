// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends java.lang.Enum<T> & net.minecraft.util.StringRepresentable> extends net.minecraft.world.level.block.state.properties.Property<T> {
}
