// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

/** Base of upgrade wrappers: the storage, the upgrade stack and how to save it. */
public abstract class UpgradeWrapperBase<W extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper, T extends net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase<W>> implements net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper {
    protected final IStorageWrapper storageWrapper;
    protected final Consumer<ItemStack> upgradeSaveHandler;
    protected final ItemStack upgrade;
    protected final T upgradeItem;

    @SuppressWarnings("unchecked")
    protected UpgradeWrapperBase(IStorageWrapper storageWrapper, ItemStack upgrade, Consumer<ItemStack> upgradeSaveHandler) {
        this.storageWrapper = storageWrapper; this.upgrade = upgrade; this.upgradeSaveHandler = upgradeSaveHandler;
        this.upgradeItem = (T) upgrade.m_41720_();
    }
    @Override public ItemStack getUpgradeStack() { return upgrade; }
    /** isEnabled: the upgrade's "enabled" flag (on unless switched off). */
    @Override public boolean isEnabled() { return upgrade.m_41783_() == null || !upgrade.m_41783_().m_128441_("enabled") || upgrade.m_41783_().m_128471_("enabled"); }
    protected void save() { upgradeSaveHandler.accept(upgrade); }
}
