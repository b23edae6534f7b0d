// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A chain of animation stages: names with how each plays. */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}
    public static RawAnimation begin() { return new RawAnimation(); }
    public RawAnimation thenPlay(String animationName) { return then(animationName, Animation.LoopType.PLAY_ONCE); }
    public RawAnimation thenLoop(String animationName) { return then(animationName, Animation.LoopType.LOOP); }
    public RawAnimation thenPlayAndHold(String animationName) { return then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME); }
    public RawAnimation then(String animationName, Animation.LoopType loopType) { stages.add(new Stage(animationName, loopType)); return this; }
    public List<Stage> getAnimationStages() { return Collections.unmodifiableList(stages); }

    @Override public boolean equals(Object o) { return o instanceof RawAnimation r && stages.equals(r.stages); }
    @Override public int hashCode() { return stages.hashCode(); }
    @Override public String toString() { return "RawAnimation" + stages; }

    public record Stage(String animationName, Animation.LoopType loopType) {}
}
