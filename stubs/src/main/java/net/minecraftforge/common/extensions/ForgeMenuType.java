// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** The MenuType IForgeMenuType.create makes. */
public class ForgeMenuType<T extends AbstractContainerMenu> extends MenuType<T> implements IForgeMenuType<T> {
    private final IContainerFactory<T> factory;
    public ForgeMenuType(IContainerFactory<T> factory) { super(factory); this.factory = factory; }
    @Override public T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData) { return factory.create(windowId, playerInv, extraData); }
}
