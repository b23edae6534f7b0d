/*
 * Draws a player's wings each frame. It asks WingsClient for the look and the eased spread, poses
 * the shared WingsModel, then attaches it to the body and scales it. Finally it draws two or three
 * tinted passes, whose textures are picked by style from maps filled once at class load.
 */
package com.talnolix.client.wings;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;
import com.talnolix.wings.WingLook;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The wings layer. Renders nothing unless the player has a look (see
 * {@link WingsClient#lookFor}) and is neither invisible nor a spectator. The wings follow the
 * player model's body and are scaled by the look's {@code size}.
 */
public class WingsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The static block fills both maps for every Style, so a lookup by any non-null style finds a
     * texture.
     */
    private static final Map<WingLook.Style, ResourceLocation> BASE = new EnumMap<>(WingLook.Style.class);
    private static final Map<WingLook.Style, ResourceLocation> ACCENT = new EnumMap<>(WingLook.Style.class);

    static {
        for (WingLook.Style s : WingLook.Style.values()) {
            BASE.put(s, TalnoLix.id("textures/wings/" + s.id() + "_base.png"));
            ACCENT.put(s, TalnoLix.id("textures/wings/" + s.id() + "_accent.png"));
        }
    }

    /**
     * One baked part tree is shared by every player this layer draws; pose() overwrites its
     * rotations before each draw.
     */
    private final WingsModel model;

    public WingsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                       EntityModelSet models) {
        super(parent);
        this.model = new WingsModel(models.m_171103_(WingsModel.LAYER));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        WingLook look = WingsClient.lookFor(player);
        if (look == null || player.m_20145_() || player.m_5833_()) return;

        // This is reached only for players who pass the check above. After a hidden spell,
        // spread() clamps the gap to 5 ticks, so the first step covers about two thirds of the way
        // to the target.
        float spread = WingsClient.spread(player, ageInTicks);
        float beat = WingsClient.beating(player) ? 1f : 0f;
        model.pose(spread, ageInTicks * 0.5f, beat);

        pose.m_85836_();
        ((PlayerModel) m_117386_()).f_102810_.m_104299_(pose); // body
        // Scale about a fixed point on the upper back rather than the body origin.
        pose.m_252880_(0, 0.125f, 0.2f);
        // With size 1.5, a point 0.1 above the fixed point ends up 0.15 above it, while the fixed
        // point stays put.
        pose.m_85841_(look.size(), look.size(), look.size());
        pose.m_252880_(0, -0.125f, -0.2f);

        int overlay = OverlayTexture.f_118083_;
        float[] main = rgb(look.primary());
        float[] accent = rgb(look.secondary());

        model.render(pose, buffers.m_6299_(RenderType.m_110458_(BASE.get(look.style()))),
                light, overlay, main[0], main[1], main[2], 1f);
        // Accent: lit normally, and optionally again fullbright so it glows.
        model.render(pose, buffers.m_6299_(RenderType.m_110458_(ACCENT.get(look.style()))),
                light, overlay, accent[0], accent[1], accent[2], 1f);
        // 0xF000F0 puts 0xF0 (15 << 4) in both light halves, so the glow pass shows the accent at
        // full brightness regardless of the surroundings.
        if (look.glow()) {
            model.render(pose, buffers.m_6299_(RenderType.m_110488_(ACCENT.get(look.style()))),
                    0xF000F0, overlay, accent[0], accent[1], accent[2], 1f);
        }

        // Undoes the stack entry added before the body transform, so later layers are not drawn in
        // the scaled wing frame.
        pose.m_85849_();
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 floats and ignores bits above 24; for example, 0xFF8000 gives
     * 1.0, about 0.502, 0.0.
     */
    static float[] rgb(int c) {
        return new float[] {
                ((c >> 16) & 0xFF) / 255f,
                ((c >> 8) & 0xFF) / 255f,
                (c & 0xFF) / 255f,
        };
    }
}
