/*
 * Defines a FrontMonster whose landed melee hits set living targets on fire for four seconds
 * through m_20254_. It also sets its attribute values and three fixed sounds.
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

/** Melee initiate. Melee contact ignites. */
public class ChoirKnight extends FrontMonster {

    public ChoirKnight(EntityType<? extends ChoirKnight> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
    }

    public static AttributeSupplier.Builder attributes() {
        // Same five attributes as ChitinSkitterer, but with 80 for f_22276_ and 9 for f_22284_
        // against its 26 and 2, and a lower 0.24 for f_22279_.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 9.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Calls m_20254_ directly, so unlike CinderMonster.ignite it makes no exception for
            // cinder monsters; only LivingEntity targets of a landed hit are affected.
            le.m_20254_(4);
        }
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
