/*
 * Defines a FrontMonster that applies one effect on each landed hit, along with its fixed stats
 * and sounds.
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

public class TomeMimic extends FrontMonster {
    public TomeMimic(EntityType<? extends TomeMimic> type, Level level) { super(type, level); f_21364_ = 5; }
    /**
     * Only four attribute pairs, with no f_22284_. Its f_22279_ of 0.38 is the highest of the
     * front monsters in this set, while its first value, 14.0, is the lowest.
     */
    public static AttributeSupplier.Builder attributes() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 14.0).m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22279_, 0.38).m_22268_(Attributes.f_22277_, 28.0); }
    /**
     * f_19613_ for 100 ticks is applied only on a hit against a LivingEntity. The hit result from
     * super is returned unchanged.
     */
    @Override public boolean m_7327_(Entity target) { boolean hit = super.m_7327_(target); if (hit && target instanceof LivingEntity le) le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0)); return hit; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11713_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11714_; }
    /**
     * Returns the same event as m_7975_, so both hooks play f_11714_.
     */
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11714_; }
}
