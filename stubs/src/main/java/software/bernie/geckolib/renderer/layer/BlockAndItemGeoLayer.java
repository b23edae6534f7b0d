// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

public class BlockAndItemGeoLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
}
