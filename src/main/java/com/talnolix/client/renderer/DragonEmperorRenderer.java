package com.talnolix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;
import com.talnolix.entity.DragonEmperor;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Shared renderer for the dragon emperors — geo model plus an auto-glowing layer. The two
 *  variants differ only in texture path; once the entity flags {@code isCalamity} it draws
 *  its own calamity texture at a larger scale. */
public class DragonEmperorRenderer<T extends DragonEmperor> extends GeoEntityRenderer<T> {

    private static final float SCALE = 2.0F;
    /** The Calamity forms render larger than their parent emperor. */
    private static final float CALAMITY_SCALE = 2.6F;

    /**
     * The id names the texture pair: "<id>.png" and "<id>_calamity.png", both required.
     */
    public DragonEmperorRenderer(EntityRendererProvider.Context context, String id) {
        super(context, new Model<>(id));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // This initial scale is overwritten every frame in the render method; it only covers any
        // draw before that runs.
        this.withScale(SCALE);
        // Also replaced each frame by 0.7 times the live scale, e.g. 1.4 at SCALE and 1.82 at
        // CALAMITY_SCALE.
        this.f_114477_ = 1.4F;
    }

    public static <T extends DragonEmperor> DragonEmperorRenderer<T> vermilion(EntityRendererProvider.Context context) {
        return new DragonEmperorRenderer<>(context, "vermilion_emperor");
    }

    public static <T extends DragonEmperor> DragonEmperorRenderer<T> argent(EntityRendererProvider.Context context) {
        return new DragonEmperorRenderer<>(context, "argent_emperor");
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // Scale and shadow are set on the renderer instance each frame because one renderer
        // instance draws every emperor of its type, calamity or not.
        float scale = entity.isCalamity() ? CALAMITY_SCALE : SCALE;
        this.withScale(scale);
        this.f_114477_ = 0.7F * scale;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** The dragon model, which swaps to the Calamity texture once the emperor flags it. */
    private static final class Model<T extends DragonEmperor> extends DefaultedEntityGeoModel<T> {
        private final ResourceLocation normal;
        private final ResourceLocation calamity;

        Model(String id) {
            super(TalnoLix.id(id), true);
            this.normal = TalnoLix.id("textures/entity/" + id + ".png");
            this.calamity = TalnoLix.id("textures/entity/" + id + "_calamity.png");
        }

        @Override
        public ResourceLocation getTextureResource(T animatable) {
            // Geo and animation stay shared between forms; only the texture follows the flag.
            return animatable.isCalamity() ? calamity : normal;
        }
    }
}
