// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

/** A baked part: position, rotation (radians), scale and children; drawing does nothing. */
public class ModelPart {
    public float f_104200_, f_104201_, f_104202_;          // x, y, z
    public float f_104203_, f_104204_, f_104205_;          // xRot, yRot, zRot
    public float f_233553_ = 1, f_233554_ = 1, f_233555_ = 1; // xScale, yScale, zScale
    public boolean f_104207_ = true;                       // visible
    private final int cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(int cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }
    /** loadPose */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_; f_104201_ = pose.f_171406_; f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_; f_104204_ = pose.f_171409_; f_104205_ = pose.f_171410_;
    }
    public void m_171327_(float xRot, float yRot, float zRot) { f_104203_ = xRot; f_104204_ = yRot; f_104205_ = zRot; } // setRotation
    /** copyFrom */
    public void m_104315_(ModelPart o) {
        f_104200_ = o.f_104200_; f_104201_ = o.f_104201_; f_104202_ = o.f_104202_;
        f_104203_ = o.f_104203_; f_104204_ = o.f_104204_; f_104205_ = o.f_104205_;
        f_233553_ = o.f_233553_; f_233554_ = o.f_233554_; f_233555_ = o.f_233555_;
    }
    /** translateAndRotate: moves the pose to this part (1/16 block units). */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1 || f_233554_ != 1 || f_233555_ != 1) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }
    /** render: nothing is drawn. */
    public void m_104306_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {}
}
