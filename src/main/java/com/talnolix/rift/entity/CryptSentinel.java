/*
 * Defines a FrontMonster whose landed melee hits knock living targets back and apply
 * MobEffects.f_19597_ for 50 ticks. It also sets its attribute values and three fixed sounds.
 * Unlike ChitinSkitterer and ChoirKnight, it also sets f_22278_, to 0.9.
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

/** Heavy and slow. Melee blows shove and slow. */
public class CryptSentinel extends FrontMonster {

    public CryptSentinel(EntityType<? extends CryptSentinel> type, Level level) {
        super(type, level);
        // Set in the constructor, so every instance starts with 16 regardless of attributes().
        this.f_21364_ = 16;
    }

    public static AttributeSupplier.Builder attributes() {
        // Lowest f_22279_ of the FrontMonster builders here at 0.20, against 0.24 for ChoirKnight
        // and 0.4 for ChitinSkitterer, paired with f_22284_ 14.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 70.0D)
                .m_22268_(Attributes.f_22281_, 10.0D)
                .m_22268_(Attributes.f_22279_, 0.20D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 14.0D)
                .m_22268_(Attributes.f_22278_, 0.9D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Knockback strength 1.2 is above the regent nova's 1.0; the direction argument is the
            // offset from target to sentinel.
            le.m_147240_(1.2D, this.m_20185_() - le.m_20185_(), this.m_20189_() - le.m_20189_());
            // 50 ticks is 2.5 seconds at 20 per second, and amplifier 0 is the lowest level; it is
            // applied after the knockback on each landed hit.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 0));
        }
        return hit;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12559_;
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
