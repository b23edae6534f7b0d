// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** The host's reload: prepares from the manager and applies the result, here and now. */
    void reload(ResourceManager manager);
    default String getName() { return getClass().getSimpleName(); }
}
