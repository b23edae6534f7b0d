// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A double argument within [minimum, maximum]. */
public class DoubleArgumentType implements ArgumentType<Double> {
    /**
     * No getExamples override here, so the examples are empty, unlike brigadier's list of sample
     * doubles.
     */
    private final double minimum, maximum;

    private DoubleArgumentType(double minimum, double maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, double.class); }
    public double getMinimum() { return minimum; }
    public double getMaximum() { return maximum; }

    @Override public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        String bound = result < minimum ? "less than " + minimum : result > maximum ? "more than " + maximum : null;
        if (bound != null) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be " + bound + ", found " + result)).createWithContext(reader);
        }
        return result;
    }
    /**
     * Always prints both bounds, unlike brigadier, which writes doubleArg() or doubleArg(min) when
     * the bounds are the defaults.
     */
    @Override public String toString() { return "doubleArg(" + minimum + ", " + maximum + ")"; }
}
