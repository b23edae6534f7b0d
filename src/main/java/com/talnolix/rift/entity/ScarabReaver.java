/*
 * A melee monster that applies f_19613_ to living targets after a successful hit. The attack
 * override wraps the superclass attack, adds the effect only when a hit is reported, and returns
 * the same result.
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

//Carapaced reaver that weakens the targets it hits.
public class ScarabReaver extends FrontMonster {

    public ScarabReaver(EntityType<? extends ScarabReaver> type, Level level) {
        super(type, level);
        
        this.f_21364_ = 17;
    }

    /**
     * Builder on Monster.m_33035_() with six values, including an f_22278_ entry of 0.5.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 84.0D)
                .m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.5D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Misses and non-living targets get no effect, and the superclass result is returned
        // unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // f_19613_ lasts 120 at amplifier 1.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12432_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12434_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12433_;
    }
}
