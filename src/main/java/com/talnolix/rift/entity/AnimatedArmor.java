/*
 * Defines a slow, heavily armoured FrontMonster that does not override scalesWithRank, so the
 * inherited setting applies. Its builder pairs 12.0 f_22284_ and 0.8 f_22278_ with the lowest
 * f_22279_ here, 0.20. Every hit on a living target adds an extra push, and three fixed sounds are
 * returned.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class AnimatedArmor extends FrontMonster {
    public AnimatedArmor(EntityType<? extends AnimatedArmor> type, Level level) {
        super(type, level); this.f_21364_ = 14;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22281_, 9.0).m_22268_(Attributes.f_22279_, 0.20)
                .m_22268_(Attributes.f_22277_, 28.0).m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22278_, 0.8);
    }
    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The extra push has strength 1.1 and uses this entity's m_20185_ and m_20189_ minus the
        // target's as its direction arguments. It only follows a hit that the parent reports.
        if (hit && target instanceof LivingEntity le) le.m_147240_(1.1, this.m_20185_() - le.m_20185_(), this.m_20189_() - le.m_20189_());
        return hit;
    }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12010_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12008_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12059_; }
}
