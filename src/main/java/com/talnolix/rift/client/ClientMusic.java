/*
 * Applies server music packets to one tracked looping sound. Action 1 stops it, action 2 plays a
 * one-shot sound alongside it, and any other action starts a loop for the packet's event unless
 * that same loop is still playing.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.net.BossMusicPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Handles music packets from the server: stops the current track, plays a one-shot sound,
 * or starts a looping track.
 */
public final class ClientMusic {
    private ClientMusic() {}

    private static SoundInstance current;
    /**
     * Event name of current, kept in step with it; stop clears both.
     */
    private static String currentEvent = "";

    private static void stop(Minecraft mc) {
        if (current != null) mc.m_91106_().m_120399_(current);
        current = null;
        currentEvent = "";
    }

    public static void handle(BossMusicPacket m) {
        Minecraft mc = Minecraft.m_91087_();
        // The event name resolves in the ssriftbound namespace for every action, stop included.
        ResourceLocation loc = new ResourceLocation("ssriftbound", m.event());
        switch (m.action()) {
            case 1 -> stop(mc);
            case 2 ->
                    mc.m_91106_().m_120367_(
                            SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(loc), 1.0F, 1.0F));
            default -> {
                // Already looping this event: keep it playing.
                if (current != null && currentEvent.equals(m.event()) && mc.m_91106_().m_120403_(current)) return;
                // A different or finished loop is stopped first, so only one tracked loop plays at
                // a time.
                stop(mc);
                // Stop the vanilla music before starting the loop.
                mc.m_91397_().m_120186_();
                // Looping music at 0.85 volume, relative and unattenuated, so it sounds the same
                // wherever the player stands.
                current = new SimpleSoundInstance(loc,
                        SoundSource.MUSIC, 0.85F, 1.0F,
                        RandomSource.m_216327_(), true, 0,
                        SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
                currentEvent = m.event();
                mc.m_91106_().m_120367_(current);
            }
        }
    }
}
