// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Empty here; vanilla fire charges light fire when used on a block.
 */
public class FireChargeItem extends Item {
    public FireChargeItem(Properties p) { super(p); }
}
