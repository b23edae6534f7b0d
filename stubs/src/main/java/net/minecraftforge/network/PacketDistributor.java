// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who a message goes to: a target names its direction and (for the client side) its receiving players. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, p -> List.of(p));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, v -> allPlayers());
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, v -> List.of());
    /**
     * Forge sends these only to the players whose clients track the entity, within its tracking
     * range; this stub takes every player in the entity's level, however far away.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, e -> tracking(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, e -> tracking(e, true));

    private final NetworkDirection direction;
    private final Function<T, List<ServerPlayer>> recipients;

    private PacketDistributor(NetworkDirection direction, Function<T, List<ServerPlayer>> recipients) {
        this.direction = direction;
        this.recipients = recipients;
    }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(direction, () -> recipients.apply(input.get())); }
    public PacketTarget noArg() { return new PacketTarget(direction, () -> recipients.apply(null)); }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }
    /** The players that see the entity: every player in its level (and the entity itself when asked). */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : entity.m_9236_().m_6907_())
            if (p instanceof ServerPlayer sp && (self || sp != entity)) out.add(sp);
        if (self && entity instanceof ServerPlayer sp && !out.contains(sp)) out.add(0, sp);
        return out;
    }

    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<List<ServerPlayer>> players;
        PacketTarget(NetworkDirection direction, Supplier<List<ServerPlayer>> players) { this.direction = direction; this.players = players; }
        public NetworkDirection getDirection() { return direction; }
        /** The receiving players of a client-bound target. */
        public List<ServerPlayer> players() { return players.get(); }
    }
}
