// Stand-in for Mojang's blaze3d: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of pose and normal matrices. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();
    public PoseStack() { stack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void m_85836_() { Pose p = stack.getLast(); stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); } // pushPose
    public void m_85849_() { stack.removeLast(); } // popPose
    public Pose m_85850_() { return stack.getLast(); } // last
    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); } // translate
    public void m_252880_(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }      // translate
    /** scale */
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        // Unlike Minecraft, a uniform negative scale leaves the normal matrix unflipped, and a
        // non-uniform scale is not renormalised by the cube root.
        if (x != y || y != z) p.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }
    public void m_252781_(Quaternionf q) { Pose p = stack.getLast(); p.pose.rotate(q); p.normal.rotate(q); } // mulPose

    public static final class Pose {
        final Matrix4f pose; final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f m_252922_() { return pose; }  // pose
    }
}
