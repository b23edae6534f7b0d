// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    public interface ILivingTargetType {}
    public enum LivingTargetType implements ILivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }

    private final ILivingTargetType targetType;
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget, ILivingTargetType targetType) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
        this.targetType = targetType;
    }
    public LivingEntity getNewTarget() { return newTarget; }
    public void setNewTarget(LivingEntity newTarget) { this.newTarget = newTarget; }
    public ILivingTargetType getTargetType() { return targetType; }
    public LivingEntity getOriginalTarget() { return originalTarget; }
}
