/*
 * Registers the /riftbound ability command, which lists the calling player's equipped memory
 * actives in chat. It prints a header, and then either a "none" line or a title line and a
 * description line for each active. The description is built from two translation keys: one named
 * after the active's arch and one after its elem. The command result is the number of actives
 * listed, or 0 when there are none or when no player ran it.
 */
package com.talnolix.rift.active;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /riftbound ability — lists the player's equipped memory actives with their descriptions. Ungated. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class ActiveCommands {

    private ActiveCommands() {}

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // No permission requirement is set, so any command source can run it.
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("ability").executes(ctx -> {
                    ServerPlayer p;
                    // Getting the player throws when the source is not a player, for example the
                    // server console, and the command then returns 0 without output.
                    try { p = ctx.getSource().m_81375_(); } catch (Exception ex) { return 0; }
                    List<ResourceLocation> act = MemoryActives.equipped(p);
                    p.m_213846_(Component.m_237115_("ssriftbound.mactive.header")
                            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
                    if (act.isEmpty()) {
                        p.m_213846_(Component.m_237115_("ssriftbound.mactive.none").m_130940_(ChatFormatting.GRAY));
                        return 0;
                    }
                    for (ResourceLocation id : act) {
                        MemoryActiveData.Spec s = MemoryActiveData.spec(id);
                        p.m_213846_(MemoryActives.title(id).m_130940_(ChatFormatting.LIGHT_PURPLE));
                        p.m_213846_(Component.m_237113_("  ")
                                .m_7220_(Component.m_237115_("ssriftbound.mactive.arch." + s.arch() + ".desc"))
                                .m_130946_(" ").m_7220_(Component.m_237115_("ssriftbound.mactive.elem." + s.elem() + ".desc"))
                                .m_130940_(ChatFormatting.GRAY));
                    }
                    // The command result is the number of actives shown.
                    return act.size();
                })));
    }
}
