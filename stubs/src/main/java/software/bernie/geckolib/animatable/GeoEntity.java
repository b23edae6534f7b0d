// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
    /** triggerAnim: starts a triggerable animation on the named controller (every controller when null). */
    default void triggerAnim(String controllerName, String animName) {
        // This stub triggers on the local manager on either side; on the server, GeckoLib sends
        // the trigger to clients instead.
        long id = this instanceof net.minecraft.world.entity.Entity e ? e.m_19879_() : 0;
        AnimatableManager manager = getAnimatableInstanceCache().getManagerForId(id);
        manager.tryTriggerAnimation(controllerName, animName);
    }
}
