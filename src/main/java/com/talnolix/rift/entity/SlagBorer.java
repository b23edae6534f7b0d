/*
 * A melee front monster that sets its victims burning when a hit lands. attributes() overrides
 * five attributes on the monster base set, and three hooks return fixed sounds.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class SlagBorer extends FrontMonster {
    public SlagBorer(EntityType<? extends SlagBorer> type, Level level) {
        super(type, level);
        this.f_21364_ = 11;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 30.0D).m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.33D).m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 4.0D);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        // Unlike its siblings it adds no MobEffectInstance. m_20254_ is called with 4 on a
        // LivingEntity only after the inherited attack returns true, and the hit result is
        // returned unchanged.
        boolean hurt = super.m_7327_(entity);
        if (hurt && entity instanceof LivingEntity living) {
            living.m_20254_(4);
        }
        return hurt;
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12112_;
    }

    protected SoundEvent m_7975_(DamageSource damageSource) {
        // The damage source is ignored, so every hit plays the same sound.
        return SoundEvents.f_12109_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12108_;
    }
}
