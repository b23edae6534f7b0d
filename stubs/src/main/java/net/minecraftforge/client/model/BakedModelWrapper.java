// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.model;

public abstract class BakedModelWrapper<T extends net.minecraft.client.resources.model.BakedModel> implements net.minecraft.client.resources.model.BakedModel {
}
