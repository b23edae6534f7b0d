package com.talnolix.balance;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * The world's health ceiling raised past a thousand.
 *
 * <p>The game holds every mob's maximum health at 1024. The maximum health attribute's upper bound
 * is raised here, once, at common setup.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HealthCap {

    /** The raised maximum health ceiling. */
    public static final double CEILING = 100000.0;

    private static boolean raised;

    private HealthCap() {}

    @SubscribeEvent
    public static void onSetup(FMLCommonSetupEvent event) {
        // Queued with enqueueWork so the attribute is changed on the main thread, not in parallel
        // setup.
        event.enqueueWork(HealthCap::raise);
    }

    /** The ranged attribute's maximum is private; reach it through reflection, once, at setup. */
    static void raise() {
        if (raised) return;
        try {
            if (Attributes.f_22276_ instanceof RangedAttribute ranged) {
                // The field is named by its mapped name, so the helper can resolve it.
                ObfuscationReflectionHelper.setPrivateValue(RangedAttribute.class, ranged, CEILING, "f_22308_");
                // Success is judged by reading the maximum back, not by the absence of an
                // exception.
                raised = ranged.m_147362_() >= CEILING;
            }
        } catch (Exception e) {
            TalnoLix.LOGGER.warn("Shadow Slave: couldn't raise the 1,024 health cap ({}); bosses stay at 1,024",
                    e.toString());
        }
        if (raised) TalnoLix.LOGGER.info("Shadow Slave: creature health may now go past 1,024");
    }

    /** Whether the game's health cap was raised. */
    public static boolean raised() {
        return raised;
    }

    /** The boss health cap: 1024 if not raised, else the configured cap (2048 while the config isn't loaded). */
    public static double cap() {
        if (!raised) return 1024.0;
        try {
            // Before raising the boss cap takes effect, the config must be loaded; reading it
            // earlier throws IllegalStateException.
            return SoulConfig.BOSS_HEALTH_CAP.get();
        } catch (IllegalStateException notLoaded) {
            return 2048.0;
        }
    }
}
