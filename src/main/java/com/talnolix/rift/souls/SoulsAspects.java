/*
 * Supplies the default pool entry and tuning for any soul. The values are the same for all five
 * souls apart from the aspect id.
 */
package com.talnolix.rift.souls;

import com.google.gson.JsonObject;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;

/** Default per-ability Aspect tuning for the souls. */
public final class SoulsAspects {

    private SoulsAspects() {}

    /** Pool membership of the soul's aspect. */
    public static Aspects.Entry poolEntry(Souls s) {
        return new Aspects.Entry(s.aspect(), 2, true);
    }

    public static AspectTuning defaultTuning(Souls s) {
        // Five abilities rise in cost from 25 essence and 100 cooldown up to 160 and 4200. The
        // fourth slot holds an empty Params object.
        return new AspectTuning(
                2, true,
                ab(25, 100),
                ab(45, 300),
                ab(70, 900),
                new AspectTuning.Params(new JsonObject()),
                ab(100, 1800),
                ab(160, 4200));
    }

    /**
     * Each ability gets its own empty JsonObject.
     */
    private static AspectTuning.Ability ab(float essence, int cd) {
        return new AspectTuning.Ability(essence, cd, new JsonObject());
    }
}
