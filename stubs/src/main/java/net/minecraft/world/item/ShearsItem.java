// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Unlike the game's shears, these mine nothing faster.
 */
public class ShearsItem extends Item {
    public ShearsItem(Properties p) { super(p); }
}
