// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

public abstract class SimplePreparableReloadListener<T> implements net.minecraft.server.packs.resources.PreparableReloadListener {
}
