/*
 * Runs the stake negotiation of a duel and pays out the winner. Client packets reach onAction,
 * which records each side's stake in the shared Duels.Duel, clears both confirmations on any
 * change and re-syncs both screens through sendState. Once both sides confirm, the duel begins,
 * the screens close and both players are told the stakes. After the fight, payOut gives the winner
 * the loser's stake, but only when both sides staked something.
 */
package com.talnolix.duel;

import com.talnolix.config.SoulConfig;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.memory.Accretion;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.EchoGrowth;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryTrading;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.StakeActionPacket;
import com.talnolix.network.StakeStatePacket;
import com.talnolix.notice.Notices;
import com.talnolix.party.Parties;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Staked duels: both duelists put forward a stake (a tradeable Memory they hold, or an
 * unbound Echo), confirm, and the winner takes the loser's.
 */
public final class DuelStakes {
    static final int STAKE_TICKS = 1200; // 60 seconds of negotiating
    private static final int ACCRETION_PER_TIER = 40; // accretion per tier when the won Memory is already owned

    /**
     * NONE means no stake. payOut pays nothing unless both sides have a kind other than NONE.
     */
    public enum Kind { NONE, MEMORY, ECHO }

    public record Stake(Kind kind, ResourceLocation id, int tier, int level) {
        /**
         * The id of the NONE stake is a placeholder; label() never reads it for Kind.NONE.
         */
        public static final Stake NONE = new Stake(Kind.NONE, new ResourceLocation("minecraft", "air"), 0, 0);

        Component label() {
            return switch (kind) {
                case NONE -> Component.translatable("screen.shadowslave.stake.nothing");
                case MEMORY -> Component.translatable(MemoryDef.nameKey(id))
                        .append(" (").append(MemoryDef.tierLine(tier, level)).append(")");
                case ECHO -> {
                    // If the registry lookup gives null, the label falls back to the raw id
                    // string.
                    EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(id);
                    yield Component.translatable("screen.shadowslave.stake.echo",
                            t != null ? t.getDescription() : Component.literal(id.toString()));
                }
            };
        }
    }

    private DuelStakes() {}

    /**
     * Entry point for stake-screen actions. It is ignored unless the sender is in a duel that is
     * still in its staking phase and has soul data. The index points into the sender's memory or
     * echo list.
     */
    public static void onAction(ServerPlayer sp, StakeActionPacket.Action action, int index) {
        Duels.Duel d = Duels.ACTIVE.get(sp.getUUID());
        if (d == null || !d.staking) return;
        // Decides whether this player's choices fill the A or the B side of the shared duel
        // record.
        boolean isA = d.a.equals(sp.getUUID());
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;

        switch (action) {
            case CANCEL -> {
                // Returns before the re-sync, because the cancelled duel no longer needs its stake
                // screens.
                Duels.cancel(d, "duel.shadowslave.called_off");
                return;
            }
            case NONE -> set(d, isA, Stake.NONE);
            case MEMORY -> {
                // An index past the end of the list is ignored silently.
                if (index >= data.getMemories().size()) return;
                MemoryEntry m = data.getMemories().get(index);
                // Crafted memories and memories that MemoryTrading marks untradeable are refused
                // with a whisper.
                if (m.isCrafted() || !MemoryTrading.tradeable(m.id)) {
                    Spell.whisper(sp, "duel.shadowslave.stake_bound", m.displayName());
                    return;
                }
                set(d, isA, new Stake(Kind.MEMORY, m.id, m.tier, m.level));
            }
            case ECHO -> {
                if (index >= data.getEchoes().size()) return;
                if (Echoes.bound(data.getEchoes().get(index).type)) {
                    Spell.whisper(sp, "duel.shadowslave.stake_bound", EchoGrowth.name(data.getEchoes().get(index)));
                    return;
                }
                set(d, isA, new Stake(Kind.ECHO, data.getEchoes().get(index).type, 0, 0));
            }
            case CONFIRM -> {
                // This confirmation sticks until the next set() call clears both flags.
                if (isA) d.confirmA = true; else d.confirmB = true;
                if (d.confirmA && d.confirmB) {
                    Duels.begin(d);
                    close(sp.server, d);
                    // Both sides must have staked for the duel to count as staked. A one-sided
                    // stake announces the unstaked message, and payOut also skips it.
                    boolean staked = d.stakeA.kind() != Kind.NONE && d.stakeB.kind() != Kind.NONE;
                    tellBoth(sp.server, d, staked ? "duel.shadowslave.staked" : "duel.shadowslave.unstaked");
                    return;
                }
            }
        }
        // Re-sync both screens after the change.
        sendState(d, sp.server);
    }

    /**
     * Any stake change resets both confirmations, so neither player can confirm and then see the
     * other's stake swapped.
     */
    private static void set(Duels.Duel d, boolean isA, Stake s) {
        if (isA) d.stakeA = s; else d.stakeB = s;
        d.confirmA = false; d.confirmB = false;
    }

    static boolean fair() {
        return SoulConfig.DUEL_FAIR.get();
    }

