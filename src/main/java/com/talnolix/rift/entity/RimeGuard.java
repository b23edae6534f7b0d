/*
 * A tougher melee monster with base attributes and fixed sounds. Its attack override lets the
 * superclass attack decide whether a hit landed, and only then adds a slowing effect and raises
 * the target's m_146891_ value up to a cap.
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

//Heavy guard whose hits slow and freeze the target.
public class RimeGuard extends FrontMonster {

    public RimeGuard(EntityType<? extends RimeGuard> type, Level level) {
        super(type, level);
        this.f_21364_ = 17;
    }

    /**
     * Each m_22268_ call sets one attribute value on top of the builder from Monster.m_33035_().
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 78.0D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 11.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Misses and non-living targets get no extra effects, and the superclass result is
        // returned unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // MobEffectInstance takes effect, duration and amplifier: f_19597_ for 80 at amplifier
            // 1.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
            // Adds 40 but caps the result at m_146888_() + 60. With a current value of 100 and
            // m_146888_ of 140, the result is 140; with 190 and 140, it is 200.
            living.m_146917_(Math.min(living.m_146891_() + 40, living.m_146888_() + 60));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12010_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }
}
