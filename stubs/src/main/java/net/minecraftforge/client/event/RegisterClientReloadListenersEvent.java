// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Mods add listeners to the client resource reload; the host runs them over the client resources. */
public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener reloadListener) { listeners.add(reloadListener); }
    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }
}
