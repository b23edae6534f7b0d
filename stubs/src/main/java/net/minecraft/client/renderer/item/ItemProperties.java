// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item model properties by item and name. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
        return property;
    }
    /** getProperty, or null when the item has none by that name. */
    public static ClampedItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        // Unlike Minecraft, no generic all-item properties are checked first.
        Map<ResourceLocation, ClampedItemPropertyFunction> m = PROPERTIES.get(item);
        return m == null ? null : m.get(name);
    }
}
