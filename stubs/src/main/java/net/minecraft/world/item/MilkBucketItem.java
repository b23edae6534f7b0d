// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class MilkBucketItem extends Item {
    public MilkBucketItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }
}
