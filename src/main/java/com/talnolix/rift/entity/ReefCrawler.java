/*
 * Melee mob that poisons what it hits. FrontMonster runs the fighting, and only a successful hit
 * on a living target adds the effect. Stats and three sound overrides make up the rest.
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

/** Melee brawler; poisons its target on hit. */
public class ReefCrawler extends FrontMonster {
    public ReefCrawler(EntityType<? extends ReefCrawler> type, Level level) {
        super(type, level);
        this.f_21364_ = 11;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 4.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The effect is tied to super's result, so a failed hit or a non-living target gets
        // nothing, and that result is returned unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // 80 ticks is four seconds at amplifier 0.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }

    @Override
    protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12434_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12433_; }
}
