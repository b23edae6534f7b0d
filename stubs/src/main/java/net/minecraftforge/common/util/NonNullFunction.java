// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> { R apply(T t); }
