// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents implements net.minecraft.network.chat.ComponentContents {
}
