// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/** Hunts players, villagers and iron golems; every 5 seconds it casts a line of 16 fangs that runs from it toward its target. */
public class Evoker extends net.minecraft.world.entity.monster.SpellcasterIllager {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {                                  // registerGoals
        // Fangs only: Minecraft's evoker also summons vexes, and with its target within 3 blocks
        // it casts rings of fangs around itself instead of a line.
        this.f_21345_.m_25352_(5, new FangsGoal());
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Raider.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, false));
    }

    private class FangsGoal extends Goal {
        private int cooldown;

        FangsGoal() { this.m_7021_(EnumSet.of(Goal.Flag.LOOK)); }

        @Override public boolean m_8036_() { LivingEntity t = Evoker.this.m_5448_(); return t != null && t.m_6084_(); }
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            LivingEntity t = Evoker.this.m_5448_();
            Evoker.this.m_21563_().m_24960_(t, 10.0F, 10.0F);
            if (--this.cooldown > 0) return;
            this.cooldown = 100;
            double dx = t.m_20185_() - Evoker.this.m_20185_(), dz = t.m_20189_() - Evoker.this.m_20189_();
            float angle = (float) Math.atan2(dz, dx);
            for (int i = 0; i < 16; i++) {
                double d = 1.25D * (i + 1);
                // Each fang sits at the target's height here, while Minecraft's evoker searches
                // down for solid ground.
                Evoker.this.m_9236_().m_7967_(new EvokerFangs(Evoker.this.m_9236_(), Evoker.this.m_20185_() + Math.cos(angle) * d,
                    t.m_20186_(), Evoker.this.m_20189_() + Math.sin(angle) * d, angle, i, Evoker.this));
            }
        }
    }
}
