// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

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

    private boolean inGround;

    /**
     * Flies along its motion (drag 0.99, gravity 0.05); what the step crosses first (a living entity other than the
     * owner, else a block) is hit, through Forge's ProjectileImpactEvent: an entity takes speed × base damage (rounded
     * up) and the arrow is gone; a block stops it. Skipping an entity flies on through it.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Flight runs only on the server here; Minecraft moves arrows on the client too.
        if (this.inGround || this.m_213877_() || this.m_9236_().f_46443_) return;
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
                case SKIP_ENTITY -> { if (hit instanceof EntityHitResult) hit = null; else { this.onHit(hit); return; } }
                default -> { this.onHit(hit); return; }
            }
        }
        if (to.f_82480_ < this.m_9236_().m_141937_() - 64) { this.m_146870_(); return; } // fell out of the world
        this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        // Minecraft slows an arrow in water by 0.6 instead of 0.99; this stub always uses 0.99.
        this.m_20256_(v.m_82490_(0.99D).m_82520_(0.0D, -0.05D, 0.0D));
    }

    private void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) {
            Entity target = e.m_82443_(), owner = this.m_19749_();
            // Crit and pierce level are stored but never read; Minecraft adds a random bonus to
            // crit damage and lets piercing arrows pass through several targets.
            int damage = (int) Math.ceil(Math.min(this.m_20184_().m_82553_() * this.baseDamage, Integer.MAX_VALUE));
            if (target.m_6469_(this.m_269291_().m_269418_(this, owner == null ? this : owner), damage) && target instanceof LivingEntity living) this.m_7761_(living);
            this.m_146870_();
        } else {
            this.m_6034_(hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_);
            this.m_20256_(Vec3.f_82478_);
            // Minecraft removes an arrow stuck in the ground after 1200 ticks; here it stays.
            this.inGround = true;
        }
    }

    protected void m_7761_(LivingEntity target) { }                     // doPostHurtEffects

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
        /**
         * Minecraft also has ALLOWED and CREATIVE_ONLY.
         */
        DISALLOWED;
    }
}
