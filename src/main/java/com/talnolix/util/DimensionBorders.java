package com.talnolix.util;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.nightmare.ModDimensions;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps the Nightmare and the Dream Realm on world borders of their own. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class DimensionBorders {

    /** The full-size world border, centred on the origin. */
    private static final double FULL = 5.9999968E7D;

    /**
     * The dimensions whose border is reset and whose border damage is cancelled.
     */
    private static final List<ResourceKey<Level>> OWN =
            List.of(ModDimensions.NIGHTMARE, DreamDimensions.DREAM_REALM);

    public static boolean enabled() {
        return SoulConfig.OWN_WORLD_BORDER.get();
    }

    /** Is this one of the dimensions with a border of its own? */
    public static boolean isOwn(net.minecraft.world.level.Level level) {
        return OWN.contains(level.m_46472_());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (enabled()) apply(event.getServer());
    }

    /** Re-checked about once a second. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of every 20th server tick, offset to 7 within the cycle.
        if (event.phase == TickEvent.Phase.END
                && event.getServer().m_129921_() % 20 == 7 && enabled()) apply(event.getServer());
    }

    public static void apply(MinecraftServer server) {
        for (ResourceKey<Level> key : OWN) {
            ServerLevel level = server.m_129880_(key);
            if (level == null) continue;
            WorldBorder border = level.m_6857_();
            // Skips a border already at full size, centred on the origin and not resizing, so no
            // packet is sent each second.
            if (border.m_61959_() == FULL && border.m_6347_() == 0
                    && border.m_6345_() == 0 && border.m_61960_() <= 0) continue;
            // Every call leaves the border centred on the origin at full size, which is exactly
            // what the check above skips on.
            border.m_61949_(0, 0);
            border.m_61917_(FULL);
            // Logged at debug level because this can fire repeatedly if something keeps changing
            // the border.
            TalnoLix.LOGGER.debug("Reset the world border of {} (it follows the Overworld's otherwise)",
                    key.m_135782_());
            // Push the new border to the players already in the level.
            for (ServerPlayer player : level.m_6907_())
                player.f_8906_.m_9829_(new ClientboundInitializeBorderPacket(border));
        }
    }

    /** Outside-border damage is cancelled in these dimensions. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Cancels only outside-border damage, only in OWN dimensions, and only while the config
        // option is on.
        if (event.getSource().m_276093_(DamageTypes.f_286973_)
                && isOwn(event.getEntity().m_9236_()) && enabled()) event.setCanceled(true);
    }

    private DimensionBorders() {}
}
