/*
 * Registers client-only content on the mod bus during loading: HUD overlays above the vanilla
 * ones, item model properties and menu screens in setup, entity renderers, key mappings, model
 * layer definitions, and extra render layers on every player renderer. The layer definitions
 * registered here share packages with the four layers that addLayers builds, and those layers
 * receive event.getEntityModels(). The key mappings registered here are exactly the ones
 * ClientForgeEvents polls.
 */
package com.talnolix.client;

import com.talnolix.client.moth.MothHudOverlay;
import com.talnolix.client.renderer.AtomicSovereignStageRenderer;
import com.talnolix.client.renderer.CellTitanRenderer;
import com.talnolix.client.renderer.DragonEmperorRenderer;
import com.talnolix.client.renderer.EclipseTyrantRenderer;
import com.talnolix.client.renderer.FrenzyHeraldRenderer;
import com.talnolix.client.renderer.FrozenDeadRenderer;
import com.talnolix.client.renderer.GMutantRenderer;
import com.talnolix.client.renderer.GuardRenderer;
import com.talnolix.client.renderer.HauntBossRenderer;
import com.talnolix.client.renderer.HornedBeastRenderer;
import com.talnolix.client.renderer.LanternHostRenderer;
import com.talnolix.client.renderer.MemoryVendorRenderer;
import com.talnolix.client.renderer.QuartermasterRenderer;
import com.talnolix.client.renderer.SaintRenderer;
import com.talnolix.client.renderer.ShadowCompanionRenderer;
import com.talnolix.client.renderer.ShadowStalkerRenderer;
import com.talnolix.client.renderer.StarvingHoundRenderer;
import com.talnolix.dream.client.ShoreCreatureRenderer;
import com.talnolix.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Mod-bus client events: HUD overlays, item properties, screens, renderers, keys and layers. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ClientModEvents {

    /**
     * Private constructor, since the class only carries static event handlers.
     */
    private ClientModEvents() {}

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // All ten overlays are registered above the vanilla ones in this order, each under its own
        // id. HauntClient and FullnessClient supply an OVERLAY field, while the others supply
        // INSTANCE.
        event.registerAboveAll("soul_hud", SoulHudOverlay.INSTANCE);
        event.registerAboveAll("party_hud", PartyHudOverlay.INSTANCE);
        event.registerAboveAll("wallet_hud", WalletHudOverlay.INSTANCE);
        event.registerAboveAll("quest_tracker", QuestTrackerOverlay.INSTANCE);
        event.registerAboveAll("waypoints", WaypointHudOverlay.INSTANCE);
        event.registerAboveAll("fear_dread_hud", FearDreadHudOverlay.INSTANCE);
        event.registerAboveAll("horror_hud", HorrorHudOverlay.INSTANCE);
        event.registerAboveAll("haunt_flash", HauntClient.OVERLAY);
        event.registerAboveAll("moth_hud", MothHudOverlay.INSTANCE);
        event.registerAboveAll("seventh_fullness", FullnessClient.OVERLAY);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Client setup runs in parallel with other mods, so enqueueWork moves the ItemProperties
        // and MenuScreens registrations onto the main thread.
        event.enqueueWork(() -> {
            // Seventh's Key — `keeper` is 1 when the stack is key 7.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    com.talnolix.registry.ModItems.SEVENTH_KEY.get(),
                    com.talnolix.TalnoLix.id("keeper"),
                    (stack, level, entity, seed) ->
                            com.talnolix.keys.Keys.keyOf(stack) == 7 ? 1.0f : 0.0f);

            // Bow pull/pulling properties for the hunter's bows and the Fallen Gear bows.
            java.util.ArrayList<net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item>>
                    bows = new java.util.ArrayList<>(java.util.List.of(
                    com.talnolix.registry.ModItems.HUNTERS_BOW,
                    com.talnolix.registry.ModItems.SHARDFORGED_BOW));
            // List.of gives an immutable list, so it is wrapped in an ArrayList before the
            // FallenGear bows are appended.
            bows.addAll(com.talnolix.forge.FallenGear.BOWS);
            // Every bow, whether a hunter's bow or a Fallen Gear bow, gets the same vanilla
            // property names "pull" and "pulling", so their item models can use the same overrides
            // as a vanilla bow.
            for (net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> hb : bows) {
                // The value is nonzero only when the entity's m_21211_ is this exact stack; the
                // check compares references, not contents. It equals the difference of m_41779_
                // and m_21212_ divided by 20, so a difference of 10 gives 0.5 and 20 gives 1.0.
                // Nothing clamps it, so larger differences exceed 1. A null entity gives 0.
                net.minecraft.client.renderer.item.ItemProperties.register(hb.get(),
                        new net.minecraft.resources.ResourceLocation("pull"),
                        (stack, level, entity, seed) -> entity != null
                                && entity.m_21211_() == stack
                                        ? (stack.m_41779_() - entity.m_21212_()) / 20f : 0f);
                // Gives 1 only for a non-null entity whose m_6117_ is true and whose m_21211_ is
                // this same stack reference, otherwise 0.
                net.minecraft.client.renderer.item.ItemProperties.register(hb.get(),
                        new net.minecraft.resources.ResourceLocation("pulling"),
                        (stack, level, entity, seed) -> (entity != null && entity.m_6117_()
                                && entity.m_21211_() == stack) ? 1.0f : 0.0f);
            }

            // Soul Forge screen.
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                    com.talnolix.registry.ModMenus.SOUL_FORGE.get(), SoulForgeScreen::new);
            // Trade screen.
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                    com.talnolix.registry.ModMenus.TRADE.get(), TradeScreen::new);
        });
    }

    /**
     * Binds each entity type to a renderer factory, called with the renderer context. In each
     * shown call, the name string passed to the shared renderer classes is the entity constant's
     * name in lower case.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.STARVING_HOUND.get(), StarvingHoundRenderer::new);
        // Shore-creature renderer with per-entity shadow radius and scale.
        event.registerEntityRenderer(ModEntities.HELLHOUND.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hellhound", 0.5f, 1.0f));
        // Among the shore creatures the sizes range from gatebound's 0.5 and 0.8 up to last_god's
        // 2.0 and 2.6, with southern_titan's 2.2 the largest first value.
        event.registerEntityRenderer(ModEntities.RIFTMAW.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "riftmaw", 0.5f, 1.0f));
        event.registerEntityRenderer(ModEntities.SHARDBACK.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "shardback", 0.8f, 1.0f));
        event.registerEntityRenderer(ModEntities.GATEBOUND.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "gatebound", 0.5f, 0.8f));
        event.registerEntityRenderer(ModEntities.GATE_LORD.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "gate_lord", 1.2f, 0.9f));
        event.registerEntityRenderer(ModEntities.GODSPAWN.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "godspawn", 0.6f, 1.1f));
        event.registerEntityRenderer(ModEntities.DIVINE_HUSK.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "divine_husk", 0.6f, 1.1f));
        event.registerEntityRenderer(ModEntities.LAST_GOD.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "last_god", 2.0f, 2.6f));
        event.registerEntityRenderer(ModEntities.FROST_CARRION.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "frost_carrion", 0.5f, 1.0f));
        event.registerEntityRenderer(ModEntities.HOARFANG.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hoarfang", 0.6f, 1.15f));
        event.registerEntityRenderer(ModEntities.FROZEN_LEGIONNAIRE.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "frozen_legionnaire", 0.5f, 1.0f));
        event.registerEntityRenderer(ModEntities.RIME_CAPTAIN.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "rime_captain", 0.5f, 1.05f));
        event.registerEntityRenderer(ModEntities.CARRION_QUEEN.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "carrion_queen", 1.2f, 1.2f));
        event.registerEntityRenderer(ModEntities.FROZEN_GENERAL.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "frozen_general", 0.9f, 1.5f));
        event.registerEntityRenderer(ModEntities.SOUTHERN_TITAN.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "southern_titan", 2.2f, 2.0f));
        // Hellhound variants.
        event.registerEntityRenderer(ModEntities.HELLHOUND_TWIN.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hellhound_twin", 0.7f, 1.3f));
        event.registerEntityRenderer(ModEntities.HELLHOUND_TRIPLE.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "hellhound_triple", 1.0f, 1.7f));
        // Types with a dedicated renderer class are registered by constructor reference.
        event.registerEntityRenderer(ModEntities.FROZEN_DEAD.get(), FrozenDeadRenderer::new);
        event.registerEntityRenderer(ModEntities.HORNED_BEAST.get(), HornedBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.SHADOW_STALKER.get(), ShadowStalkerRenderer::new);
        event.registerEntityRenderer(ModEntities.ECLIPSE_TYRANT.get(), EclipseTyrantRenderer::new);
        event.registerEntityRenderer(ModEntities.FRENZY_HERALD.get(), FrenzyHeraldRenderer::new);
        event.registerEntityRenderer(ModEntities.LANTERN_HOST.get(), LanternHostRenderer::new);
        event.registerEntityRenderer(ModEntities.HAUNT_BOSS.get(), HauntBossRenderer::new);
        // Dragon Emperors.
        event.registerEntityRenderer(ModEntities.VERMILION_EMPEROR.get(), DragonEmperorRenderer::vermilion);
        // Both emperors share DragonEmperorRenderer, and the static factories vermilion and argent
        // stand in for a constructor.
        event.registerEntityRenderer(ModEntities.ARGENT_EMPEROR.get(), DragonEmperorRenderer::argent);
        event.registerEntityRenderer(ModEntities.SHADOW_COMPANION.get(), ShadowCompanionRenderer::new);
        // Echo creatures.
        event.registerEntityRenderer(ModEntities.GLOAM_HOUND.get(),
                ctx -> new com.talnolix.client.renderer.EchoGeoRenderer<>(ctx, "gloam_hound", 0.7f, true));
        // EchoGeoRenderer takes a name, a float and a boolean; of the five echo creatures, only
        // gloam_hound passes true.
        event.registerEntityRenderer(ModEntities.PALE_ARCHER.get(),
                ctx -> new com.talnolix.client.renderer.EchoGeoRenderer<>(ctx, "pale_archer", 0.45f, false));
        event.registerEntityRenderer(ModEntities.DUAT_JACKAL.get(),
                ctx -> new com.talnolix.client.renderer.EchoGeoRenderer<>(ctx, "duat_jackal", 0.6f, false));
        event.registerEntityRenderer(ModEntities.RIME_OWL.get(),
                ctx -> new com.talnolix.client.renderer.EchoGeoRenderer<>(ctx, "rime_owl", 0.5f, false));
        event.registerEntityRenderer(ModEntities.AZURE_EIKON.get(),
                ctx -> new com.talnolix.client.renderer.EchoGeoRenderer<>(ctx, "azure_eikon", 1.6f, false));
        // Quartermaster and memory vendor have their own renderer classes.
        event.registerEntityRenderer(ModEntities.QUARTERMASTER.get(), QuartermasterRenderer::new);
        event.registerEntityRenderer(ModEntities.MEMORY_VENDOR.get(), MemoryVendorRenderer::new);
        // Threadmender — shore-creature renderer.
        event.registerEntityRenderer(ModEntities.THREADMENDER.get(),
                ctx -> new ShoreCreatureRenderer<>(ctx, "threadmender", 0.5f, 1.0f));
        // Saint and G_MUTANT use constructor references like the other dedicated renderers.
        event.registerEntityRenderer(ModEntities.SAINT.get(), SaintRenderer::new);
        event.registerEntityRenderer(ModEntities.G_MUTANT.get(), GMutantRenderer::new);
        // ATOMIC_SOVEREIGN is drawn by AtomicSovereignStageRenderer.
        event.registerEntityRenderer(ModEntities.ATOMIC_SOVEREIGN.get(),
                AtomicSovereignStageRenderer::new);
        // Cell titans.
        event.registerEntityRenderer(ModEntities.AURUM_HYDRA.get(),
                c -> new CellTitanRenderer<>(c, "aurum_hydra", 1.5f));
        // All three cell titans pass the same 1.5 value and differ only by name.
        event.registerEntityRenderer(ModEntities.CRIMSON_RUINATOR.get(),
                c -> new CellTitanRenderer<>(c, "crimson_ruinator", 1.5f));
        event.registerEntityRenderer(ModEntities.VERDANT_LEVIATHAN.get(),
                c -> new CellTitanRenderer<>(c, "verdant_leviathan", 1.5f));
        // Guards.
        event.registerEntityRenderer(ModEntities.AWAKENED_GUARD.get(), GuardRenderer::awakened);
        // The two guard types share GuardRenderer through its awakened and transcendent factories.
        event.registerEntityRenderer(ModEntities.TRANSCENDENT_GUARD.get(), GuardRenderer::transcendent);
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // These sixteen bindings are exactly the set ClientForgeEvents polls each tick; a binding
        // polled there must also be listed here.
        event.register(KeyBindings.ABILITY_1);
        event.register(KeyBindings.ABILITY_2);
        event.register(KeyBindings.ABILITY_3);
        event.register(KeyBindings.ABILITY_4);
        event.register(KeyBindings.ABILITY_5);
        event.register(KeyBindings.SOUL_SEA);
        event.register(KeyBindings.ECHOES);
        event.register(KeyBindings.GUIDE);
        event.register(KeyBindings.JOURNAL);
        event.register(KeyBindings.TRANSFORM);
        event.register(KeyBindings.DREAM_WALK);
        event.register(KeyBindings.WINGS);
        event.register(KeyBindings.SWAP_ASPECT);
        event.register(KeyBindings.YAMATO_ART);
        event.register(KeyBindings.BELT);
        event.register(KeyBindings.STATS);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // There is one definition per model, each pairing the model's LAYER location with its
        // create factory, for wings, God Incarnate plates, Monster Zero and moth wings.
        event.registerLayerDefinition(
                com.talnolix.client.wings.WingsModel.LAYER,
                com.talnolix.client.wings.WingsModel::create);
        event.registerLayerDefinition(
                com.talnolix.client.godincarnate.GodIncarnatePlatesModel.LAYER,
                com.talnolix.client.godincarnate.GodIncarnatePlatesModel::create);
        event.registerLayerDefinition(
                com.talnolix.client.monsterzero.MonsterZeroModel.LAYER,
                com.talnolix.client.monsterzero.MonsterZeroModel::create);
        event.registerLayerDefinition(
                com.talnolix.client.moth.MothWingsModel.LAYER,
                com.talnolix.client.moth.MothWingsModel::create);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Iterates every player skin name the event offers; skins with no PlayerRenderer are
        // skipped.
        for (String skin : event.getSkins()) {
            net.minecraft.client.renderer.entity.player.PlayerRenderer renderer =
                    event.getSkin(skin);
            if (renderer == null) {
                continue;
            }
            // Each skin's renderer gets its own four new layer instances, added in a fixed order:
            // wings, plates, Monster Zero, then moth wings.
            renderer.m_115326_(new com.talnolix.client.wings.WingsLayer(
                    renderer, event.getEntityModels()));
            // God Incarnate plates.
            renderer.m_115326_(new com.talnolix.client.godincarnate.GodIncarnatePlatesLayer(
                    renderer, event.getEntityModels()));
            // Monster Zero.
            renderer.m_115326_(new com.talnolix.client.monsterzero.MonsterZeroLayer(
                    renderer, event.getEntityModels()));
            // Moth wings.
            renderer.m_115326_(new com.talnolix.client.moth.MothWingsLayer(
                    renderer, event.getEntityModels()));
        }
    }
}
