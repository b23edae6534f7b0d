// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Properties p) { super(p); }
}
