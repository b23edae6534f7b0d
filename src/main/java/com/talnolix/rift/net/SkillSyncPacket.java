/*
 * Carries the server's skill state to the client as a compound tag, along with a trees string and
 * a flag saying whether that string holds the serialized trees. ClientSkills.apply receives the
 * whole record on the client main thread.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.client.ClientSkills;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server skill state and, optionally, the serialized trees. */
public record SkillSyncPacket(boolean withTrees, String trees, CompoundTag state) {

    /**
     * The same figure is passed to both the write and the read of trees, so the two sides agree.
     */
    private static final int MAX = 1_048_576;

    public static void encode(SkillSyncPacket msg, FriendlyByteBuf buf) {
        // trees is written even when withTrees is false, so the three fields always appear in a
        // fixed order for decode.
        buf.writeBoolean(msg.withTrees);
        buf.m_130072_(msg.trees, MAX);
        buf.m_130079_(msg.state);
    }

    public static SkillSyncPacket decode(FriendlyByteBuf buf) {
        boolean withTrees = buf.readBoolean();
        String trees = buf.m_130136_(MAX);
        CompoundTag state = buf.m_130260_();
        // A missing state tag is replaced with an empty CompoundTag, so the client never receives
        // a null state.
        return new SkillSyncPacket(withTrees, trees, state == null ? new CompoundTag() : state);
    }

    public static void handle(SkillSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSkills.apply(msg)));
        ctx.get().setPacketHandled(true);
    }
}
