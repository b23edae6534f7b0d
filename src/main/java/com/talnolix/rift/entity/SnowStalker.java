/*
 * A quick melee front monster whose successful hits add a 60-tick effect, the same effect constant
 * and duration ShardSkitter uses. attributes() overrides five attributes on the monster base set,
 * and three hooks return fixed sounds.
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

public class SnowStalker extends FrontMonster {
    public SnowStalker(EntityType<? extends SnowStalker> type, Level level) {
        super(type, level);
        this.f_21364_ = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 30.0D).m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.36D).m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 1.0D);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        // The effect needs both a true result from the inherited attack and a LivingEntity target.
        // It lasts 60 ticks (3 seconds) at amplifier 0, and the hit result passes through
        // unchanged.
        boolean hurt = super.m_7327_(entity);
        if (hurt && entity instanceof LivingEntity living) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
        }
        return hurt;
    }

    /**
     * These three sound constants are the same ones ShadeHound returns.
     */
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12619_;
    }

    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12621_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12618_;
    }
}
