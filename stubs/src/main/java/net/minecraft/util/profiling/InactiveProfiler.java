// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util.profiling;

public class InactiveProfiler implements net.minecraft.util.profiling.ProfilerFiller {
    public static final InactiveProfiler f_18554_ = new InactiveProfiler(); // INSTANCE

    private InactiveProfiler() { }
}
