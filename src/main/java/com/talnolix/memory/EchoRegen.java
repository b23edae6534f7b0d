/*
 * Heals server-side living entities tagged as echoes by a configured percentage of their maximum
 * health at a configured interval in seconds, with occasional particles.
 */
package com.talnolix.memory;

import com.talnolix.config.SoulConfig;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodically restores a little health to Echoes. Cadence and percentage are server-config
 * ({@link SoulConfig}) so they can be tuned (or disabled) per pack.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EchoRegen {

    private EchoRegen() {
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || !entity.m_6084_()) {
            return;
        }
        int seconds = SoulConfig.ECHO_REGEN_SECONDS.get();
        // Adding the entity id to its tick count staggers echoes onto different ticks; with 5
        // seconds the period is 100 ticks.
        if ((entity.f_19797_ + entity.m_19879_()) % (seconds * 20) != 0) {
            return;
        }
        if (!entity.m_19880_().contains("shadowslave.echo")) {
            return;
        }
        double percent = SoulConfig.ECHO_REGEN_PERCENT.get();
        // A percent of zero or less disables healing, and entities already at full health are
        // skipped.
        if (percent <= 0.0D || entity.m_21223_() >= entity.m_21233_()) {
            return;
        }
        // The heal is at least 0.5: with 20 max health at 2 percent it would be 0.4, so 0.5 is
        // used.
        float healAmount = (float) Math.max(0.5D, entity.m_21233_() * percent / 100.0D);
        entity.m_5634_(healAmount);

        // Only about one heal in three shows particles.
        if (entity.m_9236_() instanceof ServerLevel level && entity.m_217043_().m_188503_(3) == 0) {
            level.m_8767_(ParticleTypes.f_123748_,
                    entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.7D, entity.m_20189_(),
                    2, 0.3D, 0.3D, 0.3D, 0.0D);
        }
    }
}
