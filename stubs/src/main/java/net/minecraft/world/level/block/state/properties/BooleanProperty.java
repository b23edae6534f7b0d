// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends net.minecraft.world.level.block.state.properties.Property<Boolean> {
}
