/*
 * Creates the mod's single SimpleChannel and registers every message class on it, each with an
 * encoder, a decoder, a handler and the one direction it may travel. Two helpers send a message
 * from the server to all players or to one player. init must run before any message is sent or
 * received, because a class that is not registered has no id on the channel. Client and server
 * accept each other only when both report the same protocol string.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.Riftbound;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The network channel and every packet it carries. */
public final class RiftNet {

    /**
     * Both sides compare this string, and a peer with a different value is refused. Change it
     * whenever a packet layout or the registration order changes.
     */
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Riftbound.id("main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    private RiftNet() {}

    public static void init() {
        // Ids are handed out in call order starting at 0: GatePopup gets 0, ActiveKeyPacket 1, and
        // so on up to NameTagPacket 9. Inserting or moving a registration shifts every later id,
        // so client and server must register in the same order.
        int id = 0;
        // The direction argument limits which way each message may travel. PLAY_TO_CLIENT messages
        // carry server notices and state, and PLAY_TO_SERVER messages carry player requests.
        CHANNEL.registerMessage(id++, GatePopup.class,
                GatePopup::encode, GatePopup::decode, GatePopup::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, ActiveKeyPacket.class,
                ActiveKeyPacket::encode, ActiveKeyPacket::decode, ActiveKeyPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BossMusicPacket.class,
                BossMusicPacket::encode, BossMusicPacket::decode, BossMusicPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SkillSyncPacket.class,
                SkillSyncPacket::encode, SkillSyncPacket::decode, SkillSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SkillSpendPacket.class,
                SkillSpendPacket::encode, SkillSpendPacket::decode, SkillSpendPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, WeaveSyncPacket.class,
                WeaveSyncPacket::encode, WeaveSyncPacket::decode, WeaveSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, WeaveActionPacket.class,
                WeaveActionPacket::encode, WeaveActionPacket::decode, WeaveActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, OpenScreenPacket.class,
                OpenScreenPacket::encode, OpenScreenPacket::decode, OpenScreenPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SkillCdPacket.class,
                SkillCdPacket::encode, SkillCdPacket::decode, SkillCdPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, NameTagPacket.class,
                NameTagPacket::encode, NameTagPacket::decode, NameTagPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void sendToAll(Object message) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), message);
    }

    /**
     * The PLAYER target takes the player through a supplier, and the message must be one of the
     * classes registered in init.
     */
    public static void sendTo(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
