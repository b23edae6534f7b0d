// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.api;

import net.minecraft.world.item.ItemStack;

/** A backpack stack as a storage. */
public interface IBackpackWrapper extends net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper {
    ItemStack getBackpack();
}
