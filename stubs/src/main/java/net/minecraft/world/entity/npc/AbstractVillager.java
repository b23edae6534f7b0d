// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.npc;

public abstract class AbstractVillager extends net.minecraft.world.entity.AgeableMob implements net.minecraft.world.entity.npc.Npc, net.minecraft.world.item.trading.Merchant {
}
