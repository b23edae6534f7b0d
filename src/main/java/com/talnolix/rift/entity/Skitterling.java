/*
 * The weakest melee front monster in this package, with a first attribute value of 12, whose hits
 * only sometimes add an effect. attributes() overrides four attributes, and three hooks return
 * fixed sounds.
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

public class Skitterling extends FrontMonster {
    public Skitterling(EntityType<? extends Skitterling> type, Level level) {
        super(type, level);
        this.f_21364_ = 3;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 12.0D).m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.38D).m_22268_(Attributes.f_22277_, 28.0D);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        boolean hurt = super.m_7327_(entity);
        // All three conditions must hold: the inherited attack hit, the target is a LivingEntity,
        // and nextInt(3) returns 0 out of 0, 1 or 2. So about one successful hit in three applies
        // the 60-tick effect. The random roll comes last, so it is only drawn for hits on living
        // targets.
        if (hurt && entity instanceof LivingEntity living && this.f_19796_.m_188503_(3) == 0) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
        }
        return hurt;
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12419_;
    }

    /**
     * The damage source is ignored.
     */
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12421_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12420_;
    }
}
