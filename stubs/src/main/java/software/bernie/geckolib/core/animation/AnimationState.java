// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.core.object.DataTicket;
import software.bernie.geckolib.core.object.PlayState;

/** One frame's view of an animatable, handed to a controller's state handler. */
public class AnimationState<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    private final T animatable;
    private final float limbSwing, limbSwingAmount, partialTick;
    private final boolean isMoving;
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();
    protected AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable; this.limbSwing = limbSwing; this.limbSwingAmount = limbSwingAmount; this.partialTick = partialTick; this.isMoving = isMoving;
    }
    public T getAnimatable() { return animatable; }
    public boolean isMoving() { return isMoving; }
    public AnimationController<T> getController() { return controller; }
    public AnimationState<T> withController(AnimationController<T> controller) { this.controller = controller; return this; }
    public void setAnimation(RawAnimation animation) { controller.setAnimation(animation); }
    /** setAndContinue: plays the animation and keeps the controller running. */
    public PlayState setAndContinue(RawAnimation animation) { setAnimation(animation); return PlayState.CONTINUE; }
    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> dataTicket) { return (D) extraData.get(dataTicket); }
    public <D> void setData(DataTicket<D> dataTicket, D data) { extraData.put(dataTicket, data); }
}
