/*
 * A fast melee monster whose hits add lingering status effects. m_7327_ defers to the inherited
 * attack, and only when that reports a hit on a LivingEntity does it add two effects, lasting 160
 * and 100, before returning the result unchanged.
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

public class ReliquaryLynx extends FrontMonster {
    public ReliquaryLynx(EntityType<? extends ReliquaryLynx> type, Level level) {
        super(type, level);
        this.f_21364_ = 30;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 70.0)
                .m_22268_(Attributes.f_22281_, 11.0)
                .m_22268_(Attributes.f_22279_, 0.40)
                .m_22268_(Attributes.f_22277_, 36.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.4);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);

        // Misses, and hits on entities that are not LivingEntity, get no effects.
        if (hit && target instanceof LivingEntity le) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160, 0));
            le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
        }

        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11785_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11791_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11787_;
    }
}
