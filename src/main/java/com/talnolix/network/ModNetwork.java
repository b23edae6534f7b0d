/*
 * Sets up one Forge SimpleChannel for the mod and registers its packet types on it, giving each a
 * message id from a counter that rises by one per registration, so the ids follow nothing but the
 * call order in register. Server-to-client packets are registered first, then client-to-server
 * ones, then a single packet built with no direction. Each registration wires an encoder, a
 * decoder and a handler for its record class. sendToPlayer and sendToServer are thin wrappers over
 * the channel's own send calls.
 */
package com.talnolix.network;

import com.talnolix.TalnoLix;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.Nullable;

/** The mod's network channel and every packet it carries. */
public final class ModNetwork {

    /**
     * Version string this side reports; both acceptance predicates demand an exact match, so a
     * peer reporting any other value is turned away at connection. Changing the packet set or its
     * order without changing this value lets mismatched builds connect and then misread each
     * other's ids.
     */
    private static final String PROTOCOL = "1";
    /**
     * Created when the class first loads, before register runs; the supplier gives the version
     * sent to the peer, and the two equals predicates test the version that the client and the
     * server each receive from the other side.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            TalnoLix.id("main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /** The next message id; ids come from registration order. */
    private static int id = 0;

    /**
     * No instances; all state here is static.
     */
    private ModNetwork() {}

