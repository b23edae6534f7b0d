/*
 * Sea mob that gives itself a hidden speed effect while its current target is below half health,
 * checked every 10 ticks on the server. All other behaviour comes from SeaMonster, and it
 * overrides only the hurt and death sounds.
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

/** Sea hunter that speeds up once its target is badly hurt. */
public class ReefGnasher extends SeaMonster {
    public ReefGnasher(EntityType<? extends ReefGnasher> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 1.3)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The test is strictly below half: a target with 20 max health qualifies at 9.5 but not at
        // 10. The 30-tick effect at amplifier 1 outlasts the 10-tick check spacing, so it runs
        // without gaps while the condition holds.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 10 == 0
                && this.m_5448_() != null && this.m_5448_().m_21223_() < this.m_5448_().m_21233_() * 0.5f) {
            // target below half health: press the attack
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 1, true, false));
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_11804_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11802_; }
}
