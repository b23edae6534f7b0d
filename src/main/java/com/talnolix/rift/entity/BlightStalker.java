/*
 * Gives a fast front monster, worth 10 experience, a timed effect on every living target it hits,
 * and returns true from scalesWithRank as BarBoss does.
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

public class BlightStalker extends FrontMonster {
    @Override
    protected boolean scalesWithRank() {
        return true;
    }

    public BlightStalker(EntityType<? extends BlightStalker> type, Level level) { super(type, level); this.f_21364_ = 10; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 32.0D)
            .m_22268_(Attributes.f_22281_, 6.0D)
            .m_22268_(Attributes.f_22279_, 0.37D)
            .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The effect is added only when super reports a hit and the target is a LivingEntity. It
        // lasts 80 ticks, four seconds, at amplifier 0, and the hit result is returned unchanged,
        // so callers see the base attack outcome.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
        return hit;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12356_; }
    @Override protected SoundEvent m_7975_(DamageSource d) { return SoundEvents.f_12360_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12359_; }
}
