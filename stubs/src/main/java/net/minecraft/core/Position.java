// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public interface Position {
    double m_7096_(); // x
    double m_7098_(); // y
    double m_7094_(); // z
}
