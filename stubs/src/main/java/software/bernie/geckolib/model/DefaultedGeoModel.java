// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model;

public abstract class DefaultedGeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.model.GeoModel<T> {
}
