// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

/** A capability by the name of its type; usable once registered (RegisterCapabilitiesEvent). */
public class Capability<T> {
    private final String name;
    private volatile boolean registered;

    Capability(String name) { this.name = name; }
    void register() { registered = true; }

    public String getName() { return name; }
    public boolean isRegistered() { return registered; }
    /** The instance when toCheck is this capability, else empty. */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) { return this == toCheck ? inst.cast() : LazyOptional.empty(); }
    @Override public String toString() { return "Capability[" + name + "]"; }
}
