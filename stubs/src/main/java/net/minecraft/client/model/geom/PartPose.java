// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model.geom;

/** Where a part sits and how it is turned (radians). */
public class PartPose {
    public static final PartPose f_171404_ = new PartPose(0, 0, 0, 0, 0, 0); // ZERO
    public final float f_171405_, f_171406_, f_171407_;  // x, y, z
    public final float f_171408_, f_171409_, f_171410_;  // xRot, yRot, zRot

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        f_171405_ = x; f_171406_ = y; f_171407_ = z; f_171408_ = xRot; f_171409_ = yRot; f_171410_ = zRot;
    }
    public static PartPose m_171419_(float x, float y, float z) { return new PartPose(x, y, z, 0, 0, 0); } // offset
    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) { // offsetAndRotation
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
