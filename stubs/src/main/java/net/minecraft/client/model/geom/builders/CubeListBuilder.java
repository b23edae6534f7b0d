// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** The boxes of one model part (kept as their numbers; nothing is ever drawn). */
public class CubeListBuilder {
    private final List<float[]> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); } // create
    public CubeListBuilder m_171514_(int u, int v) { this.u = u; this.v = v; return this; } // texOffs
    public CubeListBuilder m_171480_() { mirror = true; return this; }                     // mirror
    /** addBox(x, y, z, width, height, depth) */
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        cubes.add(new float[] {x, y, z, w, h, d, u, v, mirror ? 1 : 0});
        return this;
    }
    public int cubeCount() { return cubes.size(); }
}
