/*
 * Defines one front-monster type with a constructor value, a four-value attribute builder, an
 * attack override adding a short effect after a landed hit, and fixed sounds.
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

/** Melee monster with no explosion; its hits inflict a short debuff. */
public class DuskCreeper extends FrontMonster {

    public DuskCreeper(EntityType<? extends DuskCreeper> type, Level level) {
        super(type, level);
        // Sets the inherited per-type field; the other types in this document use values from 9 to
        // 26.
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        // Sets only four values, one fewer than the other builders here, so the slot they add last
        // keeps its Monster default.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 34.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 30.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The inherited attack decides the hit, and its result is returned unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // 100 ticks at amplifier 0: the effect's first level for five seconds.
            le.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));
        }
        return hit;
    }

    /**
     * Each sound override returns one fixed event, and the one taking a damage source ignores it.
     */
    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11899_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11849_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11900_; }
}
