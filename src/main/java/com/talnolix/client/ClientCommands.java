/*
 * Registers a client-side /ssclient command tree with four subcommands when Forge fires
 * RegisterClientCommandsEvent. The guide, journal and wings subcommands call each screen's
 * openSoon. The mining subcommand posts a MiningFix report to the local player's chat.
 */
package com.talnolix.client;

import com.talnolix.client.wings.WingsScreen;
import com.talnolix.debug.MiningFix;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side commands under /ssclient; they run in the client. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientCommands {

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("ssclient")
                        .then(Commands.m_82127_("guide").executes(ctx -> {
                            GuideScreen.openSoon();
                            // Returning 1 tells the command dispatcher the command succeeded.
                            return 1;
                        }))
                        .then(Commands.m_82127_("journal").executes(ctx -> {
                            JournalScreen.openSoon();
                            return 1;
                        }))
                        .then(Commands.m_82127_("wings").executes(ctx -> {
                            WingsScreen.openSoon();
                            return 1;
                        }))
                        // Sends the client's mining report to the player's own chat.
                        .then(Commands.m_82127_("mining").executes(ctx -> {
                            var mc = Minecraft.m_91087_();
                            // Without a local player there is no chat to post to, so it returns 0.
                            if (mc.f_91074_ == null) {
                                return 0;
                            }
                            mc.f_91074_.m_213846_(
                                    MiningFix.report(mc.f_91074_, "client"));
                            return 1;
                        })));
    }

    /**
     * Only static members, so no instances are made.
     */
    private ClientCommands() {}
}
