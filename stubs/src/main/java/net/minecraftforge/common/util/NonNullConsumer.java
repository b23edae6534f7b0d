// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> { void accept(T t); }
