/*
 * Defines a FrontMonster subclass with four attribute values, sound overrides and an attack hook
 * that adds two effects to living targets after a successful inherited attack.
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

public class GraveGhoul extends FrontMonster {
    public GraveGhoul(EntityType<? extends GraveGhoul> type, Level level) { super(type, level); this.f_21364_ = 8; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 22).m_22268_(Attributes.f_22281_, 5)
                .m_22268_(Attributes.f_22279_, 0.36).m_22268_(Attributes.f_22277_, 30);
    }

    /**
     * The superclass attack decides success. Effects follow only on true and only for LivingEntity
     * targets, and the inherited result is passed back as is.
     */
    @Override public boolean m_7327_(Entity t) {
        boolean hit = super.m_7327_(t);
        if (hit && t instanceof LivingEntity le) {
            // Lasts 120 ticks, three times the 40 ticks of the effect after it; both use amplifier
            // 0.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 120, 0));   // hunger
            le.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40, 0));
        }
        return hit;
    }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_12598_; }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_12608_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_12603_; }
}
