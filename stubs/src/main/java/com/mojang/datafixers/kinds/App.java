// Stand-in for Mojang's DataFixerUpper: only the members this mod calls.
package com.mojang.datafixers.kinds;

/** A value of type "F applied to A". */
public interface App<F extends K1, A> {
}
