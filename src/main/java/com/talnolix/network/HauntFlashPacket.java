/*
 * Tells the receiving client to flash the haunt effect in a given colour. The value travels as one
 * int, and handle forwards it to HauntClient only on the client dist.
 */
package com.talnolix.network;

import com.talnolix.client.HauntClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: flash the haunt effect in colour {@code rgb} for the receiving player. */
public record HauntFlashPacket(int rgb) {

    public static void encode(HauntFlashPacket msg, FriendlyByteBuf buf) {
        // This writes a full four-byte int, so any bits above the low 24 colour bits reach the
        // client unchanged.
        buf.writeInt(msg.rgb);
    }

    public static HauntFlashPacket decode(FriendlyByteBuf buf) {
        return new HauntFlashPacket(buf.readInt());
    }

    public static void handle(HauntFlashPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> HauntClient.flash(msg.rgb));
    }
}
