// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
}
