/*
 * Sends a gold, bold title line and four gray lines to a server player the first time they log in.
 * A boolean flag stored in a nested compound of the player's persistent data marks that the
 * greeting was given, so later logins return early.
 */
package com.talnolix.notice;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The few lines a brand-new player is shown, delivered once on their first
 * join. The flag is kept in the player's persisted NBT.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Welcome {

    static final String KEY = "shadowslave_welcomed";

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login events for non-server players are ignored.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        CompoundTag root = sp.getPersistentData();
        // The nested compound is created if absent, so the flag always has a parent compound to be
        // written into.
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag per = root.m_128469_("PlayerPersisted");
        if (per.m_128471_(KEY)) return; // already welcomed
        // The flag is set before any message is sent, so the greeting is marked as given even if
        // sending fails partway.
        per.m_128379_(KEY, true);

        sp.m_213846_(Component.m_237115_("welcome.shadowslave.title")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Reads the translation keys line_1 through line_4, in order.
        for (int i = 1; i <= 4; i++) {
            sp.m_213846_(Component.m_237115_("welcome.shadowslave.line_" + i)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    private Welcome() {}
}
