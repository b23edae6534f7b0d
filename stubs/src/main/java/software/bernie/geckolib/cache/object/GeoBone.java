// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.cache.object;

public class GeoBone implements software.bernie.geckolib.core.animatable.model.CoreGeoBone {
}
