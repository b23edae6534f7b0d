// Stand-in for DataFixerUpper: only the members this mod calls.
package com.mojang.datafixers.types;

// A data-fixer type; the stand-in fixes no data, so it carries nothing.
public abstract class Type<A> {
}
