/*
 * Defines a melee monster built on FrontMonster whose successful attacks add two status effects to
 * a living target. The constructor sets the inherited field f_21364_ to 7. attributes() starts
 * from Monster.m_33035_() and sets five attribute values. The attack override wraps the superclass
 * call and returns its result unchanged.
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

/** Front thrall: hits inflict hunger and poison. */
public class HuskedThrall extends FrontMonster {

    public HuskedThrall(EntityType<? extends HuskedThrall> type, Level level) {
        super(type, level);
        this.f_21364_ = 7;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0).m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.21D).m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Effects are added only when the inherited attack returns true and the target is a
        // LivingEntity, so a false result or a non-living target leaves nothing applied.
        if (hit && target instanceof LivingEntity le) {
            // MobEffectInstance takes a duration in ticks and an amplifier. This one lasts 120
            // ticks (6 seconds at 20 ticks per second) at amplifier 0, the base level. The next
            // lasts 40 ticks (2 seconds).
            le.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 120, 0));
            le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 40, 0));
        }
        return hit;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12043_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12046_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12045_; }
}
