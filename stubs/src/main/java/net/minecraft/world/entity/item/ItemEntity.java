// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
