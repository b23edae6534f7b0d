// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
}
