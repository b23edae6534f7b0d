// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;
    public MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) { super(living); this.effectInstance = effectInstance; }
    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Whether the effect may be applied: DENY refuses it, ALLOW forces it, DEFAULT leaves it to the entity. */
    @net.minecraftforge.eventbus.api.HasResult
    public static class Applicable extends MobEffectEvent {
        public Applicable(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); }
    }
    public static class Added extends MobEffectEvent {
        private final MobEffectInstance oldEffectInstance;
        private final Entity source;
        public Added(LivingEntity living, MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, Entity source) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.source = source;
        }
        public MobEffectInstance getOldEffectInstance() { return oldEffectInstance; }
        public Entity getEffectSource() { return source; }
    }
    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); }
    }
}
