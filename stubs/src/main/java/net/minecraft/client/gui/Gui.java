// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The in-game HUD. */
public class Gui {
    protected final Minecraft f_92986_; // minecraft
    public Gui(Minecraft minecraft) { this.f_92986_ = minecraft; }
}