    static void sendState(Duels.Duel d, MinecraftServer server) {
        ServerPlayer a = server.getPlayerList().getPlayer(d.a);
        ServerPlayer b = server.getPlayerList().getPlayer(d.b);
        // Seconds left, from ticks at 20 per second. For example, d.ticks = 300 gives (1200 − 300)
        // / 20 = 45, and anything past 1200 clamps to 0.
        int left = Math.max(0, (STAKE_TICKS - d.ticks) / 20);
        // If either duelist is offline, neither screen is updated.
        if (a == null || b == null) return;
        // The lower of the two ranks, shown to both duelists.
        Rank ra = FairDuel.rank(a), rb = FairDuel.rank(b);
        // The rank with the lower ordinal wins, and on a tie ra is used.
        Rank low = ra.ordinal() <= rb.ordinal() ? ra : rb;
        // Each player's packet puts their own stake and confirmation first and names the opponent.
        // B's packet swaps the order.
        ModNetwork.sendToPlayer(new StakeStatePacket(true, b.getDisplayName(),
                d.stakeA.label(), d.stakeB.label(), d.confirmA, d.confirmB, left, fair(),
                fair(), Component.translatable(low.translationKey())), a);
        ModNetwork.sendToPlayer(new StakeStatePacket(true, a.getDisplayName(),
                d.stakeB.label(), d.stakeA.label(), d.confirmB, d.confirmA, left, fair(),
                fair(), Component.translatable(low.translationKey())), b);
    }

    private static void close(MinecraftServer server, Duels.Duel d) {
        // Offline duelists are skipped.
        for (UUID id : List.of(d.a, d.b)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) ModNetwork.sendToPlayer(StakeStatePacket.CLOSED, p);
        }
    }

    private static void tellBoth(MinecraftServer server, Duels.Duel d, String key) {
        for (UUID id : List.of(d.a, d.b)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Both players get the same A-then-B label order.
            if (p != null) p.sendSystemMessage(Component.translatable(key,
                    d.stakeA.label(), d.stakeB.label()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Gives the loser's stake to the winner of a staked duel. */
    static void payOut(MinecraftServer server, Duels.Duel d, UUID winnerId) {
        // One-sided or empty stakes pay nothing.
        if (d.stakeA.kind() == Kind.NONE || d.stakeB.kind() == Kind.NONE) return;
        ServerPlayer winner = server.getPlayerList().getPlayer(winnerId);
        if (winner == null) return;
        UUID loserId = d.other(winnerId);
        ServerPlayer loser = server.getPlayerList().getPlayer(loserId);
        // The prize is the stake on the side opposite the winner.
        Stake prize = winnerId.equals(d.a) ? d.stakeB : d.stakeA; // the loser's stake
        // Party members never win stakes from each other, and this check comes before the
        // daily-reward check.
        if (Parties.sameParty(winnerId, loserId)) {
            Spell.whisper(winner, "duel.shadowslave.no_reward_party");
            return;
        }
        // Whole in-game days from day time. For example, 50000 / 24000 gives day 2.
        long today = server.overworld().getDayTime() / 24000L;
        if (!DuelRatings.get(server).claimDailyReward(winnerId, loserId, today)) {
            Spell.whisper(winner, "duel.shadowslave.no_reward_today");
            return;
        }
        SoulData data = SoulDataHelper.get(winner).orElse(null);
        if (data == null) return;
        Component what = prize.label();
        if (prize.kind() == Kind.MEMORY) {
            // If the winner already has this memory, they get accretion instead of a second copy.
            MemoryEntry owned = data.ownedMemory(prize.id());
            if (owned != null) {
                // Already owned: grant accretion to it instead.
                Accretion.add(winner, owned, ACCRETION_PER_TIER * Math.max(1, prize.tier()));
                SoulDataHelper.refresh(winner);
                winner.sendSystemMessage(Component.translatable("duel.shadowslave.reward_accretion",
                        owned.displayName()).withStyle(ChatFormatting.GOLD));
            } else if (!Memories.grant(winner, prize.id(), true)) {
                // The Memory couldn't be granted; hand over a writ for it instead.
                ItemStack writ = MemoryWritItem.writFor(prize.id());
                if (!winner.getInventory().add(writ)) winner.drop(writ, false);
                winner.sendSystemMessage(Component.translatable("duel.shadowslave.reward_writ",
                        what).withStyle(ChatFormatting.GOLD));
            }
        } else {
            // The winner can hold at most six echoes. At six or more the payout stops with a
            // whisper, and no sound, guide entry or loser message follows.
            if (data.getEchoes().size() >= 6) {
                Spell.whisper(winner, "duel.shadowslave.reward_no_room");
                return;
            }
            // The entry is added through modify, and refresh pushes the updated soul data.
            SoulDataHelper.modify(winner, s -> s.getEchoes().add(new EchoEntry(prize.id(), false, 0L)));
            SoulDataHelper.refresh(winner);
            winner.sendSystemMessage(Component.translatable("duel.shadowslave.reward_echo",
                    what).withStyle(ChatFormatting.GOLD));
            Notices.echo(winner, prize.id());
        }
        winner.playNotifySound(SoundEvents.f_276532_, SoundSource.PLAYERS, 1f, 1.2f);
        Guide.grant(winner, "staked_duel");
        // The loser is told only if still online.
        if (loser != null) loser.sendSystemMessage(Component.translatable("duel.shadowslave.kept",
                what.copy()).withStyle(ChatFormatting.GRAY));
    }
}
