// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> extends com.mojang.brigadier.builder.ArgumentBuilder<S, com.mojang.brigadier.builder.RequiredArgumentBuilder<S, T>> {
}
