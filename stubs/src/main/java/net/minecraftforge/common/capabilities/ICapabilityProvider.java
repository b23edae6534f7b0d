// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {
    <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side);
    default <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }
}
