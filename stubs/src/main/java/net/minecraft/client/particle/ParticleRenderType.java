// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.particle;

public class ParticleRenderType {
    public static final ParticleRenderType f_107431_ = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT"); // PARTICLE_SHEET_TRANSLUCENT
    private final String name;
    private ParticleRenderType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
