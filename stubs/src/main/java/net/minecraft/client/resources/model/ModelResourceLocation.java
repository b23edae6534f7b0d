// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id with its variant ("minecraft:stick#inventory"). */
public class ModelResourceLocation extends net.minecraft.resources.ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.m_135827_(), location.m_135815_());
        this.variant = variant;
    }
    public String m_119448_() { return variant; } // getVariant
    @Override public boolean equals(Object o) { return o instanceof ModelResourceLocation m && super.equals(o) && variant.equals(m.variant); }
    @Override public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }
    @Override public String toString() { return super.toString() + "#" + variant; }
}
