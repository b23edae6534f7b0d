// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model;

public abstract class GeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
