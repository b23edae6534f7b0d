// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** The HUD overlays in drawing order: Minecraft's, then those the mods register. */
public final class GuiOverlayManager {
    private static List<NamedGuiOverlay> overlays = List.of();
    private GuiOverlayManager() {}

    public static List<NamedGuiOverlay> getOverlays() { return overlays; }

    /** Stand-in host: posts RegisterGuiOverlaysEvent on each mod's bus (ids in that mod's namespace) and keeps the resulting order. */
    public static void init(IEventBus... modBuses) {
        Map<ResourceLocation, IGuiOverlay> map = new HashMap<>();
        List<ResourceLocation> order = new ArrayList<>();
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) { map.put(v.id(), v.type().overlay()); order.add(v.id()); }
        for (IEventBus modBus : modBuses) {
            String namespace = null;
            for (ModLoadingContext c : ModLoadingContext.all()) if (c.getModEventBus() == modBus) namespace = c.getActiveNamespace();
            modBus.post(new RegisterGuiOverlaysEvent(map, order, namespace));
        }
        List<NamedGuiOverlay> out = new ArrayList<>();
        for (ResourceLocation id : order) out.add(new NamedGuiOverlay(id, map.get(id)));
        overlays = Collections.unmodifiableList(out);
    }
}
