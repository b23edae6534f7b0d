/*
 * Configures a RangedFront subclass with fixed arrowDamage and interval values and gives the arrow
 * passed to tune two timed effects; burst is not overridden here.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/** Ranged: arrows that carry two lingering effects. */
public class SunSprite extends RangedFront {

    public SunSprite(EntityType<? extends SunSprite> type, Level level) {
        super(type, level);
        this.f_21364_ = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        // Only four attributes are overridden; unlike SpineDrone, no f_22284_ value is set, so it
        // keeps the Monster.m_33035_ value.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 22.0)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 34.0);
    }

    @Override
    protected double arrowDamage() { return 2.8D; }

    @Override
    protected int interval() { return 46; }

    @Override
    protected void tune(Arrow arrow) {
        // f_19610_ lasts 50 ticks and f_19619_ lasts 120 ticks, both at amplifier 0; each call
        // adds both to the one arrow it is given.
        arrow.m_36870_(new MobEffectInstance(
                MobEffects.f_19610_, 50, 0));
        arrow.m_36870_(new MobEffectInstance(
                MobEffects.f_19619_, 120, 0));
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_144243_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // The DamageSource is ignored, so the hurt sound is the same for every source.
        return SoundEvents.f_144245_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_144242_;
    }
}
