// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type); // getBuffer

    /** Hands out a consumer that draws nothing; ending a batch does nothing. */
    public class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
        private static final VertexConsumer NOTHING = new VertexConsumer() {};
        @Override public VertexConsumer m_6299_(RenderType type) { return NOTHING; }
        public void m_109911_() {}                 // endBatch
        public void m_109912_(RenderType type) {}  // endBatch
    }
}
