// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/**
 * Only stores its settings; Minecraft's version steers the mob every tick.
 */
public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX, maxTurnY;
    private final float inWaterSpeedModifier, outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWater, float outsideWater, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX; this.maxTurnY = maxTurnY; this.inWaterSpeedModifier = inWater;
        this.outsideWaterSpeedModifier = outsideWater; this.applyGravity = applyGravity;
    }
}
