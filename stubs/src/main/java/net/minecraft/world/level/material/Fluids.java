// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid()); // EMPTY
    public static final Fluid f_76193_ = register("water", new Fluid()); // WATER
    public static final Fluid f_76195_ = register("lava", new Fluid()); // LAVA

    private static Fluid register(String id, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, id, fluid); }
}
