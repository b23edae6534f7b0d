// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.material;

// A fluid kind (empty, water, lava); its one plain state is its default FluidState.
public class Fluid {
    private final FluidState defaultState = new FluidState(this);
    public FluidState m_76145_() { return defaultState; } // defaultFluidState
}
