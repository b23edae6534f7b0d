// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** The bones of the loaded model by name (none until a geo model is loaded; the stand-in loads none). */
public class AnimationProcessor {
    private final Map<String, CoreGeoBone> bones = new HashMap<>();
    public CoreGeoBone getBone(String boneName) { return bones.get(boneName); }
}
