/*
 * A FrontMonster subtype that sets f_21364_ to 20, builds its attributes from Monster.m_33035_
 * with five fixed values, and returns three fixed SoundEvents. Its m_7327_ override calls the
 * superclass first and, only when that returns true against a LivingEntity, applies
 * MobEffects.f_19613_ for 80 ticks (four seconds at 20 ticks per second) at amplifier 0.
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

/**
 * Hoard Guardian: a slow, heavily armoured bruiser whose hits leave the
 * target weakened.
 */
public class HoardGuardian extends FrontMonster {
    public HoardGuardian(EntityType<? extends HoardGuardian> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
    }

    /**
     * Starts from the Monster.m_33035_ base and overrides five attributes with fixed values; these
     * numbers are this mob's whole stat tuning.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 96.0D)
                .m_22268_(Attributes.f_22281_, 10.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 12.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // A landed hit weakens the target.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0));
        }
        // The superclass result is passed back unchanged, so adding the effect never changes
        // whether the hit counts.
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12010_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }
}
