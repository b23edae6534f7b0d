// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_(); // getSerializedName
}
