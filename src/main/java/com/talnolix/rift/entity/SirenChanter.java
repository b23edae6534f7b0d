/*
 * A ranged front monster whose arrows each carry two effects. It overrides RangedFront's
 * arrowDamage, interval and tune hooks, and three further hooks return fixed sounds.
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
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class SirenChanter extends RangedFront {
    public SirenChanter(EntityType<? extends SirenChanter> type, Level level) {
        super(type, level);
        this.f_21364_ = 11;
    }

    public static AttributeSupplier.Builder attributes() {
        // Four attributes are overridden on the monster base set, with the lowest first value of
        // the two ranged casters in this package.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 24.0D).m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.26D).m_22268_(Attributes.f_22277_, 36.0D);
    }

    @Override
    protected double arrowDamage() {
        return 3.0D;
    }

    @Override
    protected int interval() {
        // Two less than ShardWraith's 46, with the same 3.0 arrow damage.
        return 44;
    }

    @Override
    protected void tune(Arrow arrow) {
        // Both effects go on every arrow: one for 100 ticks (5 seconds) and one for 50 ticks (2.5
        // seconds), both at amplifier 0.
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19604_, 100, 0));
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 50, 0));
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_11799_;
    }

    protected SoundEvent m_7975_(DamageSource damageSource) {
        // Ignores the damage source, so the hurt sound is always the same.
        return SoundEvents.f_11804_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_11802_;
    }
}
