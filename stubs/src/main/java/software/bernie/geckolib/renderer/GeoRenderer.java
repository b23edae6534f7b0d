// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.renderer;

public interface GeoRenderer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
