// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class Animation {

    public interface LoopType {
    }
}
