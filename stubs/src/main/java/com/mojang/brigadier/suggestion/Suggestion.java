// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/**
 * No equals or hashCode here, so suggestions compare by identity, unlike brigadier, which compares
 * range, text and tooltip.
 */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;
    public Suggestion(StringRange range, String text) { this(range, text, null); }
    public Suggestion(StringRange range, String text, Message tooltip) { this.range = range; this.text = text; this.tooltip = tooltip; }
    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }
    /** The input with this suggestion put in its range. */
    public String apply(String input) {
        return input.substring(0, Math.min(range.getStart(), input.length())) + text + (range.getEnd() < input.length() ? input.substring(range.getEnd()) : "");
    }
    @Override public int compareTo(Suggestion o) { return text.compareTo(o.text); }
    @Override public String toString() { return text; }
}
