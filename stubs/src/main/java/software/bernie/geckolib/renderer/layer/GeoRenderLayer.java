// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

public abstract class GeoRenderLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
