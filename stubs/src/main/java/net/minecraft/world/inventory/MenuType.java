// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = reg("generic_9x1", ChestMenu::m_39234_); // GENERIC_9x1
    public static final MenuType<ChestMenu> f_39959_ = reg("generic_9x3", ChestMenu::m_39236_); // GENERIC_9x3

    private final MenuSupplier<T> constructor;
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }
    public T m_39985_(int id, Inventory inventory) { return constructor.m_39994_(id, inventory); } // create

    private static <T extends AbstractContainerMenu> MenuType<T> reg(String id, MenuSupplier<T> s) {
        return Registry.m_122965_(BuiltInRegistries.f_256818_, new ResourceLocation("minecraft", id), new MenuType<>(s));
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }
}
