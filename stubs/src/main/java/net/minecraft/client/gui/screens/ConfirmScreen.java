// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen extends net.minecraft.client.gui.screens.Screen {
}
