/*
 * Defines a ranged mob by overriding three RangedFront hooks: a fixed damage value, a fixed
 * interval, and a tune step that adds two effects to the arrow it is given. Its attribute list
 * sets four values, and the sound hooks return fixed events.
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

/** Ranged attacker that tips its arrows with lingering effects. */
public class VesperAcolyte extends RangedFront {

    public VesperAcolyte(EntityType<? extends VesperAcolyte> type,
                         Level level) {
        super(type, level);
        this.f_21364_ = 11;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 24.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 36.0D);
    }

    /**
     * This fixed 3.2 is separate from the f_22281_ attribute of 3.0 set above.
     */
    @Override protected double arrowDamage() { return 3.2; }
    /**
     * Always returns 44, so the interval is the same in every state.
     */
    @Override protected int interval() { return 44; }

    @Override
    protected void tune(Arrow arrow) {
        // Adds f_19615_ for 60 ticks and f_19612_ for 100, both at amplifier 0, to the arrow
        // passed in; the method returns nothing, so its changes are made on that arrow object.
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19612_,
                100, 0));
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11861_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11866_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11864_;
    }
}
