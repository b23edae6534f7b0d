// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Empty here; vanilla elytra equip on use and repair with phantom membrane.
 */
public class ElytraItem extends Item {
    public ElytraItem(Properties p) { super(p); }
}
