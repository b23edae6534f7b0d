// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A thrown ender pearl: where it hits, its thrower is taken to it (a player takes 5 fall damage); then it is gone. */
public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }
    public ThrownEnderpearl(Level level, LivingEntity shooter) { super(EntityType.f_20484_, shooter, level); }

    @Override protected void m_5790_(EntityHitResult hit) { hit.m_82443_().m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), 0.0F); }

    @Override protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (this.m_9236_().f_46443_ || this.m_213877_()) return;
        Entity owner = this.m_19749_();
        if (owner instanceof ServerPlayer sp) {
            if (sp.m_9236_() == this.m_9236_() && !sp.m_5803_()) {
                // No endermite ever spawns here; Minecraft spawns one 5% of the time on a player's
                // teleport.
                sp.m_6021_(this.m_20185_(), this.m_20186_(), this.m_20189_());
                sp.m_183634_();
                sp.m_6469_(this.m_269291_().fall(), 5.0F);
            }
        } else if (owner != null) {
            owner.m_6021_(this.m_20185_(), this.m_20186_(), this.m_20189_());
            owner.m_183634_();
        }
        this.m_146870_();
    }

    /** A pearl whose thrower died is gone. */
    @Override public void m_8119_() {
        if (this.m_19749_() instanceof Player p && !p.m_6084_()) { this.m_146870_(); return; }
        super.m_8119_();
    }
}
