// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public interface HolderSet<T> extends java.lang.Iterable<net.minecraft.core.Holder<T>> {

    public class Named<T> {
    }
}
