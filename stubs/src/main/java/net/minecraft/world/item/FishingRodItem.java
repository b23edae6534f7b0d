// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Empty here; vanilla rods cast and reel in a bobber on use.
 */
public class FishingRodItem extends Item {
    public FishingRodItem(Properties p) { super(p); }
}
