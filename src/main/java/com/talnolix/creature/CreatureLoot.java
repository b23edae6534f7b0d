/*
 * Reads every JSON file under loot_tables/entities on each data reload, walks each table
 * recursively for item entries, and stores a map from table id to the items found. Each reload
 * builds a fresh immutable map and assigns it to a volatile static field in one step, so readers
 * in of see the whole old map or the whole new one. of turns an entity type's loot table id into a
 * key of that map by removing the entities/ prefix.
 */
package com.talnolix.creature;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Loot-table reader. On each data reload, every entity loot table is scanned for
 * the item entries it names, so callers can look up what an entity may drop.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreatureLoot extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Keys are file ids relative to loot_tables/entities, e.g. minecraft:zombie. The map stays
     * empty until the first reload.
     */
    private static volatile Map<ResourceLocation, List<ResourceLocation>> items = Map.of();

    public CreatureLoot() {
        super(GSON, "loot_tables/entities");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // A fresh listener is added on each event; the results live in the static field, not the
        // instance.
        event.addListener(new CreatureLoot());
    }

    protected void apply(Map<ResourceLocation, JsonElement> files,
                         ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        Map<ResourceLocation, List<ResourceLocation>> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            // LinkedHashSet keeps first-seen order and drops repeats, so a table naming bone in
            // two pools lists it once.
            Set<ResourceLocation> found = new LinkedHashSet<>();
            collect(e.getValue(), found);
            // Tables without items get no entry, and of falls back to an empty list for them.
            if (!found.isEmpty()) {
                out.put(e.getKey(), List.copyOf(found));
            }
        }
        items = Map.copyOf(out);
    }

    /** Items named in an entity's loot table, in entry order; empty when none are known. */
    public static List<ResourceLocation> of(EntityType<?> type) {
        ResourceLocation table = type.m_20677_();
        // Only tables under entities/ can match: minecraft:entities/zombie becomes the key
        // minecraft:zombie, and any other path returns empty.
        if (table == null || !table.m_135815_().startsWith("entities/")) {
            return List.of();
        }
        return items.getOrDefault(new ResourceLocation(table.m_135827_(),
                table.m_135815_().substring("entities/".length())), List.of());
    }

    /** Gathers item entries anywhere in the table, skipping conditions and functions. */
    private static void collect(JsonElement element, Set<ResourceLocation> found) {
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collect(child, found);
            }
        } else if (element.isJsonObject()) {
            JsonObject o = element.getAsJsonObject();
            // An object counts as an entry only when type and name are both primitives and type is
            // item or ends in :item, e.g. minecraft:item.
            if (o.has("type") && o.get("type").isJsonPrimitive()
                    && o.has("name") && o.get("name").isJsonPrimitive()) {
                String type = o.get("type").getAsString();
                if (type.equals("item") || type.endsWith(":item")) {
                    ResourceLocation id = ResourceLocation.m_135820_(o.get("name").getAsString());
                    // Unparsable names come back null and are skipped, as is any id whose path is
                    // air, whatever its namespace.
                    if (id != null && !id.m_135815_().equals("air")) {
                        found.add(id);
                    }
                }
            }
            // Recursion continues through every child, even of a matched entry, so nested pools,
            // entries and children are reached. Condition and function blocks are skipped so names
            // inside them aren't counted.
            for (Map.Entry<String, JsonElement> child : o.entrySet()) {
                if (!child.getKey().equals("conditions") && !child.getKey().equals("functions")) {
                    collect(child.getValue(), found);
                }
            }
        }
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller filler) {
        // Forwards to apply, so the reload work is the same through either entry point.
        apply(files, manager, filler);
    }
}
