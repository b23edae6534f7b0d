// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.Item;

/** Base of upgrade items (one per stack), with their count limits. */
public abstract class UpgradeItemBase<T extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper> extends net.minecraft.world.item.Item implements net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem<T> {
    private final IUpgradeCountLimitConfig upgradeTypeLimitConfig;

    protected UpgradeItemBase(IUpgradeCountLimitConfig upgradeTypeLimitConfig) {
        super(new Item.Properties().m_41487_(1));
        this.upgradeTypeLimitConfig = upgradeTypeLimitConfig;
    }

    /** Stand-in host: how many of this upgrade one storage (by its item's registry name) may hold. */
    public int maxPerStorage(String storageName) {
        return upgradeTypeLimitConfig.getMaxUpgradesPerStorage(storageName, net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this));
    }
    /** Stand-in host: how many upgrades of this one's group one storage may hold. */
    public int maxInGroupPerStorage(String storageName) {
        return upgradeTypeLimitConfig.getMaxUpgradesInGroupPerStorage(storageName, getUpgradeGroup());
    }
}
