// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A float argument within [minimum, maximum]. */
public class FloatArgumentType implements ArgumentType<Float> {
    /**
     * No getExamples override here, so the examples are empty, unlike brigadier's list of sample
     * floats.
     */
    private final float minimum, maximum;

    private FloatArgumentType(float minimum, float maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }
    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, float.class); }
    public float getMinimum() { return minimum; }
    public float getMaximum() { return maximum; }

    @Override public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        String bound = result < minimum ? "less than " + minimum : result > maximum ? "more than " + maximum : null;
        if (bound != null) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Float must not be " + bound + ", found " + result)).createWithContext(reader);
        }
        return result;
    }
    /**
     * Always prints both bounds, unlike brigadier, which writes floatArg() or floatArg(min) when
     * the bounds are the defaults.
     */
    @Override public String toString() { return "floatArg(" + minimum + ", " + maximum + ")"; }
}
