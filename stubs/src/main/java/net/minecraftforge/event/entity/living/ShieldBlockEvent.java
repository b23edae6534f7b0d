// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

@net.minecraftforge.eventbus.api.Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalBlocked;
    private float dmgBlocked;
    private boolean shieldTakesDamage = true;
    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.source = source;
        this.originalBlocked = this.dmgBlocked = blocked;
    }
    public DamageSource getDamageSource() { return source; }
    public float getOriginalBlockedDamage() { return originalBlocked; }
    public float getBlockedDamage() { return dmgBlocked; }
    public void setBlockedDamage(float blocked) { dmgBlocked = Math.max(0, Math.min(originalBlocked, blocked)); }
    public boolean shieldTakesDamage() { return shieldTakesDamage; }
    public void setShieldTakesDamage(boolean v) { shieldTakesDamage = v; }
}
