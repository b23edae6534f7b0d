// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Collects the reload listeners mods add; the host runs them (in order) after the vanilla ones. */
public class AddReloadListenerEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final ReloadableServerResources serverResources;
    private final RegistryAccess registryAccess;

    public AddReloadListenerEvent(ReloadableServerResources serverResources, RegistryAccess registryAccess) {
        this.serverResources = serverResources;
        this.registryAccess = registryAccess;
    }
    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }
    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }
    public ReloadableServerResources getServerResources() { return serverResources; }
    public RegistryAccess getRegistryAccess() { return registryAccess; }
}
