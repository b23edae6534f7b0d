/*
 * Sends the client a map from marked entity ids to mark stack counts, which
 * ClientPacketHandler.handleFearMarks receives. The map goes out as a count, then id and count
 * pairs in the map's iteration order. decode rebuilds it into a HashMap, so that order is not
 * kept.
 */
package com.talnolix.network;

import com.talnolix.client.ClientPacketHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: marked entities, keyed by entity id with their mark stack count
 * (sent as a byte).
 */
public record FearMarksPacket(Map<Integer, Integer> marks) {
    public static void encode(FearMarksPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.marks.size());
        msg.marks.forEach((id, stacks) -> {
            buf.m_130130_(id);
            // Stacks travel as one signed byte, so counts above 127 come back negative: 200 is
            // read as -56.
            buf.writeByte(stacks);
        });
    }

    public static FearMarksPacket decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        Map<Integer, Integer> marks = new HashMap<>();
        for (int i = 0; i < size; i++) {
            int id = buf.m_130242_();
            // If the same id appears twice on the wire, the last value read replaces the earlier
            // one.
            marks.put(id, (int) buf.readByte());
        }
        return new FearMarksPacket(marks);
    }

    public static void handle(FearMarksPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleFearMarks(msg.marks));
    }
}
