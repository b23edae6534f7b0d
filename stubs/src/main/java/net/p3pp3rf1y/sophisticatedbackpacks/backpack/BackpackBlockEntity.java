// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

public class BackpackBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
