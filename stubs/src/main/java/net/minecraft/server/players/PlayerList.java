// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players logged in to the server, and who is an operator. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** The host's log-in: lists the player, remembers its profile and syncs the data to it (OnDatapackSyncEvent). */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        server.m_129927_().m_11010_(player.m_36316_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, player));
    }
    /** A player leaving, as the game removes one: Forge's PlayerLoggedOutEvent, the player saved, then out of its level and the list. */
    public void m_11286_(ServerPlayer player) {                                           // remove
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.m_142467_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        // No packet tells other players of the removal, unlike the game.
        players.remove(player);
    }

    /** Where each player is saved: world/playerdata/<uuid>.dat. */
    private java.io.File playerFile(ServerPlayer player) {
        return server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("playerdata").resolve(player.m_20149_() + ".dat").toFile();
    }
    /** Where each player's advancement progress is saved: world/advancements/<uuid>.json. */
    private java.nio.file.Path advancementsFile(ServerPlayer player) {
        return server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("advancements").resolve(player.m_20149_() + ".json");
    }
    /** The player's saved self (all the entity saves), written to its file, and its advancement progress to its own. */
    public void save(ServerPlayer player) {
        java.io.File file = playerFile(player);
        try {
            file.getParentFile().mkdirs();
            // Written in place, without the game's temp file and .dat_old backup; the player's
            // stats are not saved either.
            net.minecraft.nbt.NbtIo.m_128944_(player.m_20240_(new net.minecraft.nbt.CompoundTag()), file);
            player.m_8960_().save(advancementsFile(player));
        } catch (java.io.IOException e) { System.err.println("Failed to save player data for " + player.m_36316_().getName() + ": " + e); }
    }
    /**
     * A player logging in, before it joins a level: its advancement progress and itself read back from their files when it
     * played here before (placed in its saved level, when that level exists); returns the level it joins.
     */
    public ServerLevel load(ServerPlayer player) {
        java.io.File file = playerFile(player);
        try { player.m_8960_().load(advancementsFile(player), server.m_129889_()); }
        catch (java.io.IOException | RuntimeException e) { System.err.println("Failed to load advancements for " + player.m_36316_().getName() + ": " + e); }
        if (!file.exists()) return player.m_284548_();
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.m_128937_(file);
            player.m_20258_(tag);
            ServerLevel level = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                    new net.minecraft.resources.ResourceLocation(tag.m_128461_("Dimension"))));
            if (level != null) player.setServerLevel(level);   // else it stays in the overworld
        } catch (java.io.IOException | RuntimeException e) { System.err.println("Failed to load player data for " + player.m_36316_().getName() + ": " + e); }
        return player.m_284548_();
    }

    /**
     * Brings a player back as a new entity: the old one leaves its level and the list, the new one stands at its
     * respawn point (a bed there or a forced point; else the overworld's spawn), takes over what it keeps (Clone),
     * joins the level and the list (its client told, {@code toClient}), then Forge's PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything, java.util.function.Consumer<ServerPlayer> toClient) {
        players.remove(old);
        old.m_142467_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        old.invalidateCaps();
        ServerLevel level = server.m_129880_(old.m_8963_());
        BlockPos pos = old.m_8961_();
        // Only beds and forced points count here; the game also takes respawn anchors and stands
        // the player beside a bed.
        boolean found = level != null && pos != null && (old.m_8964_() || level.m_8055_(pos).m_60734_() instanceof BedBlock);
        if (!found) level = server.m_129783_();
        ServerPlayer neu = new ServerPlayer(server, level, old.m_36316_());
        neu.restoreFrom(old, keepEverything);
        neu.m_20234_(old.m_19879_());
        if (found) neu.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + (old.m_8964_() ? 0.0 : 0.5625), pos.m_123343_() + 0.5, old.m_8962_(), 0.0F);
        while (!level.m_45772_(neu.m_20191_()) && neu.m_20186_() < level.m_151558_()) neu.m_6034_(neu.m_20185_(), neu.m_20186_() + 1, neu.m_20189_());
        toClient.accept(neu);
        level.m_7967_(neu);
        players.add(neu);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(neu, keepEverything));
        return neu;
    }

    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); } // getPlayers
    public int m_11309_() { return players.size(); }                                      // getPlayerCount
    public ServerPlayer m_11259_(UUID id) {                                               // getPlayer
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }
    public ServerPlayer m_11255_(String name) {                                           // getPlayerByName
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public String[] m_11291_() { return players.stream().map(p -> p.m_36316_().getName()).toArray(String[]::new); } // getPlayerNamesArray

    public void m_240416_(Component message, boolean overlay) {                           // broadcastSystemMessage
        for (ServerPlayer p : new ArrayList<>(players)) p.m_240418_(message, overlay);
    }

    /**
     * Only ids, in memory: no permission level and no ops.json, unlike the game.
     */
    public void m_11253_(GameProfile profile) { ops.add(profile.getId()); }                // op
    public void m_11280_(GameProfile profile) { ops.remove(profile.getId()); }             // deop
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); } // isOp
}
