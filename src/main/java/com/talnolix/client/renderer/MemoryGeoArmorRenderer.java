package com.talnolix.client.renderer;

import com.talnolix.item.MemoryArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer for per-memory GeckoLib armor. Its assets are looked up under
 * {@code armor/<memory path>} in the memory's namespace.
 */
public class MemoryGeoArmorRenderer extends GeoArmorRenderer<MemoryArmorItem> {
    /**
     * Builds the model id from the memory's namespace plus "armor/" and its path, so a memory
     * "ns:x" resolves assets as "ns:armor/x".
     */
    public MemoryGeoArmorRenderer(ResourceLocation memory) {
        super(new DefaultedItemGeoModel<>(new ResourceLocation(
                memory.m_135827_(), "armor/" + memory.m_135815_())));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /** Creates a new renderer for the given memory. */
    public static MemoryGeoArmorRenderer create(ResourceLocation memory) {
        // Returns a fresh instance each call; nothing is cached or shared here.
        return new MemoryGeoArmorRenderer(memory);
    }
}
