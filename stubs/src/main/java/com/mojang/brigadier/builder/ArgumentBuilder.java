// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.builder;

public abstract class ArgumentBuilder<S, T extends com.mojang.brigadier.builder.ArgumentBuilder<S, T>> {
}
