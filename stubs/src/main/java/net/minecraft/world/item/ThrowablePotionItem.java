// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Properties p) { super(p); }
}
