// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.resources.ResourceLocation;

/** How many of an upgrade (or of a group) one storage may hold. */
public interface IUpgradeCountLimitConfig {
    int getMaxUpgradesPerStorage(String itemRegistryName, ResourceLocation upgradeName);
    int getMaxUpgradesInGroupPerStorage(String itemRegistryName, UpgradeGroup group);
}
