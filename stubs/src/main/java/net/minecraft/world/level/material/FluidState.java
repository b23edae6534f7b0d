// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    FluidState(Fluid fluid) { this.fluid = fluid; }
    public Fluid m_76152_() { return fluid; } // getType
    public boolean m_76170_() { return !m_76178_(); } // isSource: the stand-in keeps only source fluids
    public boolean m_76178_() { return fluid == Fluids.f_76191_; } // isEmpty
    // In the tag by the tag data, or the base game's own fluid tags (minecraft:water, minecraft:lava name their fluid).
    public boolean m_205070_(TagKey<Fluid> tag) { // is(TagKey)
        if (m_76178_()) return false;
        ResourceLocation id = BuiltInRegistries.FLUID.m_7981_(fluid);
        return tag.contains(fluid) || (id != null && id.equals(tag.f_203868_()));
    }
    @Override public String toString() { return "FluidState{" + BuiltInRegistries.FLUID.m_7981_(fluid) + "}"; }
}
