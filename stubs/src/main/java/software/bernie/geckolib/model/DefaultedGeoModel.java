// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

/** A model whose files follow the asset layout: geo/<subtype>/<path>.geo.json, textures/<subtype>/<path>.png, animations/<subtype>/<path>.animation.json. */
public abstract class DefaultedGeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.model.GeoModel<T> {
    private final ResourceLocation assetSubpath;

    public DefaultedGeoModel(ResourceLocation assetSubpath) { this.assetSubpath = assetSubpath; }
    protected abstract String subtype();
    private ResourceLocation path(String folder, String suffix) {
        return new ResourceLocation(assetSubpath.m_135827_(), folder + "/" + subtype() + "/" + assetSubpath.m_135815_() + suffix);
    }
    @Override public ResourceLocation getModelResource(T animatable) { return path("geo", ".geo.json"); }
    @Override public ResourceLocation getTextureResource(T animatable) { return path("textures", ".png"); }
    @Override public ResourceLocation getAnimationResource(T animatable) { return path("animations", ".animation.json"); }
}
