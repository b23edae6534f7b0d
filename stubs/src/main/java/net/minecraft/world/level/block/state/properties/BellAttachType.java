// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BellAttachType implements net.minecraft.util.StringRepresentable {
    FLOOR, CEILING, SINGLE_WALL, DOUBLE_WALL;
    public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
