// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** After its warm-up the fangs bite once (6 magic damage to living entities in reach, not the owner's allies), then vanish. */
public class EvokerFangs extends net.minecraft.world.entity.Entity {
    private int warmupDelayTicks, lifeTicks = 22;
    @Nullable private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmup, @Nullable LivingEntity owner) {
        this(EntityType.f_20569_, level);
        this.warmupDelayTicks = warmup; this.owner = owner;
        this.m_146922_(yRot * (180F / (float) Math.PI));
        this.m_6034_(x, y, z);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || --this.warmupDelayTicks >= 0) return;
        // No entity event 4 is sent, so clients get none of Minecraft's bite animation or sound.
        if (this.warmupDelayTicks == -8)
            for (LivingEntity e : this.m_9236_().m_45976_(LivingEntity.class, this.m_20191_().m_82377_(0.2D, 0.0D, 0.2D))) this.bite(e);
        if (--this.lifeTicks < 0) this.m_146870_();
    }

    private void bite(LivingEntity e) {
        if (!e.m_6084_() || e == this.owner) return;
        if (this.owner == null) e.m_6469_(this.m_269291_().m_269425_(), 6.0F);
        else if (!this.owner.m_7307_(e)) e.m_6469_(this.m_269291_().m_269104_(this, this.owner), 6.0F);
    }
}
