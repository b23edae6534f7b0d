// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Which screen shows which menu type. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** register */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
    }

    /**
     * Stand-in host: opens the registered screen on this (already open, server-side) menu; in the one-process
     * stand-in the client screen and the server share the menu object. False when no screen is registered.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean open(MenuType<T> type, T menu, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        Minecraft mc = Minecraft.m_91087_();
        if (factory == null || mc.f_91074_ == null) return false;
        mc.m_91152_(factory.m_96214_(menu, mc.f_91074_.m_150109_(), title));
        return true;
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U m_96214_(T menu, Inventory inventory, Component title); // create
    }
}
