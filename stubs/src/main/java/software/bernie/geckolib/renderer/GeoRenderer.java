// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

/** Draws a GeckoLib model (nothing is drawn in the stand-in). */
public interface GeoRenderer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    GeoModel<T> getGeoModel();
    default RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return getGeoModel().getRenderType(animatable, texture);
    }
    default Color getRenderColor(T animatable, float partialTick, int packedLight) { return Color.WHITE; }
}
