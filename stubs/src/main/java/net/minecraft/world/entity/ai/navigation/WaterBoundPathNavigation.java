// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class WaterBoundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
}
