/*
 * Builds one fixed tuning for a Monarch aspect and ignores which Monarch is passed, so all seven
 * get identical numbers.
 */
package com.talnolix.rift.monarch;

import com.google.gson.JsonObject;
import com.talnolix.aspect.AspectTuning;

/**
 * Default {@code AspectTuning} shared by every Monarch aspect.
 */
public final class MonarchAspects {

    private MonarchAspects() {
    }

    public static AspectTuning defaultTuning(Monarch m) {
        return new AspectTuning(
                0, false,
                ab(25f, 80), ab(45f, 300), ab(70f, 900),
                new AspectTuning.Params(new JsonObject()),
                ab(100f, 1800), ab(150f, 3600));
    }

    /**
     * Each call makes a new empty JsonObject, so no two abilities share a params object.
     */
    private static AspectTuning.Ability ab(float cost, int cooldown) {
        return new AspectTuning.Ability(cost, cooldown, new JsonObject());
    }
}
