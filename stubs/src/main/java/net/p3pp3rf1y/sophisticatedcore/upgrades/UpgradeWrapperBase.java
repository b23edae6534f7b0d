// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

public abstract class UpgradeWrapperBase<W extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper, T extends net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase<W>> implements net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper {
}
