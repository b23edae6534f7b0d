// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Sophisticated Backpacks' creative tab (the one this mod names); registered with registerHandlers. */
public class ModItems {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.f_279569_, "sophisticatedbackpacks");
    public static final RegistryObject<CreativeModeTab> CREATIVE_TAB = CREATIVE_MODE_TABS.register("main",
            () -> CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.sophisticatedbackpacks")).m_257737_(() -> ItemStack.f_41583_).m_257652_());

    public static void registerHandlers(IEventBus modBus) { CREATIVE_MODE_TABS.register(modBus); }
}
