// Stand-in for Mojang's DataFixerUpper: only the members this mod calls.
package com.mojang.datafixers.kinds;

/** Marks a type constructor used as the F of {@link App}. */
public interface K1 {
}
