// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.core.object.PlayState;

/** Picks the animation of its animatable: the state handler each frame, or a triggered animation. */
public class AnimationController<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final int transitionLength;
    protected final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private RawAnimation currentAnimation, triggeredAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable; this.name = name; this.transitionLength = transitionTickTime; this.stateHandler = animationHandler;
    }

    public String getName() { return name; }
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) { triggerableAnimations.put(name, animation); return this; }
    /** tryTriggerAnimation: plays a registered triggerable animation; false when none has that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = currentAnimation = anim;
        return true;
    }
    public void setAnimation(RawAnimation animation) { if (triggeredAnimation == null) currentAnimation = animation; }
    public RawAnimation getCurrentRawAnimation() { return currentAnimation; }
    /** forceAnimationReset: the current animation starts over (and a finished trigger is dropped). */
    public void forceAnimationReset() { triggeredAnimation = null; currentAnimation = null; }
    /** Runs the state handler once (a frame); STOP clears the animation. */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        // This stub only tracks which animation is chosen; no keyframes are timed or applied to
        // bones, and transitionLength goes unused.
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP && triggeredAnimation == null) currentAnimation = null;
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
