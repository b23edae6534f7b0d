// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
