/*
 * A melee unit with no tick logic of its own. It uses the base monster attributes plus its own
 * values and adds a wither effect on successful hits. It uses exactly the same sounds as
 * BoneColossus.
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
 * Bone Knight — a heavily armored melee foot that hits hard and withers
 * its target for three seconds.
 */
public class BoneKnight extends FrontMonster {

    public BoneKnight(EntityType<? extends BoneKnight> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 85.0D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 9.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The effect is added only when the base attack reports a hit on a living target. A miss
        // or a non-living target gets nothing, and the result passes through unchanged.
        if (hit && target instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12423_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12381_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12424_;
    }
}
