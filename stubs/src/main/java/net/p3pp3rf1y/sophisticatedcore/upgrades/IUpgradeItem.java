// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import java.util.List;

/** An item that is an upgrade: its type makes the wrapper that runs it. */
public interface IUpgradeItem<T extends net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper> {
    UpgradeType<T> getType();
    List<UpgradeConflictDefinition> getUpgradeConflicts();
    default UpgradeGroup getUpgradeGroup() { return UpgradeGroup.NONE; }

    /** Upgrades that may not sit beside this one (more than the allowed count). */
    public class UpgradeConflictDefinition {
    }
}
