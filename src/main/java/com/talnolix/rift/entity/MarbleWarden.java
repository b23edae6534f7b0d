/*
 * Defines a FrontMonster with a five-value attribute builder and a melee m_7327_. On a landed hit
 * against a LivingEntity, it calls m_147240_ with strength 1.2 and applies an effect for 60 ticks
 * at amplifier 1. The remaining overrides return fixed sound events.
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
 * Marble Warden — brawler. A marble colossus with high HP and armour and
 * a bash that knocks back and slows its target.
 */
public class MarbleWarden extends FrontMonster {

    public MarbleWarden(EntityType<? extends MarbleWarden> type, Level level) {
        super(type, level);
        this.f_21364_ = 28;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 140.0)
                .m_22268_(Attributes.f_22281_, 11.0)
                .m_22268_(Attributes.f_22279_, 0.20)
                .m_22268_(Attributes.f_22277_, 26.0)
                .m_22268_(Attributes.f_22284_, 12.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Both follow-ups need the hit to land and the target to be a LivingEntity; any other
        // entity gets only the superclass hit.
        if (hit && target instanceof LivingEntity le) {
            // The two offsets run from the target toward this entity: with this at x = 10 and the
            // target at x = 7, the x argument is 3.0.
            le.m_147240_(1.2, m_20185_() - le.m_20185_(), m_20189_() - le.m_20189_());
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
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
