// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    private float strength;
    private double ratioX, ratioZ;
    private final float originalStrength;
    private final double originalRatioX, originalRatioZ;
    public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
        super(target);
        this.strength = this.originalStrength = strength;
        this.ratioX = this.originalRatioX = ratioX;
        this.ratioZ = this.originalRatioZ = ratioZ;
    }
    public float getStrength() { return strength; }
    public double getRatioX() { return ratioX; }
    public double getRatioZ() { return ratioZ; }
    public void setStrength(float strength) { this.strength = strength; }
    public void setRatioX(double ratioX) { this.ratioX = ratioX; }
    public void setRatioZ(double ratioZ) { this.ratioZ = ratioZ; }
    public float getOriginalStrength() { return originalStrength; }
    public double getOriginalRatioX() { return originalRatioX; }
    public double getOriginalRatioZ() { return originalRatioZ; }
}
