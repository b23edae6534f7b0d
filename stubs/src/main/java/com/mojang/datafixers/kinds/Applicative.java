// Stand-in for Mojang's DataFixerUpper: only the members this mod calls.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Combines several F-values into one F-value built from all their results. */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 { }

    /** The host's combination step: {@code constructor} gets the parts' values in order. */
    <R> App<F, R> combine(List<App<F, ?>> parts, Function<Object[], R> constructor);
}
