// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public enum Tiers implements net.minecraft.world.item.Tier {
    ;
}
