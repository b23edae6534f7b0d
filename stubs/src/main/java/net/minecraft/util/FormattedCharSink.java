// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint); // accept
}
