package com.talnolix.rift.lights;

import com.google.gson.JsonObject;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;

/** Builds the synced pool {@link Aspects.Entry} and the fallback {@link AspectTuning} for a Light. */
public final class LightAspects {
    private LightAspects() {}

    /** The synced pool entry for a Light. */
    public static Aspects.Entry poolEntry(Light light) {
        // Every Light uses the same pool entry settings; only the id varies.
        return new Aspects.Entry(light.aspect(), 2, true);
    }

    /** Fallback tuning: ability costs and cooldowns. */
    public static AspectTuning defaultTuning(Light light) {
        // The Params object sits fourth, between the third and fourth abilities, so the five
        // ability slots are not contiguous in the argument list.
        return new AspectTuning(2, true,
                ability(25, 100),
                ability(45, 300),
                ability(70, 900),
                new AspectTuning.Params(new JsonObject()),
                ability(100, 1800),
                ability(160, 4200));
    }

    /**
     * Cost rises with slot, from 25 mana and 100 ticks (5 seconds) to 160 mana and 4200 ticks (3.5
     * minutes).
     */
    private static AspectTuning.Ability ability(float mana, int cooldown) {
        return new AspectTuning.Ability(mana, cooldown, new JsonObject());
    }
}
