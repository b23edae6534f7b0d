// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
    private final LivingEntity livingEntity;
    public LivingEvent(LivingEntity entity) { super(entity); livingEntity = entity; }
    @Override public LivingEntity getEntity() { return livingEntity; }

    /** Fired every tick of a living entity; cancelling skips its tick. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class LivingTickEvent extends LivingEvent {
        public LivingTickEvent(LivingEntity e) { super(e); }
    }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity e) { super(e); }
    }

    /** How far the entity can be seen from: the multiplier starts at the original and listeners scale it. */
    public static class LivingVisibilityEvent extends LivingEvent {
        private double visibilityModifier;
        private final Entity lookingEntity;
        public LivingVisibilityEvent(LivingEntity livingEntity, Entity lookingEntity, double originalMultiplier) {
            super(livingEntity);
            this.visibilityModifier = originalMultiplier;
            this.lookingEntity = lookingEntity;
        }
        public void modifyVisibility(double mod) { visibilityModifier *= mod; }
        public double getVisibilityModifier() { return visibilityModifier; }
        public Entity getLookingEntity() { return lookingEntity; }
    }
}
