/*
 * A heavily armoured melee front monster whose successful hits add a 60-tick effect. attributes()
 * overrides six attributes on the monster base set, and three hooks return fixed sounds.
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

public class ShardKnight extends FrontMonster {
    public ShardKnight(EntityType<? extends ShardKnight> type, Level level) {
        super(type, level);
        this.f_21364_ = 17;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 70.0D).m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22279_, 0.25D).m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 8.0D).m_22268_(Attributes.f_22278_, 0.3D);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        // The inherited attack decides whether anything happens, and its result is returned
        // unchanged, so callers see the same hit outcome. On a hit against a LivingEntity, the
        // effect lasts 60 ticks (3 seconds) at amplifier 0.
        boolean hurt = super.m_7327_(entity);
        if (hurt && entity instanceof LivingEntity living) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
        }
        return hurt;
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12559_;
    }

    /**
     * Ignores the damage source, so every kind of hit plays this one sound.
     */
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12561_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12560_;
    }
}
