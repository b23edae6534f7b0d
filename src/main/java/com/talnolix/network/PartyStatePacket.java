/*
 * Sends the party roster for the HUD from server to client, one entry per member with id, name,
 * health, max health, an online flag and a leader flag. Encode and decode both cap the count at
 * MAX, and each member's fields are written and read in the same order. On the client the decoded
 * list is handed to ClientPartyState.set.
 */
package com.talnolix.network;

import com.talnolix.client.ClientPartyState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the party's members, for the HUD. */
public record PartyStatePacket(List<Member> members) {

    public record Member(UUID id, String name, float health, float maxHealth,
                         boolean online, boolean leader) {
    }

    /**
     * Shared packet with no members, which carries an empty list to ClientPartyState.set.
     */
    public static final PartyStatePacket EMPTY = new PartyStatePacket(List.of());

    private static final int MAX = 16;

    public static void encode(PartyStatePacket msg, FriendlyByteBuf buf) {
        // The count written and the loop bound use the same cap, so with 20 members the count says
        // 16 and exactly 16 entries follow, which keeps decode in step.
        buf.m_130130_(Math.min(MAX, msg.members.size()));
        for (int i = 0; i < Math.min(MAX, msg.members.size()); i++) {
            Member m = msg.members.get(i);
            buf.m_130077_(m.id);
            buf.m_130072_(m.name, 32);
            buf.writeFloat(m.health);
            buf.writeFloat(m.maxHealth);
            buf.writeBoolean(m.online);
            buf.writeBoolean(m.leader);
        }
    }

    public static PartyStatePacket decode(FriendlyByteBuf buf) {
        int n = Math.min(MAX, buf.m_130242_());
        List<Member> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new Member(buf.m_130259_(), buf.m_130136_(32),
                    buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean()));
        }
        return new PartyStatePacket(list);
    }

    public static void handle(PartyStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPartyState.set(msg.members));
    }
}
