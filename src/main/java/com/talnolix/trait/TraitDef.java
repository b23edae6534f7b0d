/*
 * Holds one trait definition read from JSON: its roll weight, its rarity, the attribute modifiers
 * it grants, named numeric stats, whether it is legacy-only, and an optional heritage group. The
 * package-private parse fills in defaults for missing fields and throws on unknown rarities,
 * operations or attributes. The result is immutable, because the attribute list and stat map are
 * copied. Static helpers build the translation keys used to display a trait from its id.
 */
package com.talnolix.trait;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * A soul trait as data, parsed from JSON.
 */
public record TraitDef(
        ResourceLocation id,
        int weight,
        Rarity rarity,
        List<Attr> attributes,
        Map<String, Float> stats,
        boolean legacyOnly,
        @Nullable String heritage) {

    public float stat(String key) {
        // A stat missing from the JSON reads as 0.
        return stats.getOrDefault(key, 0.0F);
    }

    /** Translation key for the display name. */
    public static String nameKey(ResourceLocation id) {
        // For id ns:path this yields soul_attribute.ns.path, with the namespace and path joined by
        // dots.
        return "soul_attribute." + id.m_135827_() + "." + id.m_135815_();
    }

    public static String descKey(ResourceLocation id) {
        // For the same id this yields soul_attribute.ns.path.desc.
        return nameKey(id) + ".desc";
    }

    // =====================================================================
    //  Loading
    // =====================================================================

    static TraitDef parse(ResourceLocation id, JsonElement element) {
        JsonObject json = GsonHelper.m_13918_(element, "soul attribute");
        // Weight defaults to 10 when absent, and negative values are clamped to 0.
        int weight = Math.max(0, GsonHelper.m_13824_(json, "weight", 10));
        // Rarity defaults to common. The name is upper-cased before lookup, so any case matches,
        // but a name that is not an enum constant throws IllegalArgumentException.
        Rarity rarity = Rarity.valueOf(GsonHelper.m_13851_(json, "rarity", "common")
                .toUpperCase(Locale.ROOT));

        List<Attr> attrs = new ArrayList<>();
        // A missing "attributes" array means the trait grants no modifiers.
        for (JsonElement el : GsonHelper.m_13832_(json, "attributes", new JsonArray())) {
            JsonObject attrJson = GsonHelper.m_13918_(el, "attribute");
            ResourceLocation attrId = new ResourceLocation(GsonHelper.m_13906_(attrJson, "attribute"));
            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(attrId);
            // An attribute id that is not in the registry fails the whole definition rather than
            // being skipped.
            if (attr == null) {
                throw new IllegalArgumentException("Unknown attribute " + attrId);
            }
            AttributeModifier.Operation op = AttributeModifier.Operation.valueOf(
                    GsonHelper.m_13851_(attrJson, "operation", "addition").toUpperCase(Locale.ROOT));
            attrs.add(new Attr(attr, GsonHelper.m_144784_(attrJson, "amount"), op));
        }

        Map<String, Float> stats = new HashMap<>();
        JsonObject statsJson = GsonHelper.m_13841_(json, "stats", new JsonObject());
        for (String key : statsJson.keySet()) {
            stats.put(key, GsonHelper.m_13915_(statsJson, key));
        }

        // Only a "slot" value of exactly "legacy" marks the trait legacy-only, and any other value
        // or no value leaves it false.
        boolean legacyOnly = "legacy".equals(GsonHelper.m_13851_(json, "slot", ""));
        // Any trait with a heritage string is treated as a heritage trait by the Threadmender and
        // kept apart from ordinary choices.
        String heritage = json.has("heritage") ? GsonHelper.m_13906_(json, "heritage") : null;
        // The copies make the record's list and map unmodifiable.
        return new TraitDef(id, weight, rarity, List.copyOf(attrs), Map.copyOf(stats), legacyOnly, heritage);
    }

    /** The heritage this trait belongs to; null for ordinary traits. */
    @Nullable
    public String heritage() {
        return heritage;
    }

    public enum Rarity {
        /**
         * Each rarity carries the chat colour used to display traits of that rarity.
         */
        COMMON(ChatFormatting.GRAY),
        UNCOMMON(ChatFormatting.GREEN),
        RARE(ChatFormatting.GOLD),
        DIVINE(ChatFormatting.YELLOW),
        DEMONIC(ChatFormatting.DARK_RED);

        public final ChatFormatting color;

        Rarity(ChatFormatting color) {
            this.color = color;
        }
    }

    /** An attribute modifier applied by a trait. */
    public record Attr(Attribute attribute, double amount, AttributeModifier.Operation operation) {
    }
}
