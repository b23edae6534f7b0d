package com.talnolix.api;

import com.talnolix.economy.Wallet;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/// The supported facade over Shadow Slave's internals.
///
/// Other mods should call this class and these methods.
/// Identity may or may not exist yet on a fresh join.
/// Code that can run before then should treat [#rank] and [#aspect] as possibly absent rather than assume they are set.
public final class ShadowSlaveApi {

    /**
     * Facade version number for callers that check compatibility.
     */
    public static final int VERSION = 1;

    private ShadowSlaveApi() {
    }

    // identity (a player whose identity doesn't exist yet reads back as no rank and no aspect,
    // not as an error)

    /// The player's rank, or [Rank#NONE] before they have one
    public static Rank rank(final Player player) {
        // Missing soul data maps to Rank.NONE, so callers never see an empty Optional here.
        return SoulDataHelper.get(player).map(SoulData::getRank).orElse(Rank.NONE);
    }

    /// The player's aspect id, or null before they gain one
    @Nullable
    public static ResourceLocation aspect(final Player player) {
        // Null covers both "no soul data yet" and an aspect that is unset or null.
        return SoulDataHelper.get(player).map(SoulData::getAspect).orElse(null);
    }

    /// The player's essence pool, or 0 before identity exists
    public static float essence(final Player player) {
        return SoulDataHelper.get(player).map(SoulData::getEssence).orElse(0f);
    }

    /// Put essence into the player's pool; does nothing before identity exists
    public static void giveEssence(final ServerPlayer player, final float amount) {
        // Without soul data the call does nothing and the amount is dropped, not queued.
        SoulDataHelper.get(player).ifPresent(data -> com.talnolix.aspect.Abilities.giveEssence(player, data, amount));
    }

    /// Whether the player chose the Untethered path
    public static boolean untethered(final Player player) {
        return com.talnolix.untethered.Untethered.is(player);
    }

    /// The id of the old god the player stands under, or empty if there is none
    public static Optional<String> patron(final Player player) {
        final com.talnolix.hope.OldGods.Patron god = com.talnolix.untethered.Untethered.patron(player);
        // Converts the nullable patron to an Optional of its id.
        return god == null ? Optional.empty() : Optional.of(god.id());
    }

    // soul data

    /// The player's full persisted data block.
    /// [SoulDataHelper#refresh] is what pushes the block to the client.
    public static Optional<SoulData> soul(final Player player) {
        return SoulDataHelper.get(player);
    }

    /// Force a full client resync.
    public static void sync(final ServerPlayer player) {
        // Sends the whole data block, not a delta.
        SoulDataHelper.refresh(player);
    }

    // wallet

    /// Coins the player is carrying
    public static long coins(final ServerPlayer player) {
        return Wallet.balance(player, com.talnolix.economy.Currency.COINS);
    }

    /// Clan marks the player is carrying
    public static long clanMarks(final ServerPlayer player) {
        return Wallet.balance(player, com.talnolix.economy.Currency.MARKS);
    }

    /// Put coins in the player's pocket. Non-positive amounts are ignored.
    public static void giveCoins(final ServerPlayer player, final long amount) {
        // Zero and negative amounts skip the wallet entirely.
        if (amount > 0) Wallet.add(player, com.talnolix.economy.Currency.COINS, amount);
    }

    /// Take `amount` coins from the player — true on success; negative amounts always fail
    public static boolean takeCoins(final ServerPlayer player, final long amount) {
        // Zero passes the guard and goes to Wallet.take; the short-circuit keeps negative amounts
        // away from it.
        return amount >= 0 && Wallet.take(player, com.talnolix.economy.Currency.COINS, amount);
    }

    // memories

    /// Grant a memory at the given tier.
    /// Tiers under 1 are floored at 1 rather than rejected.
    public static boolean grantMemory(final ServerPlayer player, final ResourceLocation memory, final int tier) {
        // Always passes true as the third argument; a tier of 0 or -3 becomes 1.
        return com.talnolix.memory.Memories.grant(player, memory, true, Math.max(1, tier));
    }

    /// The key of the category a memory belongs to
    public static String memoryKind(final ResourceLocation memory) {
        return com.talnolix.memory.MemoryCategories.of(memory).key();
    }

    // Territory

    /// Whether a position is inside the spawn village's walls
    public static boolean inSpawnVillage(final MinecraftServer server, final double x, final double z) {
        return com.talnolix.clan.SpawnVillage.inWalls(server, x, z);
    }

    // Allies

    /// The owning player's UUID of a summoned ally, or null
    @Nullable
    public static UUID allyOf(final Entity entity) {
        return com.talnolix.aspect.Allies.allyOf(entity);
    }

    /// Command a summoned ally on behalf of `owner` for `ticks`
    public static void command(final Mob ally, final ServerPlayer owner, final int ticks) {
        com.talnolix.aspect.Allies.command(ally, owner, ticks);
    }
}
