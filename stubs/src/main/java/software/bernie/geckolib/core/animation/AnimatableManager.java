// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The named animation controllers of one animatable instance. */
public class AnimatableManager {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> c : registrar.controllers) controllers.put(c.getName(), c);
    }
    public Map<String, AnimationController<?>> getAnimationControllers() { return Collections.unmodifiableMap(controllers); }
    /** tryTriggerAnimation: on the named controller, or on every controller when the name is null. */
    public void tryTriggerAnimation(String controllerName, String animName) {
        // Every matching controller triggers in this stub; GeckoLib stops at the first one that
        // has the animation.
        for (AnimationController<?> c : controllers.values()) if (controllerName == null || c.getName().equals(controllerName)) c.tryTriggerAnimation(animName);
    }

    /** Collects the controllers an animatable registers. */
    public static class ControllerRegistrar {
        private final List<AnimationController<?>> controllers = new ArrayList<>();
        public ControllerRegistrar add(AnimationController<?>... controllers) { Collections.addAll(this.controllers, controllers); return this; }
    }
}
