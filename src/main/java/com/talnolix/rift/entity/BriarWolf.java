/*
 * A fast melee runner whose only behaviour beyond its attributes and sounds is adding poison to
 * each successful bite.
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
 * Briar Wolf — a fast, fragile {@link FrontMonster} runner whose bite
 * poisons its target.
 */
public class BriarWolf extends FrontMonster {

    public BriarWolf(EntityType<? extends BriarWolf> type, Level level) {
        super(type, level);
        this.f_21364_ = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        // Of the builders in these files, this one's third value, 0.37, is the largest; the others
        // run from 0.22 to 0.28.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 32.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.37D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Poison applies only when the base attack returns true and the target is living. The
        // returned flag is passed through, so callers see the same result as without the override.
        if (hit && target instanceof LivingEntity le) {
            // 60 ticks is three seconds at amplifier 0, level I.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12619_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12621_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12618_;
    }
}
