// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationController<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {

    public interface AnimationStateHandler<A extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    }
}
