// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
