// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

public abstract class SimpleJsonResourceReloadListener extends net.minecraft.server.packs.resources.SimplePreparableReloadListener<java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement>> {
}
