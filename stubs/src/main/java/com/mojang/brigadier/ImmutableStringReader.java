// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
    default int getRemainingLength() { return getString().length() - getCursor(); }
    default String getRead() { return getString().substring(0, getCursor()); }
    default String getRemaining() { return getString().substring(getCursor()); }
    default boolean canRead(int length) { return getCursor() + length <= getString().length(); }
    default boolean canRead() { return canRead(1); }
    default char peek() { return getString().charAt(getCursor()); }
    default char peek(int offset) { return getString().charAt(getCursor() + offset); }
}
