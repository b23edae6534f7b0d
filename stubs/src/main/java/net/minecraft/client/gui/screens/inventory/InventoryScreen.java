// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

public class InventoryScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.minecraft.world.inventory.InventoryMenu> {
    public InventoryScreen(InventoryMenu menu, Inventory inventory) { super(menu, inventory, Component.m_237115_("container.crafting")); }
    /**
     * renderBg draws nothing here. In Minecraft it draws the inventory texture and the player
     * figure.
     */
    @Override protected void m_7286_(GuiGraphics g, float partialTick, int mx, int my) {}

    /** renderEntityInInventoryFollowsMouse: nothing is drawn. */
    public static void m_274545_(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {}
    /** renderEntityInInventory: nothing is drawn. */
    public static void m_280432_(GuiGraphics g, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {}
}
