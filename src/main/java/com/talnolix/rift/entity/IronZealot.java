/*
 * Defines a melee FrontMonster that reapplies two effects to itself on a fixed schedule, on the
 * server, once its health drops below half. attributes() sets five values on Monster.m_33035_(),
 * and the constructor sets f_21364_ to 9.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Heavier armored melee front that buffs itself when badly hurt. */
public class IronZealot extends FrontMonster {

    public IronZealot(EntityType<? extends IronZealot> type, Level level) {
        super(type, level);
        this.f_21364_ = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 34.0).m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22279_, 0.27D).m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 5.0);
    }

    @Override
    public void m_8107_() {
        // The inherited per-call logic runs first and unchanged; the buff check only adds to it.
        super.m_8107_();

        // Below half health it keeps refreshing its own buffs.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0 && m_21223_() < m_21233_() * 0.5F) {
            // These run when f_19797_ is a multiple of 20, with duration 60, so each refresh
            // arrives before the last instance ends. With 34 maximum health, 16 qualifies but
            // exactly 17 does not, since the test is a strict <. The first effect uses amplifier
            // 1, the second 0.
            m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 1, true, false));
            m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12307_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12310_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12309_; }
}
