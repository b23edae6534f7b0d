/*
 * Keeps duel results in overworld saved data under one name: an Entry per player UUID, the last
 * reward day per unordered pair, and a wins/losses array per aspect id. record applies a zero-sum
 * Elo update with K = 32 to both players. name, record, recordAspects and a successful
 * claimDailyReward each end by calling m_77762_(). load and m_7176_ mirror each other: entries sit
 * at the top level and the other two maps sit under reserved keys.
 */
package com.talnolix.duel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Elo ratings for duels, with daily reward claims per pair and
 * per-aspect win/loss counts, kept in the overworld's saved data.
 */
public final class DuelRatings extends SavedData {

    public static final int START = 1000;
    private static final int K = 32;

    /** Remembered duelists, keyed by uuid. */
    public record Entry(String name, int rating, int wins, int losses) {}

    private final Map<UUID, Entry> entries = new HashMap<>();
    private final Map<String, Long> rewardDays = new HashMap<>();
    /** [wins, losses] per aspect. */
    private final Map<String, int[]> aspectStats = new HashMap<>();

    public static DuelRatings get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                DuelRatings::load, DuelRatings::new, "shadowslave_duels");
    }

    @Nullable
    public Entry entry(UUID id) {
        return entries.get(id);
    }

    public int rating(UUID id) {
        Entry e = entries.get(id);
        // Unknown players read as START, the same rating a new Entry gets.
        return e == null ? START : e.rating();
    }

    /** Keeps a name fresh for the board. */
    void name(UUID id, String name) {
        Entry e = entries.get(id);
        // Renaming keeps the rating and counts, and a player seen for the first time starts at
        // START with no games.
        entries.put(id, e == null ? new Entry(name, START, 0, 0)
                : new Entry(name, e.rating(), e.wins(), e.losses()));
        m_77762_();
    }

    /** Applies one result; scoreA is a's score, 1 for a win and 0 for a loss. */
    void record(UUID a, UUID b, double scoreA) {
        // A player recorded here before name was called for them gets the placeholder name "?".
        Entry ea = entries.getOrDefault(a, new Entry("?", START, 0, 0));
        Entry eb = entries.getOrDefault(b, new Entry("?", START, 0, 0));
        // Equal ratings give expectA 0.5, so a win moves 16 points; at 1200 against 1000, expectA
        // is about 0.76 and a win gives round(32 × 0.24) = 8.
        double expectA = 1.0 / (1.0 + Math.pow(10.0, (eb.rating() - ea.rating()) / 400.0));
        int delta = (int) Math.round(K * (scoreA - expectA));
        // b loses exactly what a gains, so the total rating stays the same; a scoreA of 0.5 shifts
        // ratings but adds to neither wins nor losses.
        entries.put(a, new Entry(ea.name(), ea.rating() + delta,
                ea.wins() + (scoreA == 1.0 ? 1 : 0), ea.losses() + (scoreA == 0.0 ? 1 : 0)));
        entries.put(b, new Entry(eb.name(), eb.rating() - delta,
                eb.wins() + (scoreA == 0.0 ? 1 : 0), eb.losses() + (scoreA == 1.0 ? 1 : 0)));
        m_77762_();
    }

    /** Counts a win for the winner's aspect and a loss for the loser's; mirror matches are skipped. */
    void recordAspects(@Nullable net.minecraft.resources.ResourceLocation winner,
                       @Nullable net.minecraft.resources.ResourceLocation loser) {
        if (winner == null || loser == null || winner.equals(loser)) return;
        // Index 0 counts wins and index 1 counts losses, matching the saved array layout.
        aspectStats.computeIfAbsent(winner.toString(), k -> new int[2])[0]++;
        aspectStats.computeIfAbsent(loser.toString(), k -> new int[2])[1]++;
        m_77762_();
    }

    /** All aspects with games played, most-played first. */
    public java.util.List<Map.Entry<String, int[]>> aspectTable() {
        return aspectStats.entrySet().stream()
                .sorted(Comparator.comparingInt(
                        (Map.Entry<String, int[]> e) -> -(e.getValue()[0] + e.getValue()[1])))
                .toList();
    }

    /** Each pair can claim the reward once per day. */
    boolean claimDailyReward(UUID a, UUID b, long day) {
        // Ordering the two ids makes the key the same whichever player is passed as a.
        String key = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        Long last = rewardDays.get(key);
        // Only the last claimed day is kept, so any different day value, earlier or later,
        // succeeds and overwrites it.
        if (last != null && last == day) return false;
        rewardDays.put(key, day);
        m_77762_();
        return true;
    }

    /** The n best-rated players who have played at least once. */
    public java.util.List<Entry> top(int n) {
        // Players with no recorded games are left out, even when name has given them an entry.
        return entries.values().stream()
                .filter(e -> e.wins() + e.losses() > 0)
                .sorted(Comparator.comparingInt(Entry::rating).reversed())
                .limit(n).toList();
    }

    private static DuelRatings load(CompoundTag tag) {
        DuelRatings r = new DuelRatings();
        CompoundTag stats = tag.m_128469_("aspect_stats");
        for (String k : stats.m_128431_())
            r.aspectStats.put(k, stats.m_128465_(k).length == 2 ? stats.m_128465_(k) : new int[2]);
        CompoundTag days = tag.m_128469_("reward_days");
        for (String k : days.m_128431_()) r.rewardDays.put(k, days.m_128454_(k));
        // Entries share the top level with the two reserved keys, and any key that is not a valid
        // UUID string makes UUID.fromString throw and is skipped.
        for (String key : tag.m_128431_()) {
            if (key.equals("reward_days") || key.equals("aspect_stats")) continue;
            CompoundTag e = tag.m_128469_(key);
            try {
                r.entries.put(UUID.fromString(key), new Entry(e.m_128461_("name"),
                        e.m_128451_("rating"), e.m_128451_("wins"), e.m_128451_("losses")));
            } catch (IllegalArgumentException ignored) {}
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        entries.forEach((id, e) -> {
            CompoundTag c = new CompoundTag();
            c.m_128359_("name", e.name());
            c.m_128405_("rating", e.rating());
            c.m_128405_("wins", e.wins());
            c.m_128405_("losses", e.losses());
            tag.m_128365_(id.toString(), c);
        });
        CompoundTag days = new CompoundTag();
        rewardDays.forEach(days::m_128356_);
        tag.m_128365_("reward_days", days);
        CompoundTag stats = new CompoundTag();
        aspectStats.forEach(stats::m_128385_);
        tag.m_128365_("aspect_stats", stats);
        return tag;
    }
}
