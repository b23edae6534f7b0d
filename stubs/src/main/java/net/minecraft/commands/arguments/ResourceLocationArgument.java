// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument implements com.mojang.brigadier.arguments.ArgumentType<net.minecraft.resources.ResourceLocation> {
}
