// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {

    public static class Properties {
    }
}
