// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

public interface IGuiOverlay {
}
