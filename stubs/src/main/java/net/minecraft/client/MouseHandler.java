// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

/** The mouse position in window pixels; the stand-in host may move it. */
public class MouseHandler {
    private double x, y;
    public double m_91589_() { return x; } // xpos
    public double m_91594_() { return y; } // ypos
    public void setPos(double x, double y) { this.x = x; this.y = y; }
}
