// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.api.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

/** A backpack stack's contents and upgrades, kept in the stack's tag ("inventory", "upgrades"). */
public class BackpackWrapper implements IBackpackWrapper {
    private final ItemStack backpack;
    private final InventoryHandler inventory;
    private final UpgradeHandler upgrades;
    /** The wrapper at work for each upgrade slot, kept while the same upgrade stack stays in it. */
    private final IUpgradeWrapper[] upgradeWrappers;

    /**
     * This stub reads and writes the contents in the backpack stack's own tag, under "inventory"
     * and "upgrades". The real mod keeps them in world saved data, keyed by a UUID stored on the
     * stack.
     */
    public BackpackWrapper(ItemStack backpack, int inventorySlots, int upgradeSlots) {
        this.backpack = backpack;
        this.inventory = new InventoryHandler(inventorySlots, this::saveInventory);
        this.upgrades = new UpgradeHandler(upgradeSlots, String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(backpack.m_41720_())), this::saveUpgrades);
        this.upgradeWrappers = new IUpgradeWrapper[upgradeSlots];
        load("inventory", inventory);
        load("upgrades", upgrades);
    }
    @Override public ItemStack getBackpack() { return backpack; }
    @Override public InventoryHandler getInventoryHandler() { return inventory; }
    @Override public UpgradeHandler getUpgradeHandler() { return upgrades; }

    /** Stand-in host: one tick of every enabled tickable upgrade in the backpack (entity: who carries it). */
    public void tickUpgrades(Entity entity, Level level, BlockPos pos) {
        for (int i = 0; i < upgrades.getSlots(); i++) {
            ItemStack stack = upgrades.getStackInSlot(i);
            if (!(stack.m_41720_() instanceof IUpgradeItem<?> item)) { upgradeWrappers[i] = null; continue; }
            int slot = i;
            if (upgradeWrappers[i] == null || upgradeWrappers[i].getUpgradeStack() != stack)
                upgradeWrappers[i] = item.getType().create(this, stack, s -> upgrades.setStackInSlot(slot, s));
            IUpgradeWrapper w = upgradeWrappers[i];
            if (w.isEnabled() && w instanceof ITickableUpgrade t) t.tick(entity, level, pos);
        }
    }

    private void saveInventory() { save("inventory", inventory); }
    private void saveUpgrades() { save("upgrades", upgrades); }
    private void load(String key, ItemStackHandler handler) {
        CompoundTag tag = backpack.m_41783_();
        if (tag == null) return;
        ListTag list = tag.m_128437_(key, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            int slot = e.m_128451_("Slot");
            if (slot >= 0 && slot < handler.getSlots()) handler.setStackInSlot(slot, ItemStack.m_41712_(e));
        }
    }
    private void save(String key, ItemStackHandler handler) {
        ListTag list = new ListTag();
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack s = handler.getStackInSlot(i);
            if (s.m_41619_()) continue;
            CompoundTag e = s.m_41739_(new CompoundTag());
            e.m_128405_("Slot", i);
            list.add(e);
        }
        backpack.m_41784_().m_128365_(key, list);
    }
}
