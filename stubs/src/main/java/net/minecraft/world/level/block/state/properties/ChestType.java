// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType implements net.minecraft.util.StringRepresentable {
    SINGLE, LEFT, RIGHT;
    public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
