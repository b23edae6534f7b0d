/*
 * Defines a FrontMonster that applies one effect on each landed hit. It shares its three sound
 * choices with Thalassarch.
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

public class TideHoplite extends FrontMonster {
    public TideHoplite(EntityType<? extends TideHoplite> type, Level level) { super(type, level); f_21364_ = 18; }
    /**
     * Same five attribute kinds as ThornDryad, with 80.0 first and 8.0 for f_22284_. Its f_22279_
     * of 0.24 is the lowest among the front monsters in this set.
     */
    public static AttributeSupplier.Builder attributes() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 80.0).m_22268_(Attributes.f_22281_, 9.0).m_22268_(Attributes.f_22279_, 0.24).m_22268_(Attributes.f_22277_, 28.0).m_22268_(Attributes.f_22284_, 8.0); }
    /**
     * f_19597_ for 60 ticks at amplifier 0 is added only after super reports a hit on a
     * LivingEntity. The super result is passed back as is.
     */
    @Override public boolean m_7327_(Entity target) { boolean hit = super.m_7327_(target); if (hit && target instanceof LivingEntity le) le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0)); return hit; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11815_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11819_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11817_; }
}
