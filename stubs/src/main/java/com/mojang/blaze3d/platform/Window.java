// Stand-in for Mojang's blaze3d: only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window: a size and a GUI scale, no real window. */
public class Window {
    private int width = 854, height = 480;
    private double guiScale = 2;

    public long m_85439_() { return 0L; }          // getWindow (native handle; none here)
    public int m_85443_() { return width; }        // getScreenWidth
    public int m_85444_() { return height; }       // getScreenHeight
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }  // getGuiScaledWidth
    public int m_85446_() { return (int) Math.ceil(height / guiScale); } // getGuiScaledHeight
    /** Stand-in host: resize the window. */
    public void setSize(int width, int height, double guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }
}
