/*
 * Defines a melee mob whose only custom behaviour is an extra 25-tick effect given to a living
 * target when its attack override reports a hit; the rest is attribute values and fixed sound
 * events.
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

/** Melee attacker whose hits briefly lift the target. */
public class VoidCourtier extends FrontMonster {

    public VoidCourtier(EntityType<? extends VoidCourtier> type, Level level) {
        super(type, level);
        this.f_21364_ = 14;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 42.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 3.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The parent attack runs first, and its result decides the rest: on false, or when the
        // target is not a LivingEntity, no effect is applied, and the result is returned
        // unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Brief levitation on hit.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 25, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11899_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11849_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11900_;
    }
}
