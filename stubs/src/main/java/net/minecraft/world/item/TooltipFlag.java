// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {

    public class Default implements net.minecraft.world.item.TooltipFlag {
    }
}
