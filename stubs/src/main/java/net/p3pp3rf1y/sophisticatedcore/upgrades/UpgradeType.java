// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

public class UpgradeType<T extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper> {
}
