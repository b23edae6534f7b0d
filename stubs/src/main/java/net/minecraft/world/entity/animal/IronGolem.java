// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class IronGolem extends net.minecraft.world.entity.animal.AbstractGolem {
}
