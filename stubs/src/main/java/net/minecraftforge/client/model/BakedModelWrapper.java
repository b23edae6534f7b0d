// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;

/** A baked model that passes every call to the model it wraps. */
public abstract class BakedModelWrapper<T extends net.minecraft.client.resources.model.BakedModel> implements net.minecraft.client.resources.model.BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) { this.originalModel = originalModel; }
    /**
     * Only this call is passed on here; Forge's wrapper passes on every BakedModel method.
     */
    @Override public ItemOverrides m_7343_() { return originalModel.m_7343_(); }
}
