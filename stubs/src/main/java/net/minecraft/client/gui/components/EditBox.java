// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
}
