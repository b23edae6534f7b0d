// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class EggItem extends Item {
    public EggItem(Properties p) { super(p); }
}
