package com.talnolix.trait;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.SoulData;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ichor boosts: each counted drink adds a fraction of the held traits' favourable stat
 * drifts and positive attribute amounts on top of the traits' own values.
 */
public final class IchorBoost {
    private IchorBoost() {}

    /** AttributeModifier name for ichor-boost modifiers. */
    public static final String MODIFIER_NAME = "Ichor boost";

    /** Fraction added per drink. Config-driven. */
    public static double perDrink() {
        // If the config is not loaded yet, get() throws IllegalStateException and the built-in
        // default is used instead.
        try { return SoulConfig.ICHOR_BOOST_PER_DRINK.get(); }
        catch (IllegalStateException e) { return 0.10; }
    }
    /** Max drinks counted. Config-driven. */
    public static int maxBoosts() {
        try { return SoulConfig.ICHOR_MAX_BOOSTS.get(); }
        catch (IllegalStateException e) { return 10; }
    }

    /** Drinks counted (capped). */
    public static int boosts(SoulData data) {
        // Clamped to 0..maxBoosts, so a negative stored count adds nothing.
        return Math.max(0, Math.min(data.getIchorBoosts(), maxBoosts()));
    }

    /** The fraction of each trait's value added by the counted drinks. */
    public static double fraction(SoulData data) {
        // Eg 4 drinks at 0.10 each give a fraction of 0.4.
        return boosts(data) * perDrink();
    }

    /** Stats that are flags rather than amounts; they are never boosted. */
    private static final Set<String> FLAG_KEYS = Set.of("night_vision", "second_wind", "rare_aspect");

    /** Stats where a lower number is better, besides the {@code _taken} stats. */
    private static final Set<String> LOWER_IS_BETTER = Set.of("ability_cost");

    /** Ceilings for higher-is-better stats. */
    private static final Map<String, Float> UPPER_CAPS = Map.of("dodge", 0.35F, "lifesteal", 0.3F);

    /** Floor for lower-is-better stats. */
    private static final float LOWER_CAP = -0.9F;

    /** True if this stat is lower-is-better. */
    private static boolean lowerIsBetter(String key) {
        return key.endsWith("_taken") || LOWER_IS_BETTER.contains(key);
    }

    /**
     * Ichor-scaled addition on one stat (0 if no boost or a flag stat): the sum of the held
     * traits' favourable values on {@code key} × {@link #fraction}, clamped so the total does
     * not pass the floor or ceiling unless the traits alone already do.
     */
    public static float extraStat(SoulData data, String key) {
        double f = fraction(data);
        if (f <= 0) return 0f;
        if (FLAG_KEYS.contains(key)) return 0f;
        boolean lower = lowerIsBetter(key);
        float base = 0f, upside = 0f;
        for (ResourceLocation id : data.getTraits()) {
            TraitDef t = Traits.get(id);
            if (t == null) continue;
            float v = t.stat(key);
            base += v;
            // The base sums all trait values, favourable or not, while only favourable ones feed
            // the boost.
            if (lower ? v < 0f : v > 0f) upside += v; // only a favourable value is amplified
        }
        // When no trait is favourable on this key there is nothing to amplify, even if the base is
        // non-zero.
        if (upside == 0f) return 0f;
        float add = (float) (upside * f);
        if (lower) {
            // If the traits alone already sit below -0.9 the floor moves to that base, so the
            // boost can add nothing further but never pushes it back up.
            float floorAt = Math.min(base, LOWER_CAP);
            // Eg base -0.8 with upside -0.8 and f 0.4 gives add -0.32; it is cut to -0.1 so the
            // total stops at -0.9.
            if (base + add < floorAt) add = floorAt - base;
        } else {
            Float cap = UPPER_CAPS.get(key);
            if (cap != null) {
                // Eg dodge base 0.3 with f 0.4 would add 0.12; it is cut to 0.05 so the total
                // stops at 0.35.
                float ceiling = Math.max(base, cap);
                if (base + add > ceiling) add = ceiling - base;
            }
        }
        return add;
    }

    private record Key(Attribute attribute, AttributeModifier.Operation operation) {}

    /**
     * The deterministic UUID of the ichor-boost modifier for an (attribute, operation): one per pair,
     * so reapplying replaces the previous amount.
     */
    public static UUID modifierId(Attribute attribute, AttributeModifier.Operation operation) {
        ResourceLocation rl = ForgeRegistries.ATTRIBUTES.getKey(attribute);
        // The same attribute and operation always hash to the same name-based UUID, across
        // restarts too.
        String s = "shadowslave:ichor_boost/" + rl + "/" + operation.name();
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The amount this ichor level adds to each (attribute, operation) across the held traits'
     * positive attribute amounts — the same values {@link #applyAttributes} installs.
     */
    public static Map<Attribute, Map<AttributeModifier.Operation, Double>> extraAttributes(SoulData data) {
        Map<Attribute, Map<AttributeModifier.Operation, Double>> out = new LinkedHashMap<>();
        double f = fraction(data);
        if (f <= 0) return out;
        for (ResourceLocation id : data.getTraits()) {
            TraitDef t = Traits.get(id);
            if (t == null) continue;
            for (TraitDef.Attr a : t.attributes()) {
                // Only positive amounts are boosted; negative trait modifiers are left as they
                // are.
                if (a.amount() > 0) {
                    out.computeIfAbsent(a.attribute(), k -> new LinkedHashMap<>())
                            .merge(a.operation(), a.amount() * f, Double::sum);
                }
            }
        }
        return out;
    }

    /**
     * Reinstalls the ichor-boost modifiers: removes them from every (attribute, operation) pair
     * any trait uses, then adds the current non-zero amounts.
     */
    public static void applyAttributes(ServerPlayer sp, SoulData data) {
        // Removal covers every pair any registered trait uses, not just the held ones, so a
        // dropped trait's boost is also cleared.
        Set<Key> seen = new HashSet<>();
        for (TraitDef t : Traits.all()) {
            for (TraitDef.Attr a : t.attributes()) {
                if (!seen.add(new Key(a.attribute(), a.operation()))) continue;
                AttributeInstance inst = sp.m_21051_(a.attribute());
                if (inst != null) inst.m_22120_(modifierId(a.attribute(), a.operation()));
            }
        }
        for (var e : extraAttributes(data).entrySet()) {
            AttributeInstance inst = sp.m_21051_(e.getKey());
            if (inst == null) continue;
            for (var op : e.getValue().entrySet()) {
                // Zero amounts are skipped so no empty modifier is installed.
                if (op.getValue() == 0.0) continue;
                inst.m_22125_(new AttributeModifier(
                        modifierId(e.getKey(), op.getKey()), MODIFIER_NAME, op.getValue(), op.getKey()));
            }
        }
    }
}
