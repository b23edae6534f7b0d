package com.talnolix.arena;

import com.talnolix.creature.CreatureRank;
import com.talnolix.soul.Rank;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/// An arena as data: who may walk in, what gate guards it, what comes out in
/// each wave, and what the winners walk away with.
///
/// `onSecond` is an optional per-second hook over the arena's fighters.
public record ArenaDef(
        String id,
        /// Largest party allowed.
        int maxGroup,
        Rank minRank,
        /// Extra admission check beyond rank, or `null` for none.
        @Nullable Predicate<ServerPlayer> allowed,
        CreatureRank rank,
        List<Wave> waves,
        ResourceLocation boss,
        double mobHealth,
        double bossHealth,
        double damageMult,
        double perFighter,
        long cooldown,
        Block floor,
        Block wall,
        BossEvent.BossBarColor color,
        BiConsumer<ServerPlayer, Arenas.Run> reward,
        /// Optional once-per-second hook over the run and its fighters.
        @Nullable BiConsumer<Arenas.Run, List<ServerPlayer>> onSecond,
        /// Optional hook run for a player when the run ends.
        @Nullable BiConsumer<ServerPlayer, Arenas.Run> onEnd) {

    /**
     * types are the mob ids drawn from and count is how many spawn; perFighter is the
     * extra-per-fighter figure, always 2 in the built-in waves.
     */
    public record Wave(List<ResourceLocation> types, int count, int perFighter) {}
}
