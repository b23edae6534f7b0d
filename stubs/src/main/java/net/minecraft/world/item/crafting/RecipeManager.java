// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

// Holds the loaded recipes by type and id.
public class RecipeManager {
    private final Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> recipes = new HashMap<>();
    private final Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    public void m_44024_(Iterable<Recipe<?>> all) { // replace recipes
        // Cleared before reading, so a duplicate id leaves only the recipes read before it.
        // Minecraft fills new maps and keeps the old set when this throws.
        recipes.clear(); byName.clear();
        for (Recipe<?> r : all) {
            if (byName.put(r.m_6423_(), r) != null) throw new IllegalStateException("Duplicate recipe ignored with ID " + r.m_6423_());
            recipes.computeIfAbsent(r.m_6671_(), t -> new LinkedHashMap<>()).put(r.m_6423_(), r);
        }
    }
    // A recipe from its json, through the serializer registered under its "type".
    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        RecipeSerializer<?> s = BuiltInRegistries.f_256769_.m_7745_(type);
        if (s == null) throw new com.google.gson.JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'");
        return s.m_6729_(id, json);
    }
    @SuppressWarnings("unchecked")
    private <C extends Container, T extends Recipe<C>> Collection<T> byType(RecipeType<T> type) {
        return (Collection<T>) (Collection<?>) recipes.getOrDefault(type, Map.of()).values();
    }
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) { return new ArrayList<>(byType(type)); }
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        return byType(type).stream().filter(r -> r.m_5818_(container, level)).findFirst();
    }
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }
    public Collection<Recipe<?>> m_44051_() { return Collections.unmodifiableCollection(byName.values()); }
    public java.util.stream.Stream<ResourceLocation> m_44073_() { return byName.keySet().stream(); }
}
