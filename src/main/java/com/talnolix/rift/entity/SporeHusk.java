/*
 * Defines a slow FrontMonster whose extra behaviour is a death burst: after the base death
 * handling in m_6667_, it sends a cloud of particles and gives two timed effects to living
 * entities around it. The burst only runs when the level is a ServerLevel, and other FrontMonster
 * mobs are spared. It also returns true from the FrontMonster hook scalesWithRank.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Slow melee that bursts into spores on death, afflicting those nearby. */
public class SporeHusk extends FrontMonster {

    @Override protected boolean scalesWithRank() { return true; }

    public SporeHusk(EntityType<? extends SporeHusk> type, Level level) {
        super(type, level);
        this.f_21364_ = 6;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.21)
                .m_22268_(Attributes.f_22277_, 26.0)
                .m_22268_(Attributes.f_22278_, 0.30);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel sl) {
            // Sends 40 particles spread 1.2 across and 0.8 up and down around a point one block
            // above the mob's position.
            sl.m_8767_(ParticleTypes.f_175833_,
                    this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    40, 1.2D, 0.8D, 1.2D, 0.02D);
            // The search box is the mob's bounding box grown by 3 blocks on each side; any entity
            // inside gets both effects for 100 ticks at amplifier 0, with no line-of-sight test.
            for (var e : this.m_9236_().m_6443_(LivingEntity.class,
                    this.m_20191_().m_82400_(3.0D),
                    x -> x != this && !(x instanceof FrontMonster))) {
                e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0));
            }
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12043_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // The DamageSource is ignored, so every kind of damage plays the same hurt sound.
        return SoundEvents.f_12046_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12045_;
    }
}
