package com.talnolix.soul;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.SyncSoulDataPacket;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side accessors: resolve the capability and push changes to the owning client.
 */
public final class SoulDataHelper {

    public static Optional<SoulData> get(Player player) {
        return player.getCapability(ModCapabilities.SOUL_DATA).resolve();
    }

    /** Mutate the data, then re-apply attributes and sync to the player's own client. */
    public static void modify(ServerPlayer player, Consumer<SoulData> change) {
        get(player).ifPresent(data -> {
            // The change runs before refresh, so attributes and the synced packet both reflect it;
            // nothing happens when the capability is absent.
            change.accept(data);
            refresh(player, data);
        });
    }

    /** Re-apply derived attributes from current state and sync. */
    public static void refresh(ServerPlayer player) {
        get(player).ifPresent(data -> refresh(player, data));
    }

    private static void refresh(ServerPlayer player, SoulData data) {
        // Attributes are applied before the sync so the server state is settled first; capacity is
        // sent with the packet because the client form doesn't hold it.
        SoulAttributes.apply(player, data);
        int capacity = SoulStats.capacity(data.getRank());
        ModNetwork.sendToPlayer(new SyncSoulDataPacket(data.serializeForClient(), capacity), player);
    }

    private SoulDataHelper() {
    }
}
