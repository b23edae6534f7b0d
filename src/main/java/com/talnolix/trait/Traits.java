/*
 * Loads soul trait definitions from the soul_attributes data folder on each datapack reload and
 * serves them from a static map. Other code uses the map for weighted rolls, summed stats, player
 * attribute modifiers and chat names. apply builds a new map and swaps it in as one immutable
 * copy, so readers see either the old set or the new one. Stats and modifiers also fold in the
 * IchorBoost and WeaveLineage contributions.
 */
package com.talnolix.trait;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnolix.TalnoLix;
import com.talnolix.soul.SoulData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The soul Attribute registry: JSON files in {@code data/<namespace>/soul_attributes/}.
 * Each Attribute has a weight, stats and attribute modifiers.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Traits extends SimpleJsonResourceReloadListener {

    /**
     * Passed as the roll count by TraitEvents.grant.
     */
    public static final int ROLLED = 3; // Attributes rolled on awakening

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Replaced whole on reload and never changed in place; volatile publishes the new map to other
     * threads. The map is empty until the first reload.
     */
    private static volatile Map<ResourceLocation, TraitDef> loaded = Map.of();

    public Traits() {
        super(GSON, "soul_attributes");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // Registering the listener makes the game call apply whenever data is loaded or reloaded.
        event.addListener(new Traits());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
                         ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, TraitDef> result = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                // A file that fails to parse is logged and left out, and the rest still load.
                result.put(id, TraitDef.parse(id, json));
            } catch (Exception e) {
                TalnoLix.LOGGER.error("Skipping bad soul Attribute {}: {}", id, e.getMessage());
            }
        });
        loaded = Map.copyOf(result);
        TalnoLix.LOGGER.info("Loaded {} soul Attributes", result.size());
    }

    @Nullable public static TraitDef get(ResourceLocation id) { return loaded.get(id); }
    public static Collection<TraitDef> all() { return loaded.values(); }

    /** Weighted-random pick of non-legacy, non-heritage Attributes. */
    public static List<ResourceLocation> roll(RandomSource random, int count) {
        return roll(random, count, List.of(), false);
    }

    /**
     * Weighted-random pick of Attributes not in {@code exclude}, never a heritage. A normal
     * pick never includes legacy-only Attributes; a legacy pick draws only legacy-only ones
     * when any are loaded, otherwise from the rest.
     */
    public static List<ResourceLocation> roll(RandomSource random, int count,
                                              java.util.Collection<ResourceLocation> exclude,
                                              boolean legacy) {
        List<TraitDef> pool = new ArrayList<>();
        // Only legacy-only traits that aren't heritage count, since heritage traits never enter
        // the pool.
        boolean anyLegacy = loaded.values().stream().anyMatch(d -> d.legacyOnly()
                && d.heritage() == null);
        for (TraitDef d : loaded.values()) {
            if (exclude.contains(d.id()) || d.heritage() != null) continue;
            // Reads as (legacy && anyLegacy) ? ... : ...: a legacy pick with legacy-only traits
            // loaded drops every other trait, while any other pick drops legacy-only ones, so a
            // legacy pick falls back to normal traits.
            if (legacy && anyLegacy ? !d.legacyOnly() : d.legacyOnly()) continue;
            pool.add(d);
        }
        return pick(random, pool, count);
    }

    /** A weighted-random heritage Attribute. */
    @Nullable
    public static ResourceLocation rollHeritage(RandomSource random) {
        List<TraitDef> pool = new ArrayList<>();
        for (TraitDef d : loaded.values()) if (d.heritage() != null) pool.add(d);
        var out = pick(random, pool, 1);
        return out.isEmpty() ? null : out.get(0);
    }

    /** The heritage Attribute a soul carries, if it holds one. */
    @Nullable
    public static ResourceLocation heritageOf(SoulData data) {
        for (ResourceLocation id : data.getTraits()) {
            TraitDef d = loaded.get(id);
            if (d != null && d.heritage() != null) return id;
        }
        return null;
    }

    private static List<ResourceLocation> pick(RandomSource random, List<TraitDef> pool, int count) {
        List<ResourceLocation> out = new ArrayList<>();
        while (out.size() < count && !pool.isEmpty()) {
            // The total is recomputed each pass because the last winner was removed; a total of
            // zero or less ends the draw with fewer than count picks.
            int total = pool.stream().mapToInt(TraitDef::weight).sum();
            if (total <= 0) break;
            // Walks the cumulative weights: with weights 5, 3, 2 and a draw of 6, subtracting 5
            // leaves 1 and subtracting 3 leaves -2, so the second entry wins, and removing it
            // means no trait is picked twice.
            int pick = random.nextInt(total);
            for (int i = 0; i < pool.size(); i++) {
                pick -= pool.get(i).weight();
                if (pick < 0) {
                    out.add(pool.remove(i).id());
                    break;
                }
            }
        }
        return out;
    }

    /** Sum of a stat across held Attributes, plus ichor and lineage bonuses. */
    public static float stat(SoulData data, String key) {
        float sum = 0;
        for (ResourceLocation id : data.getTraits()) {
            TraitDef def = loaded.get(id);
            if (def != null) sum += def.stat(key);
        }
        // Held ids that are no longer loaded add nothing.
        return sum + IchorBoost.extraStat(data, key) + WeaveLineage.stat(data, key);
    }

    /** One plus the stat, never below zero. */
    public static float multiplier(SoulData data, String key) {
        // A stat of -0.3 gives 0.7, and -1.5 clamps to 0.
        return Math.max(0, 1 + stat(data, key));
    }

    /**
     * (Re)applies every held Attribute's attribute modifiers. Stale modifiers are scrubbed
     * from every loaded Attribute first, so a rerolled or removed Attribute can never leave
     * its buffs behind.
     */
    public static void applyAttributes(ServerPlayer player, SoulData data) {
        for (TraitDef def : loaded.values()) {
            for (int i = 0; i < def.attributes().size(); i++) {
                TraitDef.Attr attr = def.attributes().get(i);
                AttributeInstance inst = player.getAttribute(attr.attribute());
                // Removal goes by the derived id, so no record of earlier additions is needed.
                if (inst != null) inst.removeModifier(modifierId(def.id(), i));
            }
        }
        for (ResourceLocation id : data.getTraits()) {
            TraitDef def = loaded.get(id);
            if (def == null) continue;
            for (int i = 0; i < def.attributes().size(); i++) {
                TraitDef.Attr attr = def.attributes().get(i);
                AttributeInstance inst = player.getAttribute(attr.attribute());
                if (inst != null) {
                    inst.addPermanentModifier(new AttributeModifier(modifierId(def.id(), i),
                            "Soul Attribute " + id, attr.amount(), attr.operation()));
                }
            }
        }
        IchorBoost.applyAttributes(player, data);
        WeaveLineage.applyAttributes(player, data);
    }

    private static UUID modifierId(ResourceLocation id, int index) {
        // A name-based UUID from the id and index gives the same modifier the same UUID across
        // restarts and reloads, which the removal pass relies on.
        return UUID.nameUUIDFromBytes(("shadowslave_trait:" + id + "#" + index)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A space-separated, color-coded, hover-able name list for chat. */
    public static Component describe(List<ResourceLocation> ids) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) out.append(Component.literal(" "));
            out.append(name(ids.get(i)));
        }
        return out;
    }

    public static MutableComponent name(ResourceLocation id) {
        TraitDef def = loaded.get(id);
        // Unknown ids still render, in white, with their translation keys.
        ChatFormatting color = def == null ? ChatFormatting.WHITE : def.rarity().color;
        return Component.literal("[").append(Component.translatable(TraitDef.nameKey(id))).append("]")
                .withStyle(s -> s.withColor(color).withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT, Component.translatable(TraitDef.descKey(id)))));
    }
}
