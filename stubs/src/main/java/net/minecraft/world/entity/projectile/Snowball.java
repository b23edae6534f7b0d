// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A thrown snowball: hurts a blaze (3), only knocks anything else back, and is gone. */
public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    public Snowball(Level level, LivingEntity shooter) { super(EntityType.f_20477_, shooter, level); }

    @Override protected void m_5790_(EntityHitResult hit) {
        hit.m_82443_().m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), hit.m_82443_() instanceof Blaze ? 3.0F : 0.0F);
    }
    @Override protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // Unlike Minecraft, which sends entity event 3 here so break particles show, this stub
        // sends no event.
        if (!this.m_9236_().f_46443_) this.m_146870_();
    }
}
