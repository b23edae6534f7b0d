// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands.arguments;

public class GameProfileArgument implements com.mojang.brigadier.arguments.ArgumentType<net.minecraft.commands.arguments.GameProfileArgument.Result> {

    public interface Result {
    }
}
