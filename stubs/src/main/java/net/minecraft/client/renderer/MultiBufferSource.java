// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {

    public class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
    }
}
