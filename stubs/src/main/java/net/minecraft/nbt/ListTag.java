// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public abstract class ListTag extends java.util.AbstractList<net.minecraft.nbt.Tag> implements net.minecraft.nbt.Tag {
}
