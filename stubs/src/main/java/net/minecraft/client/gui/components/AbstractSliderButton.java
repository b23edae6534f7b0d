// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractSliderButton extends net.minecraft.client.gui.components.AbstractWidget {
}
