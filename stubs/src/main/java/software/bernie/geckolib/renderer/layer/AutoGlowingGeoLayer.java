// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

import software.bernie.geckolib.renderer.GeoRenderer;

/** Draws the model's "_glowmask" texture full-bright. */
public class AutoGlowingGeoLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
    /**
     * Draws nothing in this stub; GeckoLib renders the "_glowmask" texture full-bright over the
     * model.
     */
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) { super(renderer); }
}
