// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A channel of indexed messages. Server and client share the process: sending encodes the message
 * into a FriendlyByteBuf, decodes it and queues its handler on the receiving side's main thread.
 */
public class SimpleChannel {
    private record Handler<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer, Optional<NetworkDirection> direction) {}

    /** The server player of this process's client (the sender of client-to-server messages); by default the first logged-in player. */
    public static Supplier<ServerPlayer> clientPlayer = () -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_6846_().m_11314_().isEmpty()) return null;
        return server.m_6846_().m_11314_().get(0);
    };

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Handler<?>> byType = new HashMap<>();
    private final Map<Integer, Handler<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        // Only the local version is checked, at creation; Forge compares versions with the remote
        // side on connection.
        if (!clientAccepted.test(version) || !serverAccepted.test(version))
            throw new IllegalStateException("Channel " + name + " does not accept its own version " + version);
        this.name = name;
        this.version = version;
    }

    public ResourceLocation getName() { return name; }
    public String getVersion() { return version; }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }
    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> direction) {
        Handler<M> h = new Handler<>(index, messageType, encoder, decoder, messageConsumer, direction);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        if (byType.containsKey(messageType)) throw new IllegalArgumentException("Message " + messageType.getName() + " registered twice on channel " + name);
        byIndex.put(index, h);
        byType.put(messageType, h);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return new MessageBuilder<>(this, type, id, Optional.empty()); }
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(this, type, id, Optional.of(direction)); }

    /** Sends to the server as this process's client player. */
    public <M> void sendToServer(M message) { deliver(message, NetworkDirection.PLAY_TO_SERVER, clientPlayer.get()); }
    /** Sends to the target: each receiving player's client handles it (or the server, for a server target). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) { sendToServer(message); return; }
        // this process holds one client, the client player's: a message reaches it when that player receives it
        if (target.players().contains(clientPlayer.get())) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }
    public <M> void reply(M message, NetworkEvent.Context context) {
        deliver(message, context.getDirection().reply(), context.getDirection() == NetworkDirection.PLAY_TO_CLIENT ? clientPlayer.get() : null);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Handler<M> h = (Handler<M>) byType.get(message.getClass());
        if (h == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        if (h.direction().isPresent() && h.direction().get() != direction)
            throw new IllegalStateException("Message " + message.getClass().getName() + " may only go " + h.direction().get() + ", not " + direction);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        h.encoder().accept(message, buf);
        M decoded = h.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        Runnable handle = () -> h.consumer().accept(decoded, () -> ctx);
        // The message waits for the receiving side's next task run, as over a connection: the server's on its
        // tick, the client's on its own (the client first catching up with its player's level, as the respawn packet does).
        if (direction == NetworkDirection.PLAY_TO_CLIENT) Minecraft.m_91087_().m_6937_(() -> { beforeClient.run(); handle.run(); });
        else {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) server.m_6937_(new TickTask(server.m_129921_(), handle));
        }
    }

    /** Stand-in host: run before a message reaches the client (the host keeps the client's level and player current). */
    public static Runnable beforeClient = () -> {};

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder = (m, b) -> {};
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel; this.type = type; this.id = id; this.direction = direction;
        }
        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            consumer = (m, ctx) -> { ctx.get().enqueueWork(() -> handler.accept(m, ctx)); ctx.get().setPacketHandled(true); };
            return this;
        }
        /**
         * Deliver queues every handler on the main thread, so this runs there too; Forge calls it
         * on the network thread.
         */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { consumer = handler; return this; }
        public void add() {
            if (decoder == null || consumer == null) throw new IllegalStateException("Message " + type.getName() + " needs a decoder and a consumer");
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
