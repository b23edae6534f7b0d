/*
 * A melee fighter that weakens what it hits: after a successful base attack on a living target it
 * adds a four-second effect. Otherwise it behaves as a plain FrontMonster with its own sounds.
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
 * Broken Herald — a fragile {@link FrontMonster} melee fighter that weakens
 * anything it hits.
 */
public class BrokenHerald extends FrontMonster {

    public BrokenHerald(EntityType<? extends BrokenHerald> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Follows the same pattern as the other melee units: the effect is skipped on a miss or on
        // a non-living target, and the hit flag is returned untouched.
        if (hit && target instanceof LivingEntity le) {
            // 80 ticks is four seconds at level I, longer than the three seconds that BoneKnight
            // and BriarWolf give their effects.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12499_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12502_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12501_;
    }
}
