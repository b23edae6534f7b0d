// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** A menu type whose client menu is made with extra data sent when the server opens it. */
public interface IForgeMenuType<T extends AbstractContainerMenu> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) { return new net.minecraftforge.common.extensions.ForgeMenuType<>(factory); }
    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);
}
