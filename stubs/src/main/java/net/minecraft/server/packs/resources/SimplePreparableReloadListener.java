// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override public void reload(ResourceManager manager) {
        // Both steps run on this thread; the game prepares off-thread.
        m_5787_(m_5944_(manager, InactiveProfiler.f_18554_), manager, InactiveProfiler.f_18554_);
    }

    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);         // prepare

    /** Subclasses override either this SRG name or the readable {@link #apply}. */
    protected void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler) { apply(prepared, manager, profiler); }
    protected void apply(T prepared, ResourceManager manager, ProfilerFiller profiler) { }
}
