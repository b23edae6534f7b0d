package com.talnolix.aspect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Per-Aspect tuning: selection {@code weight} and {@code rare} flag, the parameters
 * of its ability slots and its flaw. Loaded from data packs at
 * {@code data/<ns>/aspects/<aspect>.json}.
 *
 * <h3>Params model</h3>
 * Every parameter lives in the ability's own JSON object and is read via the
 * typed getters ({@link Params#getInt}/{@link Params#getFloat}) with a fallback.
 * The slot-level {@link Ability#cost} and {@link Ability#cooldown} are
 * pre-resolved, universal fields.
 *
 * <p>Note: the {@code tertiary} ability is optional. When a file declares it for an
 * Aspect without a code-default tertiary, it gets {@code 0} essence cost / 20-tick
 * cooldown unless the file sets them.
 */
public record AspectTuning(int weight, boolean rare,
        Ability primary, Ability secondary, @Nullable Ability tertiary, Params flaw,
        Ability fourth, Ability fifth) {

    /** Default cost and cooldown of the 4th ability slot. */
    public static final float FOURTH_COST = 100f;
    /**
     * 30 * 60 is 1800 ticks, 90 seconds at 20 ticks per second; FIFTH_COOLDOWN's 60 * 60 is 3600
     * ticks, three minutes.
     */
    public static final int FOURTH_COOLDOWN = 30 * 60;
    /** Default cost and cooldown of the 5th ability slot. */
    public static final float FIFTH_COST = 150f;
    public static final int FIFTH_COOLDOWN = 60 * 60;

    /** JSON-backed parameter bag with typed access. */
    public static class Params {
        protected final JsonObject json;

        /**
         * The object is kept as given, not copied, so later edits to it show through the getters.
         */
        public Params(JsonObject json) { this.json = json; }

        /** Int param, or {@code fallback} when absent. */
        public int getInt(String key, int fallback) {
            // A key whose value is not a number throws rather than falling back; only an absent
            // key yields the fallback.
            return json.has(key) ? GsonHelper.m_13927_(json, key) : fallback;
        }

        /** Float param, or {@code fallback} when absent. */
        public float getFloat(String key, float fallback) {
            return json.has(key) ? GsonHelper.m_13915_(json, key) : fallback;
        }

    }

    /** An ability slot: universal {@code cost}/{@code cooldown} + its own params. */
    public static class Ability extends Params {
        private final float cost;
        private final int cooldown;

        /**
         * @param cost     essence cost (slot-level), unless the JSON sets {@code cost}
         * @param cooldown cooldown in ticks (slot-level), unless the JSON sets {@code cooldown}
         * @param json     behavior-specific parameters
         */
        public Ability(float cost, int cooldown, JsonObject json) {
            super(json);
            // A "cost" or "cooldown" key inside the ability's own JSON wins over the slot-level
            // argument, so a data pack sets them per ability without a separate field.
            this.cost = json.has("cost") ? GsonHelper.m_13915_(json, "cost") : cost;
            this.cooldown = json.has("cooldown") ? GsonHelper.m_13927_(json, "cooldown") : cooldown;
        }

        public float cost() { return cost; }
        public int cooldown() { return cooldown; }
    }

    /**
     * Six-argument form for code defaults: slots 4 and 5 get their fixed cost and cooldown with
     * empty params.
     */
    public AspectTuning(int weight, boolean rare, Ability primary, Ability secondary,
            @Nullable Ability tertiary, Params flaw) {
        this(weight, rare, primary, secondary, tertiary, flaw,
                new Ability(FOURTH_COST, FOURTH_COOLDOWN, new JsonObject()),
                new Ability(FIFTH_COST, FIFTH_COOLDOWN, new JsonObject()));
    }

    /**
     * Ability at slot {@code 0}..{@code 4} (primary, secondary, tertiary, fourth, fifth), or
     * {@code null} for any other slot. Slot 2 can be empty.
     */
    @Nullable
    public Ability ability(int slot) {
        // Callers must handle null for slot 2 when the Aspect has no tertiary, as well as for any
        // out-of-range slot.
        return switch (slot) {
            case 0 -> primary;
            case 1 -> secondary;
            case 2 -> tertiary;
            case 3 -> fourth;
            case 4 -> fifth;
            default -> null;
        };
    }

    /** Code-default tuning (no JSON): the per-Aspect defaults Aspects declare. */
    public static AspectTuning defaults(int weight, boolean rare,
            float pCost, int pCd, float sCost, int sCd) {
        // No tertiary here, so parse creates one only if the file declares it.
        return new AspectTuning(weight, rare,
                new Ability(pCost, pCd, new JsonObject()),
                new Ability(sCost, sCd, new JsonObject()),
                null, new Params(new JsonObject()));
    }

    public static AspectTuning defaults(int weight, boolean rare,
            float pCost, int pCd, float sCost, int sCd, float tCost, int tCd) {
        return new AspectTuning(weight, rare,
                new Ability(pCost, pCd, new JsonObject()),
                new Ability(sCost, sCd, new JsonObject()),
                new Ability(tCost, tCd, new JsonObject()),
                new Params(new JsonObject()));
    }

    /**
     * Parses a tuning file, filling any omitted field from {@code defaults} (so a
     * file may set just one ability, or per-field).
     */
    public static AspectTuning parse(JsonElement element, AspectTuning defaults) {
        // Throws if the root is not a JSON object; the loader catches that and keeps code defaults
        // for that Aspect.
        JsonObject json = GsonHelper.m_13918_(element, "aspect");
        int weight = GsonHelper.m_13824_(json, "weight", defaults.weight());
        boolean rare = GsonHelper.m_13855_(json, "rare", defaults.rare());

        Ability primary = new Ability(defaults.primary().cost(), defaults.primary().cooldown(),
                GsonHelper.m_13841_(json, "primary", new JsonObject()));
        Ability secondary = new Ability(defaults.secondary().cost(), defaults.secondary().cooldown(),
                GsonHelper.m_13841_(json, "secondary", new JsonObject()));
        Ability tertiary = null;
        // A tertiary exists if either the file or the defaults have one; a file can add a tertiary
        // but never remove a default one.
        if (json.has("tertiary") || defaults.tertiary() != null) {
            Ability base = defaults.tertiary();
            tertiary = new Ability(
                    base == null ? 0 : base.cost(), base == null ? 20 : base.cooldown(),
                    GsonHelper.m_13841_(json, "tertiary", new JsonObject()));
        }
        // The flaw has no slot-level fields, so it takes only the file's object and none of the
        // default flaw's params.
        Params flaw = new Params(GsonHelper.m_13841_(json, "flaw", new JsonObject()));
        Ability fourth = new Ability(defaults.fourth().cost(), defaults.fourth().cooldown(),
                GsonHelper.m_13841_(json, "fourth", new JsonObject()));
        Ability fifth = new Ability(defaults.fifth().cost(), defaults.fifth().cooldown(),
                GsonHelper.m_13841_(json, "fifth", new JsonObject()));

        // Negative weights clamp to 0; weight 0 is kept rather than rejected.
        return new AspectTuning(Math.max(0, weight), rare, primary, secondary, tertiary, flaw, fourth, fifth);
    }
}
