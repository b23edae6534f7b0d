// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

/** A screen showing a menu. */
public interface MenuAccess<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    T m_6262_(); // getMenu
}
