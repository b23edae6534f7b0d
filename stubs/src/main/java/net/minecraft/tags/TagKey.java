// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// Interned tag key. Membership comes from the shipped tag data: every
// data/<ns>/tags/<kind>/<path>.json on the classpath, merged ("replace", "#nested" and {"id", "required"} honoured).
// Other stand-ins decide membership with tag.contains(value) or tag.containsId(id).
public final class TagKey<T> {
    private static final ConcurrentHashMap<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, Set<ResourceLocation>> RESOLVED = new HashMap<>();
    private static final Map<TagKey<?>, Boolean> BOUND = new HashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { this.registry = registry; this.location = location; }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { // create
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + " / " + location, k -> new TagKey<>(registry, location));
    }
    public ResourceLocation f_203868_() { return location; } // location (record accessor)
    public ResourceKey<? extends Registry<T>> f_203867_() { return registry; } // registry (record accessor)

    // Membership: the value's registered id is listed by the tag data.
    public boolean contains(T value) {
        if (value == null) return false;
        ResourceLocation id = BuiltInRegistries.registry(registry).m_7981_(value);
        return id != null && containsId(id);
    }
    public boolean containsId(ResourceLocation id) { return ids().contains(id); }
    // The ids the tag lists (nested tags expanded); empty where no data ships.
    public Set<ResourceLocation> ids() { synchronized (RESOLVED) { return resolve(new HashSet<>()); } }
    // Whether any data file defines this tag.
    public boolean isBound() { synchronized (RESOLVED) { resolve(new HashSet<>()); return BOUND.get(this); } }

    /**
     * Minecraft's TagKey holds only its registry and location, and members come from tag data
     * bound to registry holders on each reload. Here the classpath JSON is read on first use and
     * kept in RESOLVED, which is never cleared, so later changes go unseen.
     */
    private Set<ResourceLocation> resolve(Set<TagKey<?>> visiting) {
        Set<ResourceLocation> done = RESOLVED.get(this);
        if (done != null) return done;
        if (!visiting.add(this)) return Set.of(); // a cycle contributes nothing
        Set<ResourceLocation> out = new LinkedHashSet<>();
        boolean bound = false;
        String file = "data/" + location.m_135827_() + "/tags/" + dir(registry.m_135782_()) + "/" + location.m_135815_() + ".json";
        for (URL url : resources(file)) {
            bound = true;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                if (!json.has("values")) continue;
                for (JsonElement e : json.getAsJsonArray("values")) {
                    String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                    if (id.startsWith("#")) out.addAll(m_203882_(registry, new ResourceLocation(id.substring(1))).resolve(visiting));
                    else out.add(new ResourceLocation(id));
                }
            } catch (Exception ex) {
                throw new IllegalStateException("Couldn't read tag " + location + " from " + url, ex);
            }
        }
        visiting.remove(this);
        Set<ResourceLocation> result = Collections.unmodifiableSet(out);
        RESOLVED.put(this, result); BOUND.put(this, bound);
        return result;
    }
    // Tag folder of a registry: the legacy plural names for the five old kinds, else the registry path.
    private static String dir(ResourceLocation reg) {
        return switch (reg.toString()) {
            case "minecraft:block" -> "blocks";
            case "minecraft:item" -> "items";
            case "minecraft:entity_type" -> "entity_types";
            case "minecraft:fluid" -> "fluids";
            case "minecraft:game_event" -> "game_events";
            default -> reg.m_135827_().equals("minecraft") ? reg.m_135815_() : reg.m_135827_() + "/" + reg.m_135815_();
        };
    }
    private static List<URL> resources(String name) {
        LinkedHashSet<URL> urls = new LinkedHashSet<>();
        for (ClassLoader cl : new ClassLoader[]{TagKey.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            if (cl == null) continue;
            try { urls.addAll(Collections.list(cl.getResources(name))); } catch (java.io.IOException ignored) { }
        }
        return new ArrayList<>(urls);
    }

    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
