// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationState<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
