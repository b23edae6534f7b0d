// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A long argument within [minimum, maximum]. */
public class LongArgumentType implements ArgumentType<Long> {
    /**
     * No getExamples override here, so the examples are empty, unlike brigadier's list of sample
     * longs.
     */
    private final long minimum, maximum;

    private LongArgumentType(long minimum, long maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, long.class); }
    public long getMinimum() { return minimum; }
    public long getMaximum() { return maximum; }

    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        String bound = result < minimum ? "less than " + minimum : result > maximum ? "more than " + maximum : null;
        if (bound != null) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Long must not be " + bound + ", found " + result)).createWithContext(reader);
        }
        return result;
    }
    /**
     * Always prints both bounds, unlike brigadier, which writes longArg() or longArg(min) when the
     * bounds are the defaults.
     */
    @Override public String toString() { return "longArg(" + minimum + ", " + maximum + ")"; }
}
