// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; } // bufferSource
}
