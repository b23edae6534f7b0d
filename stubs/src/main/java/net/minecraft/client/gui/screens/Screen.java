// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class Screen extends net.minecraft.client.gui.components.events.AbstractContainerEventHandler {
}
