// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends net.minecraft.world.entity.ai.goal.RandomStrollGoal {
}
