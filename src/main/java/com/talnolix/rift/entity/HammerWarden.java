/*
 * Defines a SeaMonster subclass with six attribute values, an attack hook that adds an effect and
 * an upward push after a successful inherited attack, and two sound overrides.
 */
package com.talnolix.rift.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class HammerWarden extends SeaMonster {
    /**
     * Sets the inherited f_21364_ field to 30.
     */
    public HammerWarden(EntityType<? extends HammerWarden> type, Level level) { super(type, level); this.f_21364_ = 30; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 80).m_22268_(Attributes.f_22281_, 9)
           .m_22268_(Attributes.f_22279_, 1.0).m_22268_(Attributes.f_22277_, 32)
           .m_22268_(Attributes.f_22284_, 6.0).m_22268_(Attributes.f_22278_, 0.6);
    }

    /**
     * After a successful attack on a LivingEntity, the target first gets f_19597_ for 60 ticks at
     * amplifier 1. Then 0.45 is added to its vertical motion and f_19864_ is set. The inherited
     * result is returned.
     */
    @Override public boolean m_7327_(Entity t) {
        boolean hit = super.m_7327_(t);
        if (hit && t instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
            le.m_20256_(le.m_20184_().m_82520_(0, 0.45, 0)); le.f_19864_ = true;
        }
        return hit;
    }

    /**
     * Only the hurt and death sounds are overridden; the m_7515_ sound stays inherited from
     * SeaMonster.
     */
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_12005_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_12002_; }
}
