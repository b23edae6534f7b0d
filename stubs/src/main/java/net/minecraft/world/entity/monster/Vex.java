// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/** Hunts players and hits them in melee; with a limited life it takes 1 damage each second once the life has run out. */
public class Vex extends net.minecraft.world.entity.monster.Monster {
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); this.f_21364_ = 3; this.m_20242_(true); }

    @Override
    protected void m_8099_() {                                  // registerGoals
        // Plain melee: Minecraft's vex charges at its target instead and also takes on its owner's
        // target.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Raider.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) { return new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level); } // createNavigation: it flies

    public void m_33987_(int ticks) { this.hasLimitedLife = true; this.limitedLifeTicks = ticks; } // setLimitedLife

    @Override
    public void m_8119_() {
        // Collisions stay on, while Minecraft's vex ticks with them off, so it flies through
        // walls.
        super.m_8119_();
        if (this.hasLimitedLife && --this.limitedLifeTicks <= 0) {
            this.limitedLifeTicks = 20;
            this.m_6469_(this.m_269291_().m_269064_(), 1.0F);
        }
    }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (this.hasLimitedLife) tag.m_128405_("LifeTicks", this.limitedLifeTicks); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("LifeTicks")) this.m_33987_(tag.m_128451_("LifeTicks")); }
}
