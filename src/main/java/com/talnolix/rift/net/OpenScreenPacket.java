/*
 * Server-to-client request that makes the client open its skills screen through
 * SkillKeys.openSkills.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.client.SkillKeys;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Asks the client to open the skills screen. */
public record OpenScreenPacket(int which) {

    /**
     * The value is written as one byte and read back signed by decode.
     */
    public static void encode(OpenScreenPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.which);
    }

    public static OpenScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenScreenPacket(buf.readByte());
    }

    public static void handle(OpenScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The supplier returns the method reference itself, and DistExecutor runs it only on a
        // client, on the main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> SkillKeys::openSkills));
        ctx.get().setPacketHandled(true);
    }
}
