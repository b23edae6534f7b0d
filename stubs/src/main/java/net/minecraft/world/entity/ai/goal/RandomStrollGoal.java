// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
