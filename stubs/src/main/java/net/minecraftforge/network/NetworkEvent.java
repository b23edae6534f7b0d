// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    /** The context a message handler gets: its direction, the sending player (client to server), and the work queue. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) { this.direction = direction; this.sender = sender; }

        public NetworkDirection getDirection() { return direction; }
        /** The player who sent a client-to-server message; null on the client side. */
        public ServerPlayer getSender() { return sender; }
        /** Runs the work at once: the handler already runs on the receiving side's main thread, in its task run. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Always runs the work inline; Forge queues it on the main thread when called off it.
            work.run();
            return CompletableFuture.completedFuture(null);
        }
        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }
        public boolean getPacketHandled() { return packetHandled; }
    }
}
