// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty extends net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> {
}
