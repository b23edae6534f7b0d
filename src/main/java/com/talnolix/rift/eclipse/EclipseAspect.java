/*
 * Holds the Bleeding Eclipse aspect's id, its five ability names and a factory for its default
 * tuning.
 */
package com.talnolix.rift.eclipse;

import com.google.gson.JsonObject;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.rift.Riftbound;

import net.minecraft.resources.ResourceLocation;

/** Bleeding Eclipse aspect: its id, ability names and default tuning. */
public final class EclipseAspect {

    public static final ResourceLocation ID = Riftbound.id("bleeding_eclipse");

    public static final String[] ABILITIES = {"blood_tide", "moondrip", "black_sun", "corona_line", "total_eclipse"};

    private EclipseAspect() {}

    /**
     * Builds new objects on each call. Cost and cooldown rise from 20/100 to 150/3600 across the
     * five abilities, with an empty Params placed between the third and fourth.
     */
    public static AspectTuning defaultTuning() {
        return new AspectTuning(0, false, ability(20, 100), ability(40, 300), ability(70, 900),
                new AspectTuning.Params(new JsonObject()), ability(100, 1800), ability(150, 3600));
    }

    /**
     * Each ability gets its own empty JsonObject, so no extra keys are set by default.
     */
    private static AspectTuning.Ability ability(float cost, int cooldown) {
        return new AspectTuning.Ability(cost, cooldown, new JsonObject());
    }
}
