// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.api.IBackpackWrapper;

/** An open backpack: its inventory's slots (0 to size - 1), then its upgrade slots. */
public class BackpackContainer extends net.minecraft.world.inventory.AbstractContainerMenu {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "sophisticatedbackpacks");
    public static final RegistryObject<MenuType<BackpackContainer>> TYPE = MENU_TYPES.register("backpack", () -> new MenuType<>(BackpackContainer::new));

    /** The backpack in the player's main hand. */
    public BackpackContainer(int id, Inventory playerInventory) {
        super(TYPE.get(), id);
        IBackpackWrapper backpackWrapper = playerInventory.f_35978_.m_21205_().getCapability(CapabilityBackpackWrapper.BACKPACK_WRAPPER_CAPABILITY).resolve().orElseThrow();
        var inventory = backpackWrapper.getInventoryHandler();
        // Only the backpack's slots are added here, with no player inventory slots. The real
        // backpack menu also shows the player's inventory.
        for (int i = 0; i < inventory.getSlots(); i++) m_38897_(new SlotItemHandler(inventory, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        var upgrades = backpackWrapper.getUpgradeHandler();
        for (int i = 0; i < upgrades.getSlots(); i++) m_38897_(new SlotItemHandler(upgrades, i, -18, 18 + i * 18));
    }
    @Override public boolean m_6875_(Player player) { return true; }
    /**
     * Shift-click moves nothing in this stub, unlike the real menu, which moves the clicked stack
     * across.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    public static void registerHandlers(IEventBus modBus) { MENU_TYPES.register(modBus); }
}
