// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class StringTag implements net.minecraft.nbt.Tag {
}
