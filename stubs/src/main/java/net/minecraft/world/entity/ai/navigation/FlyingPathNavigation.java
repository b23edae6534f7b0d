// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
}
