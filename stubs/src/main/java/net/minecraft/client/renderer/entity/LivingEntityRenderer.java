// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements net.minecraft.client.renderer.entity.RenderLayerParent<T, M> {
    protected M f_115290_; // model
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>(); // layers

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }
    @Override public M m_7200_() { return f_115290_; } // getModel
    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); } // addLayer
    /** getOverlayCoords: red while hurt or dying, whitened by the given progress. */
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        int u = (int) (whiteOverlay * 15.0F), v = entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10;
        return u | v << 16;
    }
}
