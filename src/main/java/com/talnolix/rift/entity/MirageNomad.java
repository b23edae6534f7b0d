/*
 * Defines a FrontMonster whose m_7327_ adds a 100-tick, amplifier-0 effect to any LivingEntity it
 * lands a hit on, alongside a five-value attribute builder and fixed sound events. The superclass
 * result is returned unchanged, so callers see the same hit outcome whether or not the effect was
 * added.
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

public class MirageNomad extends FrontMonster {

    public MirageNomad(EntityType<? extends MirageNomad> type, Level level) {
        super(type, level);
        this.f_21364_ = 13;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 3.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // A miss or a non-living target skips the effect, and each landed hit applies it again.
        if (hit && target instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12043_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12046_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12045_;
    }
}
