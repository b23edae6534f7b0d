// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Enchantment value is not set to 1 here, as the game sets it.
 */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties p) { super(p); }
    public abstract int m_6615_(); // default projectile range
}
