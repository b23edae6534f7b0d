/*
 * Melee mob that blinds what it hits. FrontMonster runs the fighting, and only a successful hit on
 * a living target adds the effect. A stat block and three sound overrides make up the rest.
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

/** Glass brawler that blinds its target on hit. */
public class PrismStalker extends FrontMonster {
    public PrismStalker(EntityType<? extends PrismStalker> type, Level level) {
        super(type, level);
        this.f_21364_ = 13;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 38.0)
                .m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 3.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Super's result decides everything. The effect is added only when that call reports a hit
        // and the target is a LivingEntity, and the same result is returned so callers see the
        // normal outcome.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Each landed hit applies a new 50-tick (2.5 second) instance at amplifier 0.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_144243_; }

    @Override
    protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_144245_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_144242_; }
}
