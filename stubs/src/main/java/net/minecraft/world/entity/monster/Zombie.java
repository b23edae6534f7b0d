// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }

    /**
     * This stub sets four attributes; Minecraft's zombie also adds one for its chance to spawn
     * reinforcements.
     */
    public static AttributeSupplier.Builder m_34328_() {        // createAttributes
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 35.0D).m_22268_(Attributes.f_22279_, 0.23D)
            .m_22268_(Attributes.f_22281_, 3.0D).m_22268_(Attributes.f_22284_, 2.0D);
    }

    /**
     * Minecraft's zombie also breaks turtle eggs, moves through villages and hunts baby turtles;
     * this stub registers none of those goals.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    public void m_6863_(boolean baby) { this.baby = baby; }     // setBaby
    @Override public boolean m_6162_() { return this.baby; }   // isBaby
    protected boolean m_5884_() { return true; }                // isSunSensitive

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("IsBaby", this.baby); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.baby = tag.m_128471_("IsBaby"); }
}
