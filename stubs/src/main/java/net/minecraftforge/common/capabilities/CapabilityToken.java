// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

public abstract class CapabilityToken<T> {
}
