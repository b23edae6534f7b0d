/*
 * Defines a FrontMonster subclass with six attribute values, sound overrides and an attack hook
 * that only adds to the inherited attack.
 */
package com.talnolix.rift.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class GeodeBrute extends FrontMonster {
    /**
     * Sets the inherited f_21364_ field to 18 after the super constructor runs.
     */
    public GeodeBrute(EntityType<? extends GeodeBrute> type, Level level) { super(type, level); this.f_21364_ = 18; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 90).m_22268_(Attributes.f_22281_, 11)
                .m_22268_(Attributes.f_22279_, 0.22).m_22268_(Attributes.f_22277_, 30)
                .m_22268_(Attributes.f_22284_, 9.0).m_22268_(Attributes.f_22278_, 0.6);
    }

    /**
     * The superclass attack runs first. The f_19613_ effect, 80 ticks at amplifier 0, is added
     * only when that attack returned true and the target is a LivingEntity. The original result is
     * returned unchanged, so non-living targets get only the base hit.
     */
    @Override public boolean m_7327_(Entity t) {
        boolean hit = super.m_7327_(t);
        if (hit && t instanceof LivingEntity le) le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0));
        return hit;
    }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_12008_; }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_12008_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_12059_; }
}
