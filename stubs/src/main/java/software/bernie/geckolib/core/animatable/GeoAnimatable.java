// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Something animated by GeckoLib: it names its controllers and keeps an instance cache. */
public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);
    AnimatableInstanceCache getAnimatableInstanceCache();
}
