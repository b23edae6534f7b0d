// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

/** Makes the wrapper of an upgrade stack in a storage. */
public class UpgradeType<T extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper> {
    private final IFactory<T> factory;

    public UpgradeType(IFactory<T> factory) { this.factory = factory; }
    public T create(IStorageWrapper storageWrapper, ItemStack upgradeStack, Consumer<ItemStack> upgradeSaveHandler) {
        return factory.create(storageWrapper, upgradeStack, upgradeSaveHandler);
    }

    @FunctionalInterface
    public interface IFactory<T extends IUpgradeWrapper> {
        T create(IStorageWrapper storageWrapper, ItemStack upgradeStack, Consumer<ItemStack> upgradeSaveHandler);
    }
}
