// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingHealEvent extends LivingEvent {
    private float amount;
    public LivingHealEvent(LivingEntity entity, float amount) { super(entity); this.amount = amount; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
}
