// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Climbs while it pushes against a wall; hunts players and iron golems and bites them in melee. */
public class Spider extends net.minecraft.world.entity.monster.Monster {
    private boolean climbing;

    public Spider(EntityType<? extends Spider> type, Level level) { super(type, level); }

    @Override
    protected void m_8099_() {                                  // registerGoals
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Targets players in any light, while Minecraft's spider stops targeting in bright light.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    public static AttributeSupplier.Builder m_33815_() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 16.0D).m_22268_(Attributes.f_22279_, 0.3D); } // createAttributes

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This plain field is not synced, so clients read false, while Minecraft sends the flag to
        // them.
        if (!this.m_9236_().f_46443_) this.climbing = this.f_19862_;
    }

    public boolean m_33816_() { return this.climbing; }         // isClimbing
}
