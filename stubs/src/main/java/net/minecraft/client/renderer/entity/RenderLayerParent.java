// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
}
