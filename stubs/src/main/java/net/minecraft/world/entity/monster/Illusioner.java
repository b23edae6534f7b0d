// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/** Hunts players, villagers and iron golems and shoots arrows at them from up to 15 blocks away. */
public class Illusioner extends net.minecraft.world.entity.monster.SpellcasterIllager implements net.minecraft.world.entity.monster.RangedAttackMob {
    public Illusioner(EntityType<? extends Illusioner> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {                                  // registerGoals
        // No spells: Minecraft's illusioner also blinds its target and conjures mirror images of
        // itself.
        this.f_21345_.m_25352_(4, new RangedAttackGoal(this, 0.5D, 20, 15.0F));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Raider.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, false));
    }

    /** Shoots an arrow at the target. */
    @Override
    public void m_6504_(LivingEntity target, float power) {
        Arrow arrow = new Arrow(this.m_9236_(), this);
        double dx = target.m_20185_() - this.m_20185_(), dz = target.m_20189_() - this.m_20189_();
        double dy = target.m_20227_(0.3333333333333333D) - arrow.m_20186_();
        // The spread is fixed here, while Minecraft's illusioner derives it from the difficulty,
        // giving 10 on easy and 2 on hard.
        arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 6.0F); // the spread of normal difficulty
        this.m_9236_().m_7967_(arrow);
    }
}
