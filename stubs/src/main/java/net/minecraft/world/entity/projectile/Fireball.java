// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Minecraft's fireball also keeps a display item stack; this one keeps none.
 */
public abstract class Fireball extends net.minecraft.world.entity.projectile.AbstractHurtingProjectile {
    public Fireball(EntityType<? extends Fireball> type, Level level) { super(type, level); }
    public Fireball(EntityType<? extends Fireball> type, LivingEntity shooter, double dx, double dy, double dz, Level level) { super(type, shooter, dx, dy, dz, level); }
}
