// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.api;

import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

/** A storage (backpack, chest...): its item slots and its upgrade slots. */
public interface IStorageWrapper {
    InventoryHandler getInventoryHandler();
    UpgradeHandler getUpgradeHandler();
}
