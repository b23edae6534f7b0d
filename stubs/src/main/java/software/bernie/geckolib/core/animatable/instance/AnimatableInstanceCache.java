// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animatable.instance;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** The animation managers of one animatable, one per instance id (entity id, stack id...). */
public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager> managers = new HashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) { this.animatable = animatable; }
    /** getManagerForId: made on first use, with the animatable's controllers registered. */
    public AnimatableManager getManagerForId(long uniqueId) { return managers.computeIfAbsent(uniqueId, id -> new AnimatableManager(animatable)); }
}
