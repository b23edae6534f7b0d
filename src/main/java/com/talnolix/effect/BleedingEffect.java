/*
 * Harmful status effect that, on the server only, damages its bearer and sprays block particles;
 * the tick hook runs only when the remaining duration is a multiple of 20, so at most once every
 * 20 ticks.
 */
package com.talnolix.effect;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

/**
 * Bleeding: damage over time, applied once a second on the server, with a
 * spray of block particles.
 */
public class BleedingEffect extends MobEffect {

    public BleedingEffect() {
        super(MobEffectCategory.HARMFUL, 0x8A0E14);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_() instanceof ServerLevel sl) {
            // Damage grows by half a point per amplifier level: amplifier 0 deals 1.0, amplifier 2
            // deals 2.0.
            entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F + amplifier * 0.5F);
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                            Blocks.f_50330_.m_49966_()),
                    entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.6,
                    entity.m_20189_(), 6, 0.2, 0.2, 0.2, 0.05);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 20 == 0;
    }
}
