// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Draws items (or blocks) at named bones. */
public class BlockAndItemGeoLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
    public BlockAndItemGeoLayer(GeoRenderer<T> renderer) { super(renderer); }

    /** getStackForBone: the item drawn at the bone, or null for none. */
    protected ItemStack getStackForBone(GeoBone bone, T animatable) { return null; }
    protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, T animatable) { return ItemDisplayContext.NONE; }
    /** renderStackForBone: nothing is drawn. */
    protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack, T animatable, MultiBufferSource bufferSource,
                                      float partialTick, int packedLight, int packedOverlay) {}
}
