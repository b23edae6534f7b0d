// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Empty here; vanilla rockets launch from a block and boost a gliding player.
 */
public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Properties p) { super(p); }
}
