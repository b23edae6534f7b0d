// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingBreatheEvent extends LivingEvent {
    private boolean canBreathe;
    private int consumeAirAmount, refillAirAmount;
    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount) {
        super(entity);
        this.canBreathe = canBreathe; this.consumeAirAmount = consumeAirAmount; this.refillAirAmount = refillAirAmount;
    }
    public boolean canBreathe() { return canBreathe; }
    public void setCanBreathe(boolean canBreathe) { this.canBreathe = canBreathe; }
    public int getConsumeAirAmount() { return consumeAirAmount; }
    public void setConsumeAirAmount(int v) { consumeAirAmount = Math.max(v, 0); }
    public int getRefillAirAmount() { return refillAirAmount; }
    public void setRefillAirAmount(int v) { refillAirAmount = Math.max(v, 0); }
}
