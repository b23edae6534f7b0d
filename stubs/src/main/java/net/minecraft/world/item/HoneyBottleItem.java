// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class HoneyBottleItem extends Item {
    public HoneyBottleItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 40; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }
}
