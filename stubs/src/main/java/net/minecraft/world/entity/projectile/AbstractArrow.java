// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
    public Pickup f_36705_ = Pickup.DISALLOWED;                 // pickup
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) { this(type, level); this.m_6034_(x, y, z); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        this.m_5602_(shooter);
    }

    public void m_36781_(double damage) { this.baseDamage = damage; }   // setBaseDamage
    public double m_36789_() { return this.baseDamage; }                 // getBaseDamage
    public void setBaseDamage(double damage) { this.m_36781_(damage); }
    public void m_36762_(boolean crit) { this.critArrow = crit; }         // setCritArrow
    public void setCritArrow(boolean crit) { this.m_36762_(crit); }
    public void m_36767_(byte level) { this.pierceLevel = level; }        // setPierceLevel

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("damage", this.baseDamage); tag.m_128379_("crit", this.critArrow); tag.m_128405_("PierceLevel", this.pierceLevel);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("damage")) this.baseDamage = tag.m_128459_("damage");
        this.critArrow = tag.m_128471_("crit"); this.pierceLevel = (byte) tag.m_128451_("PierceLevel");
    }

    public enum Pickup {
        DISALLOWED;
    }
}
