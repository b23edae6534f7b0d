// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.projectile.AbstractArrow;

public class BowItem extends ProjectileWeaponItem {
    /**
     * Releasing use fires nothing here, unlike Minecraft's bow, which shoots an arrow.
     */
    public BowItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }
    @Override public int m_6615_() { return 15; }
    @Override public int m_6473_() { return 1; }
    public static float m_40661_(int ticks) { float f = ticks / 20.0F; f = (f * f + f * 2.0F) / 3.0F; return Math.min(f, 1.0F); }
    public AbstractArrow customArrow(AbstractArrow arrow) { return arrow; }
}
