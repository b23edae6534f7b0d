// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingDeathEvent extends LivingEvent {
    private final DamageSource source;
    public LivingDeathEvent(LivingEntity entity, DamageSource source) { super(entity); this.source = source; }
    public DamageSource getSource() { return source; }
}
