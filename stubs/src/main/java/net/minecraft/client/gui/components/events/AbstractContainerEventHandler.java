// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler {
}
