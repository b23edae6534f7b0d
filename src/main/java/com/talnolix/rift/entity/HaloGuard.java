/*
 * Defines a FrontMonster subclass with five attribute values, sound overrides and an attack hook
 * that adds one effect after a successful inherited attack.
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

public class HaloGuard extends FrontMonster {
    /**
     * Sets the inherited f_21364_ field to 16.
     */
    public HaloGuard(EntityType<? extends HaloGuard> type, Level level) { super(type, level); this.f_21364_ = 16; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 70).m_22268_(Attributes.f_22281_, 8)
                .m_22268_(Attributes.f_22279_, 0.24).m_22268_(Attributes.f_22277_, 28)
                .m_22268_(Attributes.f_22284_, 10.0);
    }

    /**
     * Adds f_19610_ for 50 ticks at amplifier 0 only when the superclass attack returned true and
     * the target is a LivingEntity. GemQueen's phase 3 burst gives the same effect for 80 ticks.
     */
    @Override public boolean m_7327_(Entity t) {
        boolean hit = super.m_7327_(t);
        if (hit && t instanceof LivingEntity le) le.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0));
        return hit;
    }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_12010_; }
    /**
     * The hurt and death sounds here are the same pair GeodeBrute and GravemantleColossus return.
     */
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_12008_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_12059_; }
}
