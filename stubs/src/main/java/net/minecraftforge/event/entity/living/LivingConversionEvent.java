// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import java.util.function.Consumer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class LivingConversionEvent extends LivingEvent {
    public LivingConversionEvent(LivingEntity entity) { super(entity); }

    /** Before a conversion; cancelling stops it, and setConversionTimer delays it. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends LivingConversionEvent {
        private final EntityType<? extends LivingEntity> outcome;
        private final Consumer<Integer> timer;
        public Pre(LivingEntity entity, EntityType<? extends LivingEntity> outcome, Consumer<Integer> timer) {
            super(entity);
            this.outcome = outcome;
            this.timer = timer;
        }
        public EntityType<? extends LivingEntity> getOutcome() { return outcome; }
        public void setConversionTimer(int ticks) { timer.accept(ticks); }
    }

    public static class Post extends LivingConversionEvent {
        private final LivingEntity outcome;
        public Post(LivingEntity entity, LivingEntity outcome) { super(entity); this.outcome = outcome; }
        public LivingEntity getOutcome() { return outcome; }
    }
}
