package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Maulkin — the goblins' big brute. Meat Grinder: at low health it heals with each
 * hit and grows faster and stronger.
 */
public class Maulkin extends FrontMonster {

    public Maulkin(EntityType<? extends Maulkin> type, Level level) {
        super(type, level);
        this.f_21364_ = 16;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 52.0)
                .m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.4);
    }

    /** The Maulkin rages below half health. */
    private boolean raging() {
        // Strictly below half: at exactly 50% health it is not raging.
        return m_21223_() < m_21233_() * 0.5F;
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && raging()) {
            // Heals for a third of its attack damage.
            m_5634_((float) m_21133_(Attributes.f_22281_) / 3.0F);
        }
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Reapplied once a second for 60 ticks, so the buffs overlap and never lapse while raging;
        // they fade within three seconds of healing above half.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0 && raging()) {
            // Animalistic fury — a passive burst of speed and might while raging.
            m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            // The true/false flags make these ambient buffs with no particles.
            m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12619_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }
}
