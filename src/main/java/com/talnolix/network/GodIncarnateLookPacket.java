package com.talnolix.network;

import com.talnolix.client.godincarnate.GodIncarnateLookClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: whether {@code entityId} shows the God Incarnate look, with its body
 *  {@code form} and eye {@code glow} (each sent as a byte). */
public record GodIncarnateLookPacket(int entityId, boolean shown, int form, int glow) {

    /**
     * Form and glow go out as single bytes: only the low 8 bits survive, and readByte
     * sign-extends, so 200 arrives as -56.
     */
    public static void encode(GodIncarnateLookPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeBoolean(p.shown);
        buf.writeByte(p.form);
        buf.writeByte(p.glow);
    }

    public static GodIncarnateLookPacket decode(FriendlyByteBuf buf) {
        return new GodIncarnateLookPacket(buf.m_130242_(), buf.readBoolean(), buf.readByte(), buf.readByte());
    }

    public static void handle(GodIncarnateLookPacket p, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GodIncarnateLookClient.onPacket(p));
    }
}
