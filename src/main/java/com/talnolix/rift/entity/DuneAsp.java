/*
 * Defines one front-monster type through a constructor value, a static attribute builder and an
 * attack override that poisons only after a landed hit; each of the three sound overrides returns
 * a fixed event.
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

/** Fast, fragile biter whose hits poison. */
public class DuneAsp extends FrontMonster {

    public DuneAsp(EntityType<? extends DuneAsp> type, Level level) {
        super(type, level);
        // Sets the inherited per-type field, lowest among the types in this document, which use
        // values from 9 to 26.
        this.f_21364_ = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        // Starts from the Monster default builder and overrides five base values; any attribute
        // not set here keeps its Monster default.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 24.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.36)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 1.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The inherited attack's result is returned as is; the poison follows only a true result
        // on a LivingEntity.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0)); // Poison I, 4s
        }
        return hit;
    }

    /**
     * Fixed sound events; the override taking a damage source ignores it.
     */
    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12419_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12421_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12420_; }
}
