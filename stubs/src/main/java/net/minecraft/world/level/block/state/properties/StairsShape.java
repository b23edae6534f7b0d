// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape implements net.minecraft.util.StringRepresentable {
    STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT;
    public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
