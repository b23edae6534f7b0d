// Stand-in for Mojang's blaze3d: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Takes vertices and draws nothing. */
public interface VertexConsumer {
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; } // vertex
    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }                 // color
    default void m_5752_() {}                                                                   // endVertex
}
