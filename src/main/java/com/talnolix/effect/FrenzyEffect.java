/*
 * Marker effect whose only behavior is cosmetic particles; Frenzy stores its stack count in this
 * effect's amplifier as stacks minus one.
 */
package com.talnolix.effect;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Frenzy — the stack marker used by {@link Frenzy}; only spawns particles on the client. */
public class FrenzyEffect extends MobEffect {

    public FrenzyEffect() {
        super(MobEffectCategory.HARMFUL, 0xF2D27A);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Ticks run every tick, but particles spawn only on the client and only on a one-in-four
        // roll, so roughly every fourth tick.
        if (entity.m_9236_().f_46443_ && entity.m_217043_().m_188503_(4) == 0) {
            entity.m_9236_().m_7106_(ParticleTypes.f_175828_,
                    entity.m_20208_(0.6), entity.m_20187_(), entity.m_20262_(0.6), 0, 0.05, 0);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}
