/*
 * Defines a FrontMonster melee mob whose only added behaviour is on-hit: after the base m_7327_
 * reports a hit on a living target, it adds f_19614_ for 100 ticks at amplifier 1.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Melee that poisons on a successful hit. */
public class StingerDrone extends FrontMonster {

    public StingerDrone(EntityType<? extends StingerDrone> type, Level level) {
        super(type, level);
        this.f_21364_ = 14;
    }

    public static AttributeSupplier.Builder attributes() {
        // Five attributes are overridden; the rest keep their Monster.m_33035_ values.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 44.0)
                .m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 3.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // A miss, or a target that is not a LivingEntity, gets no effect; in every case the method
        // returns the base call's result unchanged.
        if (hit && target instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(
                    MobEffects.f_19614_, 100, 1));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11853_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // The DamageSource is ignored, so the hurt sound never varies.
        return SoundEvents.f_11855_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11854_;
    }
}
