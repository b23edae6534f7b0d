/*
 * Defines a FrontMonster whose landed melee hits also apply a timed MobEffects.f_19614_ effect to
 * living targets. It also sets its attribute values and three fixed sound overrides. The static
 * attributes() builder stands apart from any instance, while the constructor only sets f_21364_.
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

public class ChitinSkitterer extends FrontMonster {

    public ChitinSkitterer(EntityType<? extends ChitinSkitterer> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        // Starts from Monster.m_33035_() and overrides five attributes, each chained m_22268_ call
        // setting one value on the same builder.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 26.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.4D)
                .m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The effect follows super's result, so a swing that super reports as failed applies
        // nothing and returns false unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Duration 60 is in ticks, three seconds at the standard 20 per second, and amplifier
            // 0 is the lowest level; each landed hit simply calls m_7292_ again, with no stacking
            // logic of its own.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12432_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12434_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12433_;
    }
}
