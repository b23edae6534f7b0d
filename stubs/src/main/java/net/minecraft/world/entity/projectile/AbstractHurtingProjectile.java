// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A projectile pushed by a constant power each tick (fireballs). */
public abstract class AbstractHurtingProjectile extends net.minecraft.world.entity.projectile.Projectile {
    /**
     * Nothing in this class reads these powers; Minecraft adds them to the motion each tick.
     */
    public double f_36813_, f_36814_, f_36815_;                 // xPower, yPower, zPower

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, double dx, double dy, double dz, Level level) {
        this(type, level);
        this.m_7678_(x, y, z, this.m_146908_(), this.m_146909_());
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d != 0.0D) { this.f_36813_ = dx / d * 0.1D; this.f_36814_ = dy / d * 0.1D; this.f_36815_ = dz / d * 0.1D; }
    }

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity shooter, double dx, double dy, double dz, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), dx, dy, dz, level);
        this.m_5602_(shooter);
        this.m_146922_(shooter.m_146908_()); this.m_146926_(shooter.m_146909_());
    }
}
