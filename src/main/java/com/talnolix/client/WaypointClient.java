package com.talnolix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.config.ClientConfig;
import com.talnolix.network.WaypointPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Waypoint rendering - a world-space beam and distance label plus a compact HUD readout (see
 * {@link WaypointHudOverlay}).
 *
 * <p>The distance is computed by the client from the player's own position, so it is never sent
 * over the network.
 *
 * <p>Waypoints are <b>dimension-scoped</b>: only those whose dimension matches the current level
 * are drawn.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WaypointClient {
    public record Waypoint(ResourceLocation dim, BlockPos pos, String label, int color) {
    }

    /** Active waypoints by id, in the order they arrived. */
    private static final Map<String, Waypoint> WAYPOINTS = new LinkedHashMap<>();

    private static final int BEAM_HEIGHT = 40;

    private WaypointClient() {
    }

    public static void onPacket(WaypointPacket msg) {
        if (msg.show()) {
            // Putting a known id replaces the entry but keeps its first arrival position in the
            // map.
            WAYPOINTS.put(msg.id(), new Waypoint(msg.dim(), msg.pos(), msg.label(), msg.color()));
        } else {
            WAYPOINTS.remove(msg.id());
        }
    }

    /** Config toggle for the markers; treated as on while the config is not loaded yet. */
    public static boolean shown() {
        try {
            return ClientConfig.HUD_WAYPOINTS.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /** Waypoints that exist in THIS dimension. Shared by the world-space and HUD renderers. */
    public static List<Waypoint> here() {
        Minecraft mc = Minecraft.m_91087_();
        List<Waypoint> out = new ArrayList<>(WAYPOINTS.size());
        // With no level loaded there is no dimension to match, so the list is empty.
        if (mc.f_91073_ == null) {
            return out;
        }
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        for (Waypoint w : WAYPOINTS.values()) {
            if (w.dim().equals(dim)) {
                out.add(w);
            }
        }
        return out;
    }

    /** Translated label with the rounded distance, so both renderers read alike. */
    public static Component text(Waypoint w, double distance) {
        // The label is a translation key, and the distance is rounded to whole blocks: 17.6 shows
        // as 18.
        return Component.m_237110_("hud.shadowslave.waypoint", Component.m_237115_(w.label()),
                (int) Math.round(distance));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draw once per frame, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Skips all work with hidden GUI, the toggle off, no player or level, or no waypoints at
        // all.
        if (mc.f_91074_ == null || mc.f_91073_ == null || WAYPOINTS.isEmpty() || mc.f_91066_.f_92062_
                || !shown()) {
            return;
        }
        List<Waypoint> here = here();
        if (here.isEmpty()) {
            return;
        }

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        long gameTime = mc.f_91073_.m_46467_();

        for (Waypoint w : here) {
            // Offsets are from the camera because the pose stack is camera-relative at this stage;
            // the beam is placed at the block's corner.
            double dx = w.pos().m_123341_() - cam.f_82479_;
            double dy = w.pos().m_123342_() - cam.f_82480_;
            double dz = w.pos().m_123343_() - cam.f_82481_;
            // Horizontal distance compares the PLAYER to the waypoint, separate from the camera offset.
            double px = w.pos().m_123341_() + 0.5 - mc.f_91074_.m_20185_();
            double pz = w.pos().m_123343_() + 0.5 - mc.f_91074_.m_20189_();
            double flat = Math.sqrt(px * px + pz * pz);
            // Splits 0xRRGGBB into three 0 to 1 channels for the beam tint; any alpha bits in
            // color are ignored.
            float[] rgb = {((w.color() >> 16) & 0xFF) / 255f, ((w.color() >> 8) & 0xFF) / 255f,
                    (w.color() & 0xFF) / 255f};

            // ---- The beam: locates the waypoint vertically, which the compass cannot. ----
            if (flat > 2.0) { // never build the pillar you are already standing in
                pose.m_85836_();
                pose.m_85837_(dx, dy, dz);
                // Thin beam and glow radii.
                BeaconRenderer.m_112184_(pose, buffers, BeaconRenderer.f_112102_,
                        event.getPartialTick(), 1.0f, gameTime, 1, BEAM_HEIGHT, rgb, 0.12f, 0.18f);
                pose.m_85849_();
            }

            // ---- The label: "text (18m)", always on top of the world. ----
            // The scale grows with distance (capped at 96 blocks) so the label stays readable; the
            // floor keeps it from shrinking up close.
            Component text = text(w, flat);
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Scale is 0.025 up to 10 blocks and 0.025 * d / 10 beyond; at 50 blocks it is 0.125
            // and from 96 blocks on it stays at 0.24.
            float scale = (float) (0.025 * Math.max(1.0, Math.min(d, 96.0) / 10.0));

            pose.m_85836_();
            // Half a block in to centre the label over the block, 2.8 blocks up.
            pose.m_85837_(dx + 0.5, dy + 2.8, dz + 0.5);
            pose.m_252781_(event.getCamera().m_253121_());
            // Negative x and y flip the text right way up after the camera rotation.
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f m = pose.m_85850_().m_252922_();
            // Centres the text on the anchor.
            float x = -font.m_92852_(text) / 2f;
            // Text-background opacity from the player's options, moved into the alpha byte.
            int back = (int) (mc.f_91066_.m_92141_(0.25f) * 255) << 24;
            // A faint see-through pass with background first, then the opaque coloured pass.
            font.m_272077_(text, x, 0, 0x20FFFFFF, false, m, buffers, Font.DisplayMode.SEE_THROUGH,
                    back, 15728880);
            // The alpha byte is forced to full so a 0xRRGGBB colour is not drawn invisible.
            font.m_272077_(text, x, 0, 0xFF000000 | w.color(), false, m, buffers,
                    Font.DisplayMode.NORMAL, 0, 15728880);
            pose.m_85849_();
        }
        // Level-stage buffers flush HERE, not at the end of the frame.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Waypoints belong to one connection; clearing keeps them from showing on the next server.
        WAYPOINTS.clear();
    }
}
