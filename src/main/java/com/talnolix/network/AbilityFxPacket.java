/*
 * Carries one ability-effect event from server to clients, where handle passes it to FxPlayer.
 * encode and decode must mirror each other field for field, because the buffer holds no field
 * tags. The entry string is capped at 64 characters on both sides. The three vectors are narrowed
 * to floats by writeVec and widened back by readVec.
 */
package com.talnolix.network;

import com.talnolix.client.fx.FxPlayer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → clients: an aspect's ability fired — play its effect. Carries the acting
 * player, the aspect and entry, the duration, origin, target position, target entity
 * id and look vector; vectors are sent as floats.
 */
public record AbilityFxPacket(int playerId, ResourceLocation aspect, String entry,
                               int duration, Vec3 origin, Vec3 target, int targetId, Vec3 look) {
    public static void encode(AbilityFxPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.playerId);
        buf.m_130085_(msg.aspect);
        buf.m_130072_(msg.entry, 64);
        buf.m_130130_(msg.duration);
        writeVec(buf, msg.origin);
        writeVec(buf, msg.target);
        // targetId is written as a plain four-byte int, unlike the other ints, so decode must read
        // it with readInt at this same position.
        buf.writeInt(msg.targetId);
        writeVec(buf, msg.look);
    }

    public static AbilityFxPacket decode(FriendlyByteBuf buf) {
        return new AbilityFxPacket(buf.m_130242_(), buf.m_130281_(), buf.m_130136_(64),
                buf.m_130242_(), readVec(buf), readVec(buf), buf.readInt(), readVec(buf));
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        // Narrowing to float loses precision at large coordinates: 30000000.5 comes back as
        // 30000000.0, because floats near that value are spaced 2 apart.
        buf.writeFloat((float) v.f_82479_);
        buf.writeFloat((float) v.f_82480_);
        buf.writeFloat((float) v.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(AbilityFxPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested lambda keeps the client-only FxPlayer class from loading on a dedicated
        // server, where nothing runs.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FxPlayer.onPacket(msg));
    }
}
