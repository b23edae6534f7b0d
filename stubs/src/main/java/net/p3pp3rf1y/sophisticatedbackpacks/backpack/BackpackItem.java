// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

public class BackpackItem extends net.minecraft.world.item.BlockItem {
}
