/*
 * Tells a client to start a cooldown display for a named ability, lasting a given number of ticks.
 * ClientCooldowns.start handles it on the client main thread.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.client.ClientCooldowns;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Starts a client-side cooldown display on one ability. */
public record SkillCdPacket(String ability, int ticks) {

    /**
     * The ability string goes first and the tick count second, and decode reads them in this
     * order.
     */
    public static void encode(SkillCdPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.ability);
        buf.m_130130_(msg.ticks);
    }

    public static SkillCdPacket decode(FriendlyByteBuf buf) {
        return new SkillCdPacket(buf.m_130277_(), buf.m_130242_());
    }

    /**
     * Only a client acts on this; the record accessors pass the two fields straight to
     * ClientCooldowns.start.
     */
    public static void handle(SkillCdPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientCooldowns.start(msg.ability(), msg.ticks())));
        ctx.get().setPacketHandled(true);
    }
}
