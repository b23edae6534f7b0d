/*
 * Registers two menu types through IForgeMenuType.create, whose factory receives a window id, the
 * player inventory and an extra-data buffer when the menu is opened on the client.
 */
package com.talnolix.registry;

import com.talnolix.economy.TradeMenu;
import com.talnolix.forge.SoulForgeMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Menu types. */
public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "shadowslave");

    /**
     * TradeMenu::client must accept all three factory arguments, including the data buffer.
     */
    public static final RegistryObject<MenuType<TradeMenu>> TRADE =
            MENUS.register("trade", () -> IForgeMenuType.create(TradeMenu::client));

    /**
     * The data buffer is ignored here, so SoulForgeMenu.client builds the client menu from only
     * the window id and the player inventory.
     */
    public static final RegistryObject<MenuType<SoulForgeMenu>> SOUL_FORGE =
            MENUS.register("soul_forge", () -> IForgeMenuType.create(
                    (windowId, playerInventory, data) -> SoulForgeMenu.client(windowId, playerInventory)));

    private ModMenus() {
    }
}
