/*
 * Mirrors the player's own fear and dread state from FearDreadStatePacket, and keeps a map of
 * entity id to mark stacks that is drawn as small orange pips floating above each marked living
 * entity. Each frame, after translucent blocks, it draws the pips, but only in the level that was
 * current when the marks arrived, since a later level can reuse entity ids. setMarks replaces the
 * whole map rather than merging. Logging out resets every field to its starting value and drops
 * the marks.
 */
package com.talnolix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.talnolix.network.FearDreadStatePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-side fear/dread state, and the mark pips drawn above marked entities. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FearDreadClient {

    /** World units per pixel of the mark pips. */
    private static final float PIP_SCALE = 0.025f;
    /**
     * Pip size and gap are in pip pixels, scaled by PIP_SCALE: a 4-pixel pip is 0.1 block wide.
     * Colors are ARGB.
     */
    private static final int PIP_SIZE = 4;
    private static final int PIP_GAP = 2;
    private static final int PIP_COLOR = 0xFFFF8C1F;
    private static final int PIP_BACK = 0xC0200800;

    /** Mirrors of the player's own state, set from {@code FearDreadStatePacket}. */
    public static int dread, fear;
    public static int phase = 0;
    public static int daysLeft;
    public static int haunt = -1;
    public static boolean countdown;

    /** entity id → mark stacks. */
    private static final Map<Integer, Integer> MARKS = new HashMap<>();
    /** The level the marks were received in; they are only drawn there. */
    private static ClientLevel marksLevel;

    /**
     * Copies every field from the packet.
     */
    public static void setState(FearDreadStatePacket msg) {
        dread = msg.dread();
        fear = msg.fear();
        phase = msg.phase();
        daysLeft = msg.daysLeft();
        haunt = msg.haunt();
        countdown = msg.countdown();
    }

    /**
     * Replaces the map, then records the current level so marks from another level are never
     * drawn.
     */
    public static void setMarks(Map<Integer, Integer> marks) {
        MARKS.clear();
        MARKS.putAll(marks);
        marksLevel = Minecraft.m_91087_().f_91073_;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Works in one render stage only, and does nothing when no entity is marked.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || MARKS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Hidden along with the GUI, and only drawn in the level the marks came from.
        if (mc.f_91066_.f_92062_ || mc.f_91073_ != marksLevel) return;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        // Draws into the shared buffer source, which is flushed at the end of this method.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(RenderType.m_285907_());
        for (Map.Entry<Integer, Integer> mark : MARKS.entrySet()) {
            Entity e = mc.f_91073_.m_6815_(mark.getKey());
            if (!(e instanceof LivingEntity)) continue;
            // Entities that are invisible to the player are skipped.
            if (e.m_20177_(mc.f_91074_)) continue;                      // don't show the hidden
            if (!event.getFrustum().m_113029_(e.m_6921_())) continue;

            // Interpolated position relative to the camera, because the pose stack here is
            // camera-relative.
            Vec3 at = e.m_20318_(event.getPartialTick()).m_82546_(cam);
            // Half a block above the entity's height, or 0.8 when e.m_6052_() is true.
            double above = e.m_20206_() + (e.m_6052_() ? 0.8 : 0.5);
            pose.m_85836_();
            pose.m_85837_(at.f_82479_, at.f_82480_ + above, at.f_82481_);
            // Turned to the camera's rotation so the row of pips faces the viewer.
            pose.m_252781_(event.getCamera().m_253121_());
            // Negative X and Y make +y point down in pip pixels, matching the pip layout below.
            pose.m_85841_(-PIP_SCALE, -PIP_SCALE, PIP_SCALE);
            Matrix4f m = pose.m_85850_().m_252922_();
            int stacks = mark.getValue();
            // Three stacks give 3 * 4 + 2 * 2 = 16 pixels, so the pips start at -8, -2 and 4; zero
            // stacks draw nothing.
            int width = stacks * PIP_SIZE + (stacks - 1) * PIP_GAP;
            for (int i = 0; i < stacks; i++) {
                int x = -width / 2 + i * (PIP_SIZE + PIP_GAP);
                // The dark backing is one pixel larger on every side and sits at a small z offset
                // from the colored parts.
                quad(out, m, x - 1, -1, x + PIP_SIZE + 1, PIP_SIZE + 1, 0.02f, PIP_BACK);
                // The wide and tall rectangles overlap into a square with its four corner pixels
                // cut off.
                quad(out, m, x, 1, x + PIP_SIZE, PIP_SIZE - 1, 0f, PIP_COLOR);     // wide part
                quad(out, m, x + 1, 0, x + PIP_SIZE - 1, PIP_SIZE, 0f, PIP_COLOR); // tall part
            }
            // Pops the push made for this entity, so each entity starts from the camera pose.
            pose.m_85849_();
        }
        // Flush now so the quads are drawn in this stage.
        buffers.m_109912_(RenderType.m_285907_());
    }

    // A flat colored quad in the plane of the current pose.
    private static void quad(VertexConsumer out, Matrix4f m, float x0, float y0, float x1, float y1, float z, int argb) {
        // Unpacks ARGB into separate channels.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Four corners in order around the rectangle: (x0,y0), (x0,y1), (x1,y1), (x1,y0).
        out.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_5752_();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets to the field defaults, with haunt back at -1, so no state carries over to the
        // next server.
        dread = 0;
        fear = 0;
        phase = 0;
        daysLeft = 0;
        haunt = -1;
        countdown = false;
        MARKS.clear();
        marksLevel = null;
    }

    private FearDreadClient() {}
}
