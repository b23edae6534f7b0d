// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;

public class GeckoLibUtil {
    /**
     * Unlike GeckoLib, which picks a singleton or a per-instance cache by the animatable's kind,
     * this always builds one plain cache.
     */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) { return new AnimatableInstanceCache(animatable); }
}
