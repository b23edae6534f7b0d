// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** A model layer's name: model id plus layer ("minecraft:player#main"). */
public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(ResourceLocation model, String layer) { this.model = model; this.layer = layer; }
    public ResourceLocation m_171123_() { return model; } // getModel
    public String m_171124_() { return layer; }           // getLayer
    @Override public boolean equals(Object o) { return o instanceof ModelLayerLocation l && model.equals(l.model) && layer.equals(l.layer); }
    @Override public int hashCode() { return 31 * model.hashCode() + layer.hashCode(); }
    @Override public String toString() { return model + "#" + layer; }
}
