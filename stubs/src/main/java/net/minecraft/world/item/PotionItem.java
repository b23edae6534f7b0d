// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

public class PotionItem extends Item {
    public PotionItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }
    @Override public String m_5671_(ItemStack stack) { return PotionUtils.m_43579_(stack).m_43492_(m_5524_() + ".effect."); }
    @Override public boolean m_5812_(ItemStack stack) { return super.m_5812_(stack) || !PotionUtils.m_43547_(stack).isEmpty(); }
}
