// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Keeps its owner (by UUID, with the entity cached) and its motion; flight is not simulated. */
public abstract class Projectile extends net.minecraft.world.entity.Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void m_5602_(@Nullable Entity owner) {               // setOwner
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.cachedOwner = owner;
    }

    @Nullable
    public Entity m_19749_() {                                  // getOwner
        if (this.cachedOwner != null && !this.cachedOwner.m_213877_()) return this.cachedOwner;
        if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel sl) return this.cachedOwner = sl.m_8791_(this.ownerUUID);
        return null;
    }
    @Nullable public Entity getOwner() { return this.m_19749_(); }

    /** Sets the motion along (x, y, z) at the given speed, spread by the inaccuracy, and turns to face it. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) { // shoot
        Vec3 v = new Vec3(x, y, z).m_82541_().m_82520_(this.f_19796_.m_188583_() * 0.0075D * inaccuracy,
            this.f_19796_.m_188583_() * 0.0075D * inaccuracy, this.f_19796_.m_188583_() * 0.0075D * inaccuracy).m_82490_(velocity);
        this.m_20256_(v);
        this.m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * (180D / Math.PI)));
        this.m_146926_((float) (Math.atan2(v.f_82480_, v.m_165924_()) * (180D / Math.PI)));
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) { this.m_6686_(x, y, z, velocity, inaccuracy); }

    /** Shot the way the shooter faces (its pitch and yaw), carrying the shooter's own motion (not its fall while on the ground). */
    public void m_37251_(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) { // shootFromRotation
        double r = Math.PI / 180D;
        this.m_6686_(-Math.sin(yRot * r) * Math.cos(xRot * r), -Math.sin((xRot + zRot) * r), Math.cos(yRot * r) * Math.cos(xRot * r), velocity, inaccuracy);
        Vec3 v = shooter.m_20184_();
        this.m_20256_(this.m_20184_().m_82520_(v.f_82479_, shooter.m_20096_() ? 0.0D : v.f_82480_, v.f_82481_));
    }

    @Override protected void m_7380_(CompoundTag tag) { if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID); }
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128403_("Owner")) { this.ownerUUID = tag.m_128342_("Owner"); this.cachedOwner = null; } }
}
