// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) { this.range = range; this.suggestions = suggestions; }
    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions s : input) all.addAll(s.suggestions);
        return create(command, all);
    }

    /** Sorted, de-duplicated suggestions over the range they all cover. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) { start = Math.min(start, s.getRange().getStart()); end = Math.max(end, s.getRange().getEnd()); }
        StringRange range = new StringRange(start, end);
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<Suggestion> out = new ArrayList<>();
        for (Suggestion s : suggestions) {
            Suggestion widened = new Suggestion(range, command.substring(range.getStart(), s.getRange().getStart()) + s.getText()
                    + command.substring(s.getRange().getEnd(), range.getEnd()), s.getTooltip());
            // Duplicates are dropped by widened text alone, so only the first one's tooltip is
            // kept. Brigadier compares whole suggestions, so equal texts with different tooltips
            // both stay there.
            if (seen.add(widened.getText())) out.add(widened);
        }
        out.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, out);
    }
    @Override public String toString() { return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}"; }
}
