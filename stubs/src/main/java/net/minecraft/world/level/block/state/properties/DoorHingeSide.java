// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide implements net.minecraft.util.StringRepresentable {
    LEFT, RIGHT;
}
