/*
 * Defines a melee monster on FrontMonster that opts into rank scaling. It supplies its base
 * attribute values through a static builder and adds an effect to living targets it hits. It also
 * spawns a particle on some ticks and returns fixed sounds for its three sound hooks.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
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

public class AbyssHound extends FrontMonster {
    @Override protected boolean scalesWithRank() { return true; }
    public AbyssHound(EntityType<? extends AbyssHound> type, Level level) {
        super(type, level); this.f_21364_ = 10;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 5.0).m_22268_(Attributes.f_22279_, 0.38)
                .m_22268_(Attributes.f_22277_, 34.0);
    }
    @Override
    public boolean m_7327_(Entity target) {
        // The inherited result is computed first and returned unchanged, so the extra effect is
        // added only when that call reports a hit on a LivingEntity and never changes whether the
        // attack counts.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // MobEffectInstance takes a duration in ticks and a zero-based amplifier, so 60 and 1
            // mean three seconds at level II.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
        }
        return hit;
    }
    @Override
    public void m_8107_() {
        super.m_8107_();
        // super runs first so the base per-tick behaviour is untouched; the particle is spawned
        // only where f_46443_ holds and the m_188503_(5) roll comes back 0.
        if (this.m_9236_().f_46443_ && this.f_19796_.m_188503_(5) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123789_, this.m_20208_(0.6), this.m_20187_(), this.m_20262_(0.6), 0, 0.02, 0);
        }
    }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12619_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12621_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12618_; }
}
