// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class ShieldItem extends net.minecraft.world.item.Item {
}
