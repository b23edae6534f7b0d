/*
 * Defines a FrontMonster melee type whose successful hits add two effects to living targets, plus
 * its fixed stats and sound choices.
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

public class ThornDryad extends FrontMonster {
    public ThornDryad(EntityType<? extends ThornDryad> type, Level level) { super(type, level); f_21364_ = 12; }
    /**
     * Five attribute pairs on the Monster.m_33035_() base. Unlike the bosses, it sets no f_22278_
     * entry.
     */
    public static AttributeSupplier.Builder attributes() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 40.0).m_22268_(Attributes.f_22281_, 7.0).m_22268_(Attributes.f_22279_, 0.29).m_22268_(Attributes.f_22277_, 30.0).m_22268_(Attributes.f_22284_, 4.0); }
    /**
     * The super call decides whether the hit lands. Effects follow only when it returned true and
     * the target is a LivingEntity: f_19597_ at amplifier 2 and f_19613_ at amplifier 0, both for
     * 80 ticks. The original result is returned unchanged, so callers see the same hit outcome.
     */
    @Override public boolean m_7327_(Entity target) { boolean hit = super.m_7327_(target); if (hit && target instanceof LivingEntity le) { le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2)); le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0)); } return hit; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_144058_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_144056_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_144073_; }
}