    /**
     * Queued from common setup. Client and server must register the same packets in the same
     * order; add new packets at the end of their group.
     */
    public static void register() {
        // Server → client.
        add(AbilityFxPacket.class, AbilityFxPacket::encode, AbilityFxPacket::decode,
                AbilityFxPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Registered second, so it takes id 1 (AbilityFxPacket above took 0); every line below
        // takes the next number in turn.
        add(AbilityStatePacket.class, AbilityStatePacket::encode, AbilityStatePacket::decode,
                AbilityStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(AspectOfferPacket.class, AspectOfferPacket::encode, AspectOfferPacket::decode,
                AspectOfferPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(FearDreadStatePacket.class, FearDreadStatePacket::encode, FearDreadStatePacket::decode,
                FearDreadStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(FearMarksPacket.class, FearMarksPacket::encode, FearMarksPacket::decode,
                FearMarksPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(FixedAspectStatePacket.class, FixedAspectStatePacket::encode, FixedAspectStatePacket::decode,
                FixedAspectStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(FullnessPacket.class, FullnessPacket::encode, FullnessPacket::decode,
                FullnessPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(GodIncarnateLookPacket.class, GodIncarnateLookPacket::encode, GodIncarnateLookPacket::decode,
                GodIncarnateLookPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(GuideUnlockPacket.class, GuideUnlockPacket::encode, GuideUnlockPacket::decode,
                GuideUnlockPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(HauntFlashPacket.class, HauntFlashPacket::encode, HauntFlashPacket::decode,
                HauntFlashPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(HorrorLookPacket.class, HorrorLookPacket::encode, HorrorLookPacket::decode,
                HorrorLookPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(HorrorStatePacket.class, HorrorStatePacket::encode, HorrorStatePacket::decode,
                HorrorStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(JournalStatePacket.class, JournalStatePacket::encode, JournalStatePacket::decode,
                JournalStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Id 13. On the wire it is a varint entity id, a boolean and varint flags, in the order
        // MonsterZeroLookPacket writes them.
        add(MonsterZeroLookPacket.class, MonsterZeroLookPacket::encode, MonsterZeroLookPacket::decode,
                MonsterZeroLookPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(MothLookPacket.class, MothLookPacket::encode, MothLookPacket::decode,
                MothLookPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(MothStatePacket.class, MothStatePacket::encode, MothStatePacket::decode,
                MothStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Id 16; the client's reply to this call travels back as NightmareAnswerPacket, which is
        // registered in the client-to-server group with its own id.
        add(NightmareCallPacket.class, NightmareCallPacket::encode, NightmareCallPacket::decode,
                NightmareCallPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Id 17; on the client the decoded notice goes straight to SoulToast.show.
        add(NoticePacket.class, NoticePacket::encode, NoticePacket::decode,
                NoticePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(OpenHuntScreenPacket.class, OpenHuntScreenPacket::encode, OpenHuntScreenPacket::decode,
                OpenHuntScreenPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(OpenInscribePacket.class, OpenInscribePacket::encode, OpenInscribePacket::decode,
                OpenInscribePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(OpenSpellScreenPacket.class, OpenSpellScreenPacket::encode, OpenSpellScreenPacket::decode,
                OpenSpellScreenPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(PartyStatePacket.class, PartyStatePacket::encode, PartyStatePacket::decode,
                PartyStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(StakeStatePacket.class, StakeStatePacket::encode, StakeStatePacket::decode,
                StakeStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(StatSnapshotPacket.class, StatSnapshotPacket::encode, StatSnapshotPacket::decode,
                StatSnapshotPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(SyncSoulDataPacket.class, SyncSoulDataPacket::encode, SyncSoulDataPacket::decode,
                SyncSoulDataPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(ThreadmenderStatePacket.class, ThreadmenderStatePacket::encode, ThreadmenderStatePacket::decode,
                ThreadmenderStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(TrackerPacket.class, TrackerPacket::encode, TrackerPacket::decode,
                TrackerPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(TradeStatePacket.class, TradeStatePacket::encode, TradeStatePacket::decode,
                TradeStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(UnmakeOfferPacket.class, UnmakeOfferPacket::encode, UnmakeOfferPacket::decode,
                UnmakeOfferPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(VaultStatePacket.class, VaultStatePacket::encode, VaultStatePacket::decode,
                VaultStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        add(WaypointPacket.class, WaypointPacket::encode, WaypointPacket::decode,
                WaypointPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Last of the server-to-client group, id 31. Adding a packet before it moves the id of
        // every later line, the whole client-to-server group included, so the two sides can only
        // talk when built from the same list.
        add(WingsPacket.class, WingsPacket::encode, WingsPacket::decode,
                WingsPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Client → server.
        add(AspectAnswerPacket.class, AspectAnswerPacket::encode, AspectAnswerPacket::decode,
                AspectAnswerPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Id 33, counting on from AspectAnswerPacket's 32 just above; the numbering runs straight
        // across the group boundary with no gap.
        add(EchoFeedPacket.class, EchoFeedPacket::encode, EchoFeedPacket::decode,
                EchoFeedPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(FixedAspectActionPacket.class, FixedAspectActionPacket::encode, FixedAspectActionPacket::decode,
                FixedAspectActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(HuntActionPacket.class, HuntActionPacket::encode, HuntActionPacket::decode,
                HuntActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(InscribePacket.class, InscribePacket::encode, InscribePacket::decode,
                InscribePacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(JournalActionPacket.class, JournalActionPacket::encode, JournalActionPacket::decode,
                JournalActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(MemoryVaultPacket.class, MemoryVaultPacket::encode, MemoryVaultPacket::decode,
                MemoryVaultPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Id 39. Its handler takes the sender from the context and drops the message when there is
        // none or when PacketGuard.allow refuses it for the SPELL kind.
        add(NightmareAnswerPacket.class, NightmareAnswerPacket::encode, NightmareAnswerPacket::decode,
                NightmareAnswerPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(SoulSeaActionPacket.class, SoulSeaActionPacket::encode, SoulSeaActionPacket::decode,
                SoulSeaActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(SpellChoicePacket.class, SpellChoicePacket::encode, SpellChoicePacket::decode,
                SpellChoicePacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(StakeActionPacket.class, StakeActionPacket::encode, StakeActionPacket::decode,
                StakeActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(StatRequestPacket.class, StatRequestPacket::encode, StatRequestPacket::decode,
                StatRequestPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(ThreadmenderActionPacket.class, ThreadmenderActionPacket::encode, ThreadmenderActionPacket::decode,
                ThreadmenderActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(TradeActionPacket.class, TradeActionPacket::encode, TradeActionPacket::decode,
                TradeActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(UnmakePacket.class, UnmakePacket::encode, UnmakePacket::decode,
                UnmakePacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(UseAbilityPacket.class, UseAbilityPacket::encode, UseAbilityPacket::decode,
                UseAbilityPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        add(WalletActionPacket.class, WalletActionPacket::encode, WalletActionPacket::decode,
                WalletActionPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Id 49, the last one-way packet; RebirthKeepPacket after it is built with no direction
        // and takes id 50.
        add(WingsEditPacket.class, WingsEditPacket::encode, WingsEditPacket::decode,
                WingsEditPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        // Both ways: the server opens the screen with it and the client answers with it.
        add(RebirthKeepPacket.class, RebirthKeepPacket::encode, RebirthKeepPacket::decode,
                RebirthKeepPacket::handle, null);
    }

    /**
     * Handlers run on the main thread and the packet counts as handled, so the handlers
     * themselves only act. A null direction lets the packet travel both ways.
     */
    private static <M> void add(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                Function<FriendlyByteBuf, M> decoder,
                                BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                @Nullable NetworkDirection direction) {
        (direction == null ? CHANNEL.messageBuilder(type, id++)
                : CHANNEL.messageBuilder(type, id++, direction))
                .encoder(encoder)
                .decoder(decoder)
                .consumerMainThread(handler)
                .add();
    }

    /**
     * Routes one message to the given player alone, through PacketDistributor.PLAYER. Use it with
     * classes registered as client-bound or with no direction.
     */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        // The distributor takes the target as a supplier; this one just returns the player passed
        // in.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** Sends from this client to the server. */
    public static void sendToServer(Object message) {
        // Runs on the client: the message goes over the local connection to the server. Use it
        // with server-bound classes or the two-way one; on arrival the server handler takes the
        // sender from the context, as NightmareAnswerPacket does.
        CHANNEL.sendToServer(message);
    }
}
