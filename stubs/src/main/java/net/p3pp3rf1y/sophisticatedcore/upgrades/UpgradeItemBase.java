// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

public abstract class UpgradeItemBase<T extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper> extends net.minecraft.world.item.Item implements net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem<T> {
}
