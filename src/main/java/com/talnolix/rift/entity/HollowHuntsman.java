/*
 * A RangedFront subtype that supplies only values and one hook: its attribute numbers, an
 * arrowDamage of 2.8, a burst of 2, an interval of 50, and a tune method that attaches
 * MobEffects.f_19597_ to each Arrow handed to it. It sets f_21364_ to 11 and returns three fixed
 * SoundEvents.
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

/**
 * Hollow Huntsman: a ranged front monster that fires arrows in bursts of two;
 * its arrows slow on hit.
 */
public class HollowHuntsman extends RangedFront {
    public HollowHuntsman(EntityType<? extends HollowHuntsman> type, Level level) {
        super(type, level);
        this.f_21364_ = 11;
    }

    /**
     * Starts from the Monster.m_33035_ base and overrides five attributes; lower than the melee
     * front mobs on f_22276_ and f_22284_, at 26 and 2.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 26.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22277_, 38.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override protected double arrowDamage() { return 2.8D; }
    @Override protected int burst() { return 2; }
    @Override protected int interval() { return 50; }

    /**
     * The effect instance is attached to the arrow itself through m_36870_; 60 ticks is three
     * seconds at 20 ticks per second, at amplifier 0.
     */
    @Override
    protected void tune(Arrow arrow) {
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12423_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12381_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12424_; }
}
