// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public abstract class NonNullList<E> extends java.util.AbstractList<E> {
}
