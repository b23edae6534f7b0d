package com.talnolix.network;

import com.talnolix.client.NightmareCallScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a Second Nightmare call. Mode 0 opens the countdown screen for call {@code id}
 * ({@code from} is the caller), 1 updates its count and time, 2 closes it. {@code joined} out of
 * {@code max} is the group so far. The answer goes back as a {@link NightmareAnswerPacket}.
 */
public record NightmareCallPacket(int mode, long id, Component from, int tier, int seconds,
                                  int joined, int max) {

    public static void encode(NightmareCallPacket p, FriendlyByteBuf buf) {
        // Every mode carries every field, so a close (mode 2) still sends the caller, the tier and
        // the counts.
        buf.m_130130_(p.mode);
        buf.writeLong(p.id);
        // The caller goes as a Component, so the name arrives with its styling intact.
        buf.m_130083_(p.from);
        buf.m_130130_(p.tier);
        buf.m_130130_(p.seconds);
        buf.m_130130_(p.joined);
        buf.m_130130_(p.max);
    }

    /**
     * The reads follow encode's order: mode, id, caller, tier, seconds, joined, max.
     */
    public static NightmareCallPacket decode(FriendlyByteBuf buf) {
        return new NightmareCallPacket(buf.m_130242_(), buf.readLong(), buf.m_130238_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(NightmareCallPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The screen code runs only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NightmareCallScreen.onPacket(p));
    }
}
