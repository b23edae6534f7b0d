// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.fml.ModLoadingContext;

/** Mods add their HUD overlays; ids get the registering mod's namespace. */
public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> orderedOverlays;
    private final String namespace;

    /** The namespace is the posting mod bus's mod id (null: the active loading context's). */
    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> orderedOverlays, String namespace) {
        this.overlays = overlays; this.orderedOverlays = orderedOverlays; this.namespace = namespace;
    }
    public void registerAboveAll(String id, IGuiOverlay overlay) { register(orderedOverlays.size(), id, overlay); }
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) { register(index(other) + 1, id, overlay); }

    private int index(ResourceLocation other) {
        int i = orderedOverlays.indexOf(other);
        if (i < 0) throw new IllegalStateException("Attempted to order against an unregistered overlay: " + other);
        return i;
    }
    private void register(int at, String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace != null ? namespace : ModLoadingContext.get().getActiveNamespace(), id);
        if (overlays.putIfAbsent(key, overlay) != null) throw new IllegalStateException("Overlay already registered: " + key);
        orderedOverlays.add(at, key);
    }
}
