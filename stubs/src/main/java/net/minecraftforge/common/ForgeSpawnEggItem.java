// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common;

public class ForgeSpawnEggItem extends net.minecraft.world.item.SpawnEggItem {
}
