package com.talnolix.memory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnolix.TalnoLix;
import com.talnolix.item.MemoryArmorItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The four kinds of Memory: weapon, armour, charm, and tool (everything else). Derived from the
 * item and the JSON definition. Charms are identified by the JSON naming a curio.
 */
public final class MemoryCategories {

    public enum Kind {
        WEAPON, ARMOUR, CHARM, TOOL;

        /** The kind's name in lower case. */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Null until the first all() call; it is only assigned there, so files appearing after that
     * call are not seen.
     */
    private static Map<ResourceLocation, Kind> cache;

    private MemoryCategories() {}

    /** Every shipped Memory's kind, across every namespace, read from the data files themselves. */
    public static synchronized Map<ResourceLocation, Kind> all() {
        // The method is synchronized, so concurrent first calls still scan only once.
        if (cache != null) return cache;
        Map<ResourceLocation, Kind> found = new LinkedHashMap<>();
        try {
            ModList.get().getModFiles().forEach(info -> {
                try {
                    Path data = info.getFile().findResource("data");
                    if (!Files.isDirectory(data)) return;
                    try (var spaces = Files.list(data)) {
                        for (Path ns : spaces.toList()) {
                            Path dir = ns.resolve("memories");
                            if (!Files.isDirectory(dir)) continue;
                            try (var files = Files.walk(dir)) {
                                for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                                    // The id comes from the path under memories, without ".json":
                                    // data/ns/memories/weapons/blade.json gives ns:weapons/blade.
                                    String rel = dir.relativize(f).toString().replace('\\', '/');
                                    ResourceLocation id = ResourceLocation.m_214293_(
                                            ns.getFileName().toString().replace("/", ""),
                                            rel.substring(0, rel.length() - ".json".length()));
                                    // A namespace or path that yields no id is skipped.
                                    if (id == null) continue;
                                    try (var r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                                        // A file that fails to read or parse is skipped silently.
                                        // A duplicate id from a later mod file overwrites the
                                        // earlier kind.
                                        found.put(id, kindOf(JsonParser.parseReader(r).getAsJsonObject()));
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            // Whatever was found before the failure is still sorted and cached below, so a failed
            // scan is never retried.
            TalnoLix.LOGGER.warn("Couldn't list the Memories for their kinds: {}", e.toString());
        }
        // Order the map by kind (enum order), then by id within each kind.
        List<Map.Entry<ResourceLocation, Kind>> sorted = new ArrayList<>(found.entrySet());
        // Enum order puts WEAPON first and TOOL last, so callers iterating the map get kinds
        // grouped.
        sorted.sort((a, b) -> a.getValue() != b.getValue()
                ? a.getValue().compareTo(b.getValue())
                : a.getKey().compareTo(b.getKey()));
        Map<ResourceLocation, Kind> out = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Kind> e : sorted) out.put(e.getKey(), e.getValue());
        cache = Collections.unmodifiableMap(out);
        return cache;
    }

    /** The kind for one Memory, or TOOL for anything unknown. */
    public static Kind of(ResourceLocation memory) {
        Kind k = all().get(memory);
        if (k != null) return k;
        MemoryDef def = MemoryLoader.get(memory);
        // A definition counts as a set piece whenever its set is non-null.
        return def == null ? Kind.TOOL : kindOf(def.item(), def.set() != null, def.curio());
    }

    static Kind kindOf(JsonObject json) {
        // Without an "item" key, only "set" and "curio" can pick the kind.
        Item item = json.has("item")
                ? ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(json.get("item").getAsString())) : null;
        String curio = json.has("curio") ? json.get("curio").getAsString() : null;
        return kindOf(item, json.has("set"), curio);
    }

    static Kind kindOf(Item item, boolean set, String curio) {
        // Armour is checked before charm, so a shield definition that also names a curio is
        // ARMOUR, not CHARM.
        if (set || item instanceof ArmorItem || item instanceof ShieldItem || item instanceof MemoryArmorItem)
            return Kind.ARMOUR;
        if (curio != null) return Kind.CHARM;
        if (item instanceof SwordItem
                || item instanceof AxeItem
                || item instanceof TridentItem
                || item instanceof BowItem
                || item instanceof CrossbowItem) return Kind.WEAPON;
        // Diggers and every unmatched item, including a null item, both end as TOOL.
        if (item instanceof DiggerItem) return Kind.TOOL;
        return Kind.TOOL;
    }

}
