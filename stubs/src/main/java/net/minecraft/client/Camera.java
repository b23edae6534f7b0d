// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the view is and how it is turned. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() { return position; }          // getPosition
    public Quaternionf m_253121_() { return rotation; }  // rotation
    /** Stand-in host: move the camera. */
    public void setPosition(Vec3 position) { this.position = position; }
}
