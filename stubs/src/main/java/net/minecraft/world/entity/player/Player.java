// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {

    public enum BedSleepingProblem {
        OTHER_PROBLEM;
    }
}
