// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model.data;

/** An entity's pose for one frame. */
public class EntityModelData {
    private final boolean isSitting, isChild;
    private final float netHeadYaw, headPitch;

    public EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
        this.isSitting = isSitting; this.isChild = isChild; this.netHeadYaw = netHeadYaw; this.headPitch = headPitch;
    }
    public boolean isSitting() { return isSitting; }
    public boolean isChild() { return isChild; }
    public float netHeadYaw() { return netHeadYaw; }
    public float headPitch() { return headPitch; }
}
