// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A int argument within [minimum, maximum]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    /**
     * No getExamples override here, so the examples are empty, unlike brigadier's list of sample
     * integers.
     */
    private final int minimum, maximum;

    private IntegerArgumentType(int minimum, int maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }
    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, int.class); }
    public int getMinimum() { return minimum; }
    public int getMaximum() { return maximum; }

    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        String bound = result < minimum ? "less than " + minimum : result > maximum ? "more than " + maximum : null;
        if (bound != null) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Integer must not be " + bound + ", found " + result)).createWithContext(reader);
        }
        return result;
    }
    /**
     * Always prints both bounds, unlike brigadier, which writes integer() or integer(min) when the
     * bounds are the defaults.
     */
    @Override public String toString() { return "integer(" + minimum + ", " + maximum + ")"; }
}
