// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Hunts players and walks up to them; it never hits, it swells and explodes. */
public class Creeper extends net.minecraft.world.entity.monster.Monster {
    private int swell; // ticks swollen; at 30 it explodes

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    @Override
    protected void m_8099_() {                                  // registerGoals
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(2, new HurtByTargetGoal(this));
    }

    @Override public boolean m_7327_(Entity target) { return false; } // doHurtTarget: no blow, only the explosion

    /** Swells while its target is within 3 blocks (and keeps swelling until it is 7 away), shrinks otherwise; fully swollen it explodes (radius 3) and is gone. */
    @Override
    public void m_8119_() {
        if (this.m_6084_() && !this.m_9236_().f_46443_) {
            LivingEntity t = this.m_5448_();
            double d = t == null || !t.m_6084_() ? Double.MAX_VALUE : this.m_20280_(t);
            this.swell = Math.max(0, this.swell + (d < 9.0 || this.swell > 0 && d < 49.0 ? 1 : -1));
            if (this.swell >= 30) {
                // The radius is always 3 here; Minecraft doubles it for a charged creeper.
                this.m_9236_().m_254849_(this, this.m_20185_(), this.m_20186_(), this.m_20189_(), 3.0F, Level.ExplosionInteraction.MOB);
                this.m_146870_();
                return;
            }
        }
        super.m_8119_();
    }
}
