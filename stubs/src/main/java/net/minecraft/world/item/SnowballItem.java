// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class SnowballItem extends Item {
    public SnowballItem(Properties p) { super(p); }
}
