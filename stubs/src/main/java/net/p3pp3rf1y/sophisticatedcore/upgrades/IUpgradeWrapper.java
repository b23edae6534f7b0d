// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.ItemStack;

/** An upgrade at work in a storage. */
public interface IUpgradeWrapper {
    ItemStack getUpgradeStack();
    boolean isEnabled();
}
