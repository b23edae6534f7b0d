// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

public interface IUpgradeItem<T extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper> {

    public class UpgradeConflictDefinition {
    }
}
