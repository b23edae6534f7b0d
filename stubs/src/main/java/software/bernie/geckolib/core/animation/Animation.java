// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class Animation {
    /** How an animation stage plays: once, held on its last frame, or looped. */
    public interface LoopType {
        LoopType DEFAULT = new Named("default"), PLAY_ONCE = new Named("play_once"),
                HOLD_ON_LAST_FRAME = new Named("hold_on_last_frame"), LOOP = new Named("loop");

        record Named(String id) implements LoopType {}
    }
}
