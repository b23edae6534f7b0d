// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
