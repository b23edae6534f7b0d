// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP;
}
