/*
 * Defines a RangedFront subclass that only fills in the arrow damage, interval and arrow tuning
 * hooks and sets its sounds; it has no behaviour of its own beyond those hooks.
 */
package com.talnolix.rift.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class GloomArcher extends RangedFront {
    /**
     * Sets the inherited f_21364_ field to 10.
     */
    public GloomArcher(EntityType<? extends GloomArcher> type, Level level) { super(type, level); this.f_21364_ = 10; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 24).m_22268_(Attributes.f_22281_, 3)
                .m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22277_, 36);
    }

    @Override protected double arrowDamage() { return 3.0; }
    /**
     * Returns 44, smaller than GloomAcolyte's 55 for the same hook.
     */
    @Override protected int interval() { return 44; }
    /**
     * Each arrow carries two effects, both at amplifier 0: f_216964_ for 100 ticks and f_19615_
     * for 50 ticks.
     */
    @Override protected void tune(net.minecraft.world.entity.projectile.Arrow arrow) {
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19615_, 50, 0));
    }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_12423_; }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_12381_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_12424_; }
}
