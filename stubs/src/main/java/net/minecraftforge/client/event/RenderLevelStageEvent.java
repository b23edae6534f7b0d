// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import org.joml.Matrix4f;

/** Fired at each stage of drawing the level. */
public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final int renderTick;
    private final float partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix, int renderTick, float partialTick, Camera camera, Frustum frustum) {
        this.stage = stage; this.poseStack = poseStack; this.projectionMatrix = projectionMatrix; this.renderTick = renderTick;
        this.partialTick = partialTick; this.camera = camera; this.frustum = frustum;
    }
    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public float getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }

    public static class Stage {
        /**
         * Only this stage exists here; Forge defines many more.
         */
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks");
        private final String name;
        private Stage(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }
}
