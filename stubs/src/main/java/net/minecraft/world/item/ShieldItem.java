// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BLOCK; }
}
