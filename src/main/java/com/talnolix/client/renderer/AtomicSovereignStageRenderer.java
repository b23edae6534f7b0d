package com.talnolix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;
import com.talnolix.entity.gcell.EvolvingSovereign;
import com.talnolix.entity.gcell.SovereignStage;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * The atomic boss's single renderer — one set of model/animation/texture resources
 * keyed on the live {@link SovereignStage}, so an evolving stage swaps the drawn
 * form. The scale and shadow track the stage, and an auto-glowing layer lights
 * the emissive parts in every form.
 */
public class AtomicSovereignStageRenderer<T extends Mob & GeoEntity & EvolvingSovereign> extends GeoEntityRenderer<T> {

    /** The Titan's art keeps the base asset name; every other stage derives from it. */
    public static final String TITAN_FILE = "atomic_sovereign";

    /** Shadow radius used when the stage gives no width. */
    private static final float TITAN_SHADOW = 3.5F;

    /**
     * Every stage shares this one renderer, so the model below must resolve its resources per
     * entity on each call rather than once at construction.
     */
    public AtomicSovereignStageRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StageModel<>());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /** Scale the form and its shadow to its stage, then draw it. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The stage is read fresh each frame, so a stage change on the entity takes effect on the
        // next drawn frame with no renderer rebuild.
        SovereignStage s = SovereignStage.of(entity.sovereignStage());
        // The Titan ignores its own renderScale and always draws at 2.4; every other stage uses
        // the scale its enum entry carries.
        float scale = s == SovereignStage.TITAN ? 2.4F : s.renderScale;
        scaleWidth = scale;
        scaleHeight = scale;
        // Shadow radius is half the stage width, e.g. a width of 6.0 gives a radius of 3.0; a
        // width of zero or less falls back to TITAN_SHADOW.
        f_114477_ = s.width > 0.0F ? s.width * 0.5F : TITAN_SHADOW;
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /** Resolves geo, animation and texture from the entity's live stage. */
    static final class StageModel<T extends Mob & GeoEntity & EvolvingSovereign> extends GeoModel<T> {

        private final Map<SovereignStage, ResourceLocation> geo = new EnumMap<>(SovereignStage.class);
        private final Map<SovereignStage, ResourceLocation> anim = new EnumMap<>(SovereignStage.class);
        private final Map<SovereignStage, ResourceLocation> tex = new EnumMap<>(SovereignStage.class);

        StageModel() {
            for (SovereignStage s : SovereignStage.values()) {
                // Only the Titan uses the bare base name; any other stage with id "x" loads
                // "atomic_sovereign_x", so each stage needs all three files under that name.
                String file = s == SovereignStage.TITAN ? TITAN_FILE : TITAN_FILE + "_" + s.id;
                geo.put(s, TalnoLix.id("geo/entity/" + file + ".geo.json"));
                anim.put(s, TalnoLix.id("animations/entity/" + file + ".animation.json"));
                tex.put(s, TalnoLix.id("textures/entity/" + file + ".png"));
            }
        }

        /**
         * Both the renderer and the model map the raw value through SovereignStage.of, so the
         * stage they resolve always agrees.
         */
        private static SovereignStage stage(EvolvingSovereign e) {
            return SovereignStage.of(e.sovereignStage());
        }

        @Override public ResourceLocation getModelResource(T e) { return geo.get(stage(e)); }
        @Override public ResourceLocation getTextureResource(T e) { return tex.get(stage(e)); }
        @Override public ResourceLocation getAnimationResource(T e) { return anim.get(stage(e)); }
    }
}
