/*
 * Defines a sturdier rank-scaling melee monster on FrontMonster, with the highest f_22276_ of the
 * small abyss mobs shown and a small f_22278_ value. Each hit on a living target adds two timed
 * effects, and it spawns an idle particle on some ticks and has fixed sounds.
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

public class AbyssThrall extends FrontMonster {
    @Override protected boolean scalesWithRank() { return true; }
    public AbyssThrall(EntityType<? extends AbyssThrall> type, Level level) {
        super(type, level); this.f_21364_ = 12;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 42.0)
                .m_22268_(Attributes.f_22281_, 6.0).m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 32.0).m_22268_(Attributes.f_22278_, 0.2);
    }
    @Override
    public boolean m_7327_(Entity target) {
        // The parent decides whether the attack lands, and that boolean is passed back as is; the
        // effects below are only a side effect of a successful hit.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Two effects are added in turn: 80 ticks of the first and 40 ticks of the second,
            // both at amplifier 0, which is level I.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0));
            le.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0));
        }
        return hit;
    }
    @Override
    public void m_8107_() {
        super.m_8107_();
        // The particle is skipped where f_46443_ is false, so server ticks run only the inherited
        // step; a m_188503_(4) roll of 0 thins it further.
        if (this.m_9236_().f_46443_ && this.f_19796_.m_188503_(4) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123760_, this.m_20208_(0.6), this.m_20187_(), this.m_20262_(0.6), 0, 0.03, 0);
        }
    }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12598_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12608_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12603_; }
}
