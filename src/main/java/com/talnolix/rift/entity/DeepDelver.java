/*
 * Defines one front-monster type with a constructor value, a static attribute builder, an attack
 * override that adds a status effect after a landed hit, and three fixed sound choices.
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

/** Armoured melee monster whose hits inflict a lingering debuff. */
public class DeepDelver extends FrontMonster {

    public DeepDelver(EntityType<? extends DeepDelver> type, Level level) {
        super(type, level);
        // Sets the inherited per-type field; the other types in this document use values from 9 to
        // 26.
        this.f_21364_ = 11;
    }

    public static AttributeSupplier.Builder attributes() {
        // Starts from the Monster default builder and overrides five base values; any attribute
        // not set here keeps its Monster default.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 34.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 30.0)
                .m_22268_(Attributes.f_22284_, 3.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The inherited attack runs first and its result is returned unchanged, so the effect
        // never decides whether the hit counts.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // 100 ticks is five seconds at 20 ticks a second; amplifier 1 is the effect's second
            // level.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 100, 1));
        }
        return hit;
    }

    /**
     * Each sound override returns one fixed event, and the one taking a damage source ignores it.
     */
    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12307_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12310_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12309_; }
}
