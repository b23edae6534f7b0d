/*
 * Carries the Stats screen's data as one packet payload: encode writes the soul lines, then the
 * stats, then the bonuses, each with its count and rows, and finally the active sources, and
 * decode reads the same fields in the same order to rebuild the record. Each list goes out
 * truncated to a cap, so any change to a row's fields must be made identically on both sides or
 * every later field shifts.
 */
package com.talnolix.stats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the Stats screen needs, built on the server with values already
 * formatted as display strings, and sent to the client as is.
 */
public record StatSnapshot(
        List<Line> soul,
        List<Stat> stats,
        List<Bonus> bonuses,
        List<Source> active) {

    /** One soul-panel line: label, value and an optional detail. */
    public record Line(Component label, Component value, @Nullable Component detail) {
        /**
         * Overrides the generated accessor only to put the nullable marker on it, so callers check
         * for a missing detail before using it.
         */
        @Nullable
        public Component detail() {
            return detail;
        }
    }

    /** One attribute's total plus the modifiers behind it. */
    public record Stat(Component name, String total, String base, List<Source> sources) {}

    /** One non-attribute bonus pool with its total and sources. */
    public record Bonus(Component name, String total, List<Source> sources) {}

    /**
     * One contribution. {@code category} picks the colour; {@code label} names the source,
     * {@code value} is pre-formatted and may be empty. {@code detail} is an optional extra
     * line, null when there is nothing to add.
     */
    public record Source(
            StatCategory category,
            Component label,
            String value,
            @Nullable Component detail) {

        @Nullable
        public Component detail() {
            return detail;
        }

        /**
         * Field order here must match read exactly: category, label, value, a presence flag, then
         * the detail only when that flag is true.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130068_(category);
            buf.m_130083_(label);
            buf.m_130072_(value, 64);
            // The flag stands in for the null detail, which is never written itself; read uses it
            // to decide whether a detail component follows.
            buf.writeBoolean(detail != null);
            if (detail != null) {
                buf.m_130083_(detail);
            }
        }

        /**
         * Mirror of write; a false flag gives a Source whose detail is null, matching a null on
         * the sending side.
         */
        static Source read(FriendlyByteBuf buf) {
            StatCategory category = buf.m_130066_(StatCategory.class);
            Component label = buf.m_130238_();
            String value = buf.m_130136_(64);
            Component detail = buf.readBoolean() ? buf.m_130238_() : null;
            return new Source(category, label, value, detail);
        }
    }

    /**
     * Cap on the number of soul lines, stats and bonuses sent; for example 120 stats go out as a
     * count of 96 and only the first 96 rows.
     */
    private static final int MAX_ROWS = 96;
    /**
     * Cap per source list, applied separately to each stat's, each bonus's and the active list.
     */
    private static final int MAX_SOURCES = 48;

    public void encode(FriendlyByteBuf buf) {
        // The count written is the capped one, so decode loops over exactly the rows that follow.
        int soulRows = Math.min(MAX_ROWS, soul.size());
        buf.m_130130_(soulRows);
        for (int i = 0; i < soulRows; i++) {
            Line l = soul.get(i);
            buf.m_130083_(l.label());
            buf.m_130083_(l.value());
            buf.writeBoolean(l.detail() != null);
            if (l.detail() != null) {
                buf.m_130083_(l.detail());
            }
        }
        int statCount = Math.min(MAX_ROWS, stats.size());
        buf.m_130130_(statCount);
        for (int i = 0; i < statCount; i++) {
            Stat s = stats.get(i);
            buf.m_130083_(s.name());
            buf.m_130072_(s.total(), 64);
            buf.m_130072_(s.base(), 64);
            writeSources(buf, s.sources());
        }
        int bonusCount = Math.min(MAX_ROWS, bonuses.size());
        buf.m_130130_(bonusCount);
        for (int i = 0; i < bonusCount; i++) {
            Bonus b = bonuses.get(i);
            buf.m_130083_(b.name());
            buf.m_130072_(b.total(), 64);
            writeSources(buf, b.sources());
        }
        // Active sources have no count of their own beyond writeSources' and come last, after all
        // bonuses.
        writeSources(buf, active);
    }

    public static StatSnapshot decode(FriendlyByteBuf buf) {
        // The same cap is taken on the count read back, so decode never allocates or loops past
        // MAX_ROWS.
        int soulRows = Math.min(MAX_ROWS, buf.m_130242_());
        List<Line> soul = new ArrayList<>(soulRows);
        for (int i = 0; i < soulRows; i++) {
            Component label = buf.m_130238_();
            Component value = buf.m_130238_();
            Component detail = buf.readBoolean() ? buf.m_130238_() : null;
            soul.add(new Line(label, value, detail));
        }
        int statCount = Math.min(MAX_ROWS, buf.m_130242_());
        List<Stat> stats = new ArrayList<>(statCount);
        for (int i = 0; i < statCount; i++) {
            Component name = buf.m_130238_();
            String total = buf.m_130136_(64);
            String base = buf.m_130136_(64);
            stats.add(new Stat(name, total, base, readSources(buf)));
        }
        int bonusCount = Math.min(MAX_ROWS, buf.m_130242_());
        List<Bonus> bonuses = new ArrayList<>(bonusCount);
        for (int i = 0; i < bonusCount; i++) {
            Component name = buf.m_130238_();
            String total = buf.m_130136_(64);
            bonuses.add(new Bonus(name, total, readSources(buf)));
        }
        return new StatSnapshot(soul, stats, bonuses, readSources(buf));
    }

    /**
     * Writes the capped count first, then each source through Source.write; an empty list writes a
     * count of 0 and nothing else.
     */
    private static void writeSources(FriendlyByteBuf buf, List<Source> sources) {
        int n = Math.min(MAX_SOURCES, sources.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            sources.get(i).write(buf);
        }
    }

    /**
     * Reads a count, caps it at MAX_SOURCES, then reads that many sources, giving an empty list on
     * a count of 0.
     */
    private static List<Source> readSources(FriendlyByteBuf buf) {
        int n = Math.min(MAX_SOURCES, buf.m_130242_());
        List<Source> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(Source.read(buf));
        }
        return out;
    }
}
