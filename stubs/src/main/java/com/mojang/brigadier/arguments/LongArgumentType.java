// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier.arguments;

public class LongArgumentType implements com.mojang.brigadier.arguments.ArgumentType<Long> {
}
