// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/** Hunts players, villagers and iron golems and hits them in melee. Its stun and roar counters are set by vanilla's own fight logic, which the stand-in does not run; they stay 0. */
public class Ravager extends net.minecraft.world.entity.raid.Raider {
    private int stunnedTick, roarTick;

    public Ravager(EntityType<? extends Ravager> type, Level level) { super(type, level); }

    @Override
    protected void m_8099_() {                                  // registerGoals
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Raider.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    public static AttributeSupplier.Builder m_33371_() {        // createAttributes
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22279_, 0.3D)
            .m_22268_(Attributes.f_22278_, 0.75D).m_22268_(Attributes.f_22281_, 12.0D)
            .m_22268_(Attributes.f_22282_, 1.5D).m_22268_(Attributes.f_22277_, 32.0D);
    }

    public int m_33364_() { return this.stunnedTick; }
    public int m_33366_() { return this.roarTick; }
}
