// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace implements net.minecraft.util.StringRepresentable {
    FLOOR, WALL, CEILING;
    public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
