/*
 * Parses one thread JSON object into an immutable record, validating its kind and filling defaults
 * for missing fields.
 */
package com.talnolix.rift.weave;

import com.google.gson.JsonObject;
import com.talnolix.rift.active.Actives;

/**
 * Threads are forms, elements or modifiers; power, cooldown and cost are multipliers that default
 * to 1.0 and are multiplied together across a slot's modifiers by the weave planner.
 */
public record ThreadDef(
        String id,
        String kind,
        int tier,
        boolean starter,
        String arch,
        String elem,
        double power,
        double cooldown,
        double cost,
        boolean twin,
        double costPct) {

    public static ThreadDef parse(String id, JsonObject o) {
        // A missing kind makes o.get return null and this line throw, which rejects the file.
        String kind = o.get("kind").getAsString();
        if (!kind.equals("form") && !kind.equals("element") && !kind.equals("modifier"))
            throw new IllegalArgumentException("kind must be form, element or modifier");
        String arch = o.has("arch") ? o.get("arch").getAsString() : "";
        // cost is a fraction of max essence; forms default from their active's base cooldown
        double pct = o.has("cost_pct") ? o.get("cost_pct").getAsDouble()
                : kind.equals("form") ? Math.max(0.05, Math.min(0.30, Actives.baseCooldown(arch) / 5000.0)) : 0.0;
        return new ThreadDef(
                id,
                kind,
                Math.max(1, Math.min(3, o.has("tier") ? o.get("tier").getAsInt() : 1)),
                o.has("starter") && o.get("starter").getAsBoolean(),
                arch,
                o.has("elem") ? o.get("elem").getAsString() : "",
                o.has("power") ? o.get("power").getAsDouble() : 1.0,
                o.has("cooldown") ? o.get("cooldown").getAsDouble() : 1.0,
                o.has("cost") ? o.get("cost").getAsDouble() : 1.0,
                o.has("twin") && o.get("twin").getAsBoolean(),
                pct);
    }
}
