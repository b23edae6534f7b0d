// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.api;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public class CapabilityBackpackWrapper {
    public static final Capability<IBackpackWrapper> BACKPACK_WRAPPER_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});
    public static Capability<IBackpackWrapper> getCapabilityInstance() { return BACKPACK_WRAPPER_CAPABILITY; }
}
