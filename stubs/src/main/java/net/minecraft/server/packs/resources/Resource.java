// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
