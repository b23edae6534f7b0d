// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends com.mojang.brigadier.tree.CommandNode<S> {
}
