// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SmallFireball extends net.minecraft.world.entity.projectile.Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }
    public SmallFireball(Level level, LivingEntity shooter, double dx, double dy, double dz) { super(EntityType.f_20527_, shooter, dx, dy, dz, level); }
}
