/*
 * Defines a FrontMonster melee type whose successful attacks add a status effect and raise the
 * target's m_146891_ count, with a ceiling tied to m_146888_(). The constructor sets the inherited
 * field f_21364_ to 12. attributes() builds five values on Monster.m_33035_().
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

/** Frost melee front: hits slow and chill the target. */
public class IceWraith extends FrontMonster {

    public IceWraith(EntityType<? extends IceWraith> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0).m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.28D).m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Both steps need the inherited attack to return true against a LivingEntity. Otherwise
        // nothing is added and the result is still passed back.
        if (hit && target instanceof LivingEntity le) {
            // 80 ticks is 4 seconds, at amplifier 1, one level above base. The following min()
            // gives the smaller of count + 40 and m_146888_() + 60. With 60 and 140 that is
            // min(100, 200) = 100. With 190 and 140 it is min(230, 200) = 200. A count already
            // above the ceiling is set to the ceiling.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
            // Add freeze ticks, capped a little past the freezing threshold.
            le.m_146917_(Math.min(le.m_146891_() + 40, le.m_146888_() + 60));
        }
        return hit;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12476_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12478_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12477_; }
}
