// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.EntityModel<T> {
}
