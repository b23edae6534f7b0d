// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/** A thrown item (snowball, egg, ender pearl): it flies from the thrower's eyes and acts where it hits. */
public abstract class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.Projectile {
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        this.m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        this.m_5602_(shooter);
    }

    /**
     * Flies along its motion (drag 0.99, gravity 0.03), as arrows do: what the step crosses first (a living entity other
     * than the thrower, else a block) is hit through Forge's ProjectileImpactEvent, from where the step started.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_213877_() || this.m_9236_().f_46443_) return;
        Vec3 from = this.m_20182_(), v = this.m_20184_(), to = from.m_82549_(v);
        HitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult onEntity = ProjectileUtil.m_37304_(this.m_9236_(), this, from, to, this.m_20191_().m_82369_(v).m_82400_(1.0D),
            e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_() && e != this.m_19749_());
        if (onEntity != null) hit = onEntity;
        if (hit.m_6662_() != HitResult.Type.MISS) {
            ProjectileImpactEvent ev = new ProjectileImpactEvent(this, hit);
            MinecraftForge.EVENT_BUS.post(ev);
            switch (ev.getImpactResult()) {
                case STOP_AT_CURRENT_NO_DAMAGE -> { this.m_146870_(); return; }
                case SKIP_ENTITY -> { if (!(hit instanceof EntityHitResult)) { this.m_6532_(hit); if (this.m_213877_()) return; } }
                default -> { this.m_6532_(hit); if (this.m_213877_()) return; }
            }
        }
        to = from.m_82549_(v);
        if (to.f_82480_ < this.m_9236_().m_141937_() - 64) { this.m_146870_(); return; } // fell out of the world
        this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        // Drag is always 0.99 in this stub; Minecraft slows a thrown projectile in water to 0.8
        // per tick.
        this.m_20256_(v.m_82490_(0.99D).m_82520_(0.0D, -0.03D, 0.0D));
    }

    /** onHit: the entity or the block hit. */
    protected void m_6532_(HitResult hit) {
        if (hit instanceof EntityHitResult e) this.m_5790_(e);
        else if (hit instanceof BlockHitResult b) this.m_8060_(b);
    }
    protected void m_5790_(EntityHitResult hit) { }                       // onHitEntity
    protected void m_8060_(BlockHitResult hit) { }                        // onHitBlock
}
