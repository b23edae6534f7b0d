/*
 * Base for arrow-shooting mobs. Its goal setup pairs a RangedAttackGoal with wandering, looking
 * and targeting goals, and that goal calls back into the attack method. The attack builds burst()
 * arrows per volley, each given arrowDamage() and passed through tune(). Subclasses must supply
 * damage and may override volley size, interval and per-arrow tweaks.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/** Shared arrow-shooting behavior for ranged front mobs with their own damage, volley size and timing. */
public abstract class RangedFront extends FrontMonster implements RangedAttackMob {
    protected RangedFront(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    protected abstract double arrowDamage();

    protected int burst() { return 1; }

    /**
     * Read once when goals are set up, because its value is passed into the goal's constructor.
     */
    protected int interval() { return 40; }

    protected void tune(Arrow arrow) { }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Attacks at the fixed interval and engages within 22 blocks.
        this.f_21345_.m_25352_(2, new RangedAttackGoal(this, 1.0, this.interval(), 22.0f));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 14.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation has priority 1, ahead of the nearest-player search, whose true flag requires
        // sight of the player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true));
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        this.m_6674_(InteractionHand.MAIN_HAND);
        for (int i = 0; i < this.burst(); ++i) {
            Arrow arrow = new Arrow(this.m_9236_(), this);
            // Base damage is set before tune(), so tune() can still adjust it.
            arrow.m_36781_(this.arrowDamage());
            this.tune(arrow);
            double dx = target.m_20185_() - this.m_20185_();
            double dz = target.m_20189_() - this.m_20189_();
            // Height runs from the arrow's spawn point to a third of the way up the target.
            double dy = target.m_20227_(0.33) - arrow.m_20186_();
            double flat = Math.sqrt(dx * dx + dz * dz);
            // Adds 20% of the horizontal distance as lift against arrow drop: a target 10 blocks
            // away gets 2 extra blocks of aim height. Spread widens from 2 to 6 when burst() is
            // above 1, so volleys fan out.
            arrow.m_6686_(dx, dy + flat * 0.2, dz, 1.7f, this.burst() > 1 ? 6.0f : 2.0f);
            this.m_9236_().m_7967_(arrow);
        }
        // One sound per volley, not per arrow, with pitch between 0.9 and 1.1.
        this.m_5496_(SoundEvents.f_11847_, 1.0f, 0.9f + this.f_19796_.m_188501_() * 0.2f);
    }
}
