// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;

/** Camera and fog settings of a frame, open to change. */
public class ViewportEvent extends net.minecraftforge.eventbus.api.Event {
    private final Camera camera;
    private final double partialTick;

    public ViewportEvent(Camera camera, double partialTick) { this.camera = camera; this.partialTick = partialTick; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    /** Fog distances; they are used only when the event is cancelled. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class RenderFog extends net.minecraftforge.client.event.ViewportEvent {
        private float farPlaneDistance, nearPlaneDistance;
        public RenderFog(Camera camera, float partialTick, float nearPlaneDistance, float farPlaneDistance) {
            super(camera, partialTick);
            this.nearPlaneDistance = nearPlaneDistance; this.farPlaneDistance = farPlaneDistance;
        }
        public float getFarPlaneDistance() { return farPlaneDistance; }
        public void setFarPlaneDistance(float distance) { farPlaneDistance = distance; }
        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }
    }

    /**
     * No colour getters here, unlike Forge, so set values cannot be read back.
     */
    public static class ComputeFogColor extends net.minecraftforge.client.event.ViewportEvent {
        private float red, green, blue;
        public ComputeFogColor(Camera camera, float partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red; this.green = green; this.blue = blue;
        }
        public void setRed(float red) { this.red = red; }
        public void setGreen(float green) { this.green = green; }
        public void setBlue(float blue) { this.blue = blue; }
    }

    public static class ComputeCameraAngles extends net.minecraftforge.client.event.ViewportEvent {
        private float yaw, pitch, roll;
        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(camera, partialTick);
            this.yaw = yaw; this.pitch = pitch; this.roll = roll;
        }
        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public float getRoll() { return roll; }
        public void setYaw(float yaw) { this.yaw = yaw; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        public void setRoll(float roll) { this.roll = roll; }
    }
}
