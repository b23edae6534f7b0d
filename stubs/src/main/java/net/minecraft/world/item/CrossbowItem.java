// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties p) { super(p); }
    @Override public int m_6615_() { return 8; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
}
