/*
 * Defines a front monster with high attribute values. When its melee hit lands on a LivingEntity,
 * it also applies knockback based on this brute's position and gives f_19613_ for 100 ticks. The
 * constructor sets f_21364_ to 24, and three overrides supply its sounds.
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

public class PitBrute extends FrontMonster {

    public PitBrute(EntityType<? extends PitBrute> type, Level level) {
        super(type, level);
        this.f_21364_ = 24;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 120.0)
                .m_22268_(Attributes.f_22281_, 11.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 8.0);
    }

    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The extras apply only after the parent reports a hit, and only to LivingEntity targets;
        // the parent's result is returned unchanged.
        if (hit && target instanceof LivingEntity le) {
            // The direction arguments are the brute's x and z minus the target's, the same form
            // that PallidRegent's dirge uses.
            le.m_147240_(1.3, this.m_20185_() - le.m_20185_(), this.m_20189_() - le.m_20189_());
            le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
        }
        return hit;
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }
}
