package com.talnolix.network;

import com.talnolix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: open the spell screen. The two flags say whether the screen offers
 *  accepting ({@code allowAccept}) and taking the chance ({@code allowChance}). */
public record OpenSpellScreenPacket(boolean allowAccept, boolean allowChance) {

    /**
     * Two booleans in fixed order; swapping them here or in decode swaps the screen's options.
     */
    public static void encode(OpenSpellScreenPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.allowAccept);
        buf.writeBoolean(msg.allowChance);
    }

    public static OpenSpellScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenSpellScreenPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(OpenSpellScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client; on a server the call is skipped.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openSpellScreen(msg.allowAccept, msg.allowChance));
    }
}
