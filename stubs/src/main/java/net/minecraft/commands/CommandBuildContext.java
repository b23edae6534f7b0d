// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands;

public interface CommandBuildContext {
}
