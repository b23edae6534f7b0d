/*
 * Registers, on the mod event bus and only on the client, one renderer factory per dream entity
 * type and the dream HUD overlay. Three types get dedicated GeckoLib renderers; every other listed
 * type gets a ShoreCreatureRenderer built from a name string and two floats. Several types reuse
 * another creature's name with different floats. The overlay is registered under the id
 * "dream_hud".
 */
package com.talnolix.dream.client;

import com.talnolix.dream.DreamRegistry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the dream's client-only things: entity renderers, and the dream HUD overlay. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class DreamClientSetup {

    /**
     * Each call registers a factory, not a renderer; the game calls it with a context when it
     * builds entity renderers. The .get() calls read the entity types when this event fires, so
     * those types must already be registered.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Method references fit here because each of these renderers has a constructor taking only
        // the context.
        event.registerEntityRenderer(DreamRegistry.CARAPACE_SCAVENGER.get(), CarapaceScavengerRenderer::new);
        event.registerEntityRenderer(DreamRegistry.DARK_SEA_WRETCH.get(), DarkSeaWretchRenderer::new);
        event.registerEntityRenderer(DreamRegistry.GATE_WARDEN.get(), GateWardenRenderer::new);
        // In this group the string matches the entity's own name, and the floats differ per
        // creature, for example 1.8 for the unwritten king against 0.4 for the hollow seraph.
        event.registerEntityRenderer(DreamRegistry.SUNKEN_SENTINEL.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "sunken_sentinel", 0.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.CLIFF_GAUNT.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "cliff_gaunt", 0.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.ABYSS_CRAWLER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "abyss_crawler", 0.6F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.UNWRITTEN_SCRIBE.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "unwritten_scribe", 0.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.HOLLOW_SERAPH.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hollow_seraph", 0.4F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.THRONE_HOUND.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "throne_hound", 0.7F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.UNWRITTEN_KING.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "unwritten_king", 1.8F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.MARROW_CRAWLER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "marrow_crawler", 0.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.ROT_ACOLYTE.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "rot_acolyte", 0.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.BONE_SENTINEL.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "bone_sentinel", 1.4F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.HOLLOW_DELVER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hollow_delver", 0.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.CAVE_MAWLING.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "cave_mawling", 0.6F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.HOLLOW_KING.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hollow_king", 1.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.CRIMSON_CROW.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "crimson_crow", 0.4F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.FOG_STALKER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "fog_stalker", 0.5F, 1.0F));

        // From here types reuse another creature's name: the pale wanderer and unnamed shade share
        // "fog_stalker" and differ from the fog stalker only in the second float (1.1 and 1.2
        // against 1.0). Changing what ShoreCreatureRenderer builds for that name therefore changes
        // all three.
        event.registerEntityRenderer(DreamRegistry.PALE_WANDERER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "fog_stalker", 0.5F, 1.1F));
        event.registerEntityRenderer(DreamRegistry.UNNAMED_SHADE.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "fog_stalker", 0.5F, 1.2F));
        event.registerEntityRenderer(DreamRegistry.UNNAMED_MAW.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "cave_mawling", 0.6F, 1.2F));
        event.registerEntityRenderer(DreamRegistry.UNNAMED_WING.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "crimson_crow", 0.5F, 1.3F));

        // The faceless group reuses names too: two types share "unwritten_king" with the unwritten
        // king, and the blank hound passes exactly the throne hound's values, so the two render
        // alike.
        event.registerEntityRenderer(DreamRegistry.FACELESS_HERALD.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "unwritten_king", 2.2F, 1.4F));
        event.registerEntityRenderer(DreamRegistry.BLANK_HOUND.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "throne_hound", 0.7F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.FACELESS_SERAPH.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hollow_seraph", 0.4F, 1.1F));
        event.registerEntityRenderer(DreamRegistry.KEEPER_OF_THE_EMPTY.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "unwritten_king", 1.8F, 1.15F));

        // The remaining types pass their own names again, with second floats from 1.0 up to 1.9
        // for the drowned champion.
        event.registerEntityRenderer(DreamRegistry.CROW_MOTHER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "crow_mother", 1.2F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.BARROW_WIGHT.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "barrow_wight", 0.5F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.GALE_STRIDER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "gale_strider", 0.9F, 1.25F));
        event.registerEntityRenderer(DreamRegistry.BARROW_KING.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "barrow_king", 1.0F, 1.8F));
        event.registerEntityRenderer(DreamRegistry.LAKE_LURKER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "lake_lurker", 0.6F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.DROWNED_CHAMPION.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "drowned_champion", 1.1F, 1.9F));
        event.registerEntityRenderer(DreamRegistry.FALLEN_DEVIL.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "fallen_devil", 0.6F, 1.1F));
        event.registerEntityRenderer(DreamRegistry.CHAINED_WYRM.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "chained_wyrm", 0.8F, 1.0F));
        event.registerEntityRenderer(DreamRegistry.BOUND_WYRM.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "bound_wyrm", 1.6F, 1.5F));
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // registerAboveAll places DreamHudOverlay.INSTANCE above every other overlay, and the same
        // single instance is used for every draw.
        event.registerAboveAll("dream_hud", DreamHudOverlay.INSTANCE);
    }

    /**
     * Never instantiated; the event bus uses only the static handlers.
     */
    private DreamClientSetup() {}
}
