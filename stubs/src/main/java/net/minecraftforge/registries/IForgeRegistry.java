// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> extends java.lang.Iterable<V> {
}
