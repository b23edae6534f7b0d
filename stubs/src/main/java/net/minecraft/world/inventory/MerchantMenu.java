// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

public class MerchantMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
}
