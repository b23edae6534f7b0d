// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named way to draw (with its texture); nothing is drawn. */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) { this.name = name; this.texture = texture; }

    public static RenderType m_110458_(ResourceLocation tex) { return new RenderType("entity_cutout_no_cull", tex); } // entityCutoutNoCull
    public static RenderType m_110473_(ResourceLocation tex) { return new RenderType("entity_translucent", tex); }    // entityTranslucent
    public static RenderType m_110488_(ResourceLocation tex) { return new RenderType("eyes", tex); }                  // eyes
    public static RenderType m_285907_() { return new RenderType("debug_quads", null); }                              // debugQuads
    @Override public String toString() { return name + (texture == null ? "" : "[" + texture + "]"); }
}
