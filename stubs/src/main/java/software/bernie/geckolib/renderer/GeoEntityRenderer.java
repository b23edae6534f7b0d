// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** An entity renderer over a GeckoLib model, with layers and a scale; nothing is drawn. */
public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    /**
     * Never applied here; GeckoLib scales the drawn model by these widths and heights.
     */
    protected float scaleWidth = 1, scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) { super(renderManager); this.model = model; }

    @Override public GeoModel<T> getGeoModel() { return model; }
    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) { renderLayers.add(renderLayer); return this; }
    public GeoEntityRenderer<T> withScale(float scale) { return withScale(scale, scale); }
    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) { this.scaleWidth = scaleWidth; this.scaleHeight = scaleHeight; return this; }
    @Override public ResourceLocation m_5478_(T animatable) { return model.getTextureResource(animatable); } // getTextureLocation
    /** getDeathMaxRotation: how far the body tips over on death (degrees). */
    protected float getDeathMaxRotation(T animatable) { return 90.0F; }
    @Override public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {}
}
