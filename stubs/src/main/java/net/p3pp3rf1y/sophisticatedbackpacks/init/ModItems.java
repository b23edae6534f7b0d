// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Sophisticated Backpacks' creative tab and the items this mod names by id (the backpack, its upgrades), and the backpack's menu; registered with registerHandlers. */
public class ModItems {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.f_279569_, "sophisticatedbackpacks");
    public static final RegistryObject<CreativeModeTab> CREATIVE_TAB = CREATIVE_MODE_TABS.register("main",
            () -> CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.sophisticatedbackpacks")).m_257737_(() -> ItemStack.f_41583_).m_257652_());

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "sophisticatedbackpacks");

    static {
        ITEMS.register("backpack", () -> new net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem(() -> 27, () -> 1, ModBlocks.BACKPACK, p -> p));
        // These upgrades are plain items that do not implement IUpgradeItem, so
        // BackpackWrapper.tickUpgrades skips them. In the real mod each one is an upgrade item
        // with its own behavior.
        for (String upgrade : new String[] {"pickup", "magnet", "feeding", "compacting", "void", "restock", "deposit", "refill", "smelting",
                "crafting", "stonecutter", "tool_swapper", "jukebox"})
            ITEMS.register(upgrade + "_upgrade", () -> new Item(new Item.Properties().m_41487_(1)));
        ITEMS.register("stack_upgrade_tier_1", () -> new Item(new Item.Properties()));
    }

    public static void registerHandlers(IEventBus modBus) {
        CREATIVE_MODE_TABS.register(modBus); ITEMS.register(modBus);
        net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer.registerHandlers(modBus);
    }
}
