// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/** Where an animatable's geometry, texture and animations live. */
public abstract class GeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    private final AnimationProcessor processor = new AnimationProcessor();

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);
    public RenderType getRenderType(T animatable, ResourceLocation texture) { return RenderType.m_110458_(texture); }
    /** setCustomAnimations: extra bone moves after the animations of a frame. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}
    public AnimationProcessor getAnimationProcessor() { return processor; }
}
