/*
 * Runs client-side at the end of each client tick, once a local player exists. It first ticks
 * three screen helpers, then drains the queued presses of each key binding. Each press either
 * sends a UseAbilityPacket with a slot number or a SoulSeaActionPacket to the server, or opens a
 * client screen. Last, if the player's soul data has the IRON_OATH or THE_RELENTLESS aspect at
 * SLEEPER rank or above, it applies the sprint restriction. The bindings polled here are the same
 * sixteen that ClientModEvents.registerKeys registers.
 */
package com.talnolix.client;

import com.talnolix.client.wings.WingsScreen;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import com.talnolix.network.UseAbilityPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** {@link #onClientTick} polls key bindings from the client tick loop. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ClientForgeEvents {

    /**
     * Private constructor, since the class only carries static event handlers.
     */
    private ClientForgeEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both the START and END phases, so keeping only END makes every
        // poll below happen once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Before a world is joined there is no local player, and this return then skips the screen
        // ticks as well as all key polling.
        if (player == null) {
            return;
        }

        // The helpers tick before the keys are read, so a screen opened by a key later in this
        // tick is first ticked on the next tick.
        GuideScreen.tick(mc);
        JournalScreen.tick(mc);
        WingsScreen.tick(mc);

        // Ability hotkeys (slots 0-4).
        while (KeyBindings.ABILITY_1.m_90859_()) {
            // Each true result of m_90859_ sends one packet, so several presses counted in one
            // tick send several packets. ABILITY_n maps to slot n-1.
            ModNetwork.sendToServer(new UseAbilityPacket(0));
        }
        while (KeyBindings.ABILITY_2.m_90859_()) {
            ModNetwork.sendToServer(new UseAbilityPacket(1));
        }
        while (KeyBindings.ABILITY_3.m_90859_()) {
            ModNetwork.sendToServer(new UseAbilityPacket(2));
        }
        while (KeyBindings.ABILITY_4.m_90859_()) {
            ModNetwork.sendToServer(new UseAbilityPacket(3));
        }
        while (KeyBindings.ABILITY_5.m_90859_()) {
            ModNetwork.sendToServer(new UseAbilityPacket(4));
        }
        // Belt (packet slot 21).
        while (KeyBindings.BELT.m_90859_()) {
            // Slot 21 lies outside the five slots that ClientSoulState's HUD arrays track.
            ModNetwork.sendToServer(new UseAbilityPacket(21));
        }

        // Soul Sea — client-side only.
        while (KeyBindings.SOUL_SEA.m_90859_()) {
            // No packet is sent here; a new SoulSeaScreen is built for each counted press and
            // passed to mc.m_91152_.
            mc.m_91152_(new SoulSeaScreen());
        }
        // Stats screen.
        while (KeyBindings.STATS.m_90859_()) {
            // StatWindowScreen is built with a null argument here.
            mc.m_91152_(new StatWindowScreen(null));
        }
        // In-game Guide (client-side).
        while (KeyBindings.GUIDE.m_90859_()) {
            GuideScreen.open();
        }
        // Journal (client-side).
        while (KeyBindings.JOURNAL.m_90859_()) {
            JournalScreen.open();
        }
        // Aspect transformation (slot 9).
        while (KeyBindings.TRANSFORM.m_90859_()) {
            ModNetwork.sendToServer(new UseAbilityPacket(9));
        }
        // Dream Walk — shift + key = slot 11; plain key = slot 10.
        while (KeyBindings.DREAM_WALK.m_90859_()) {
            // The null test makes infuse false when mc.f_91074_ is absent. If m_6144_ returns true
            // the packet carries 11, otherwise 10.
            boolean infuse = mc.f_91074_ != null && mc.f_91074_.m_6144_();
            ModNetwork.sendToServer(new UseAbilityPacket(infuse ? 11 : 10));
        }
        // Wings screen (client-side).
        while (KeyBindings.WINGS.m_90859_()) {
            WingsScreen.open();
        }
        // Swap aspect (slot 12).
        while (KeyBindings.SWAP_ASPECT.m_90859_()) {
            ModNetwork.sendToServer(new UseAbilityPacket(12));
        }
        // Yamato art — plain key = slot 13; shift + key = slot 14.
        while (KeyBindings.YAMATO_ART.m_90859_()) {
            // Same pattern as Dream Walk: m_6144_ true gives slot 14, false gives 13.
            boolean mode = mc.f_91074_ != null && mc.f_91074_.m_6144_();
            ModNetwork.sendToServer(new UseAbilityPacket(mode ? 14 : 13));
        }
        // Echoes — toggle echo summoning.
        while (KeyBindings.ECHOES.m_90859_()) {
            // Echo toggling uses the action packet with a fixed argument of 0 rather than an
            // ability slot.
            ModNetwork.sendToServer(new SoulSeaActionPacket(
                    SoulSeaActionPacket.Action.TOGGLE_ECHOES, 0));
        }

        // Iron Oath / the Relentless at Sleeper rank or above: sprinting is
        // cancelled and the sprint key is released every tick.
        com.talnolix.soul.SoulDataHelper.get(player).ifPresent(data -> {
            // If SoulDataHelper.get yields nothing, this lambda never runs. Both tests must pass,
            // so an IRON_OATH player below SLEEPER is unaffected. Calling equals on the constants
            // means a null aspect simply fails the test.
            if ((com.talnolix.aspect.Aspects.IRON_OATH.equals(data.getAspect())
                    || com.talnolix.aspect.Aspects.THE_RELENTLESS.equals(data.getAspect()))
                    && data.getRank().atLeast(com.talnolix.soul.Rank.SLEEPER)) {
                if (player.m_20142_()) {
                    player.m_6858_(false);
                }
                // This runs on every tick the condition holds, even when the m_20142_ test above
                // is false.
                mc.f_91066_.f_92091_.m_7249_(false);
            }
        });
    }
}
