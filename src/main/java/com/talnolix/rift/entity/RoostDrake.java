/*
 * A melee monster with base attributes and fixed sounds. Its attack override calls the superclass
 * attack and, only on a reported hit against a living target, passes 5 to m_20254_ before
 * returning the same result.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

//Aggressive drake that sets the targets it hits on fire.
public class RoostDrake extends FrontMonster {

    public RoostDrake(EntityType<? extends RoostDrake> type, Level level) {
        super(type, level);
        this.f_21364_ = 14;
    }

    /**
     * Each m_22268_ call sets one value on the builder from Monster.m_33035_(); five attributes
     * are set here.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 52.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 5.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The superclass attack decides the hit. Misses and non-living targets are left untouched,
        // and the result passes straight through.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            living.m_20254_(5);
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }
}
