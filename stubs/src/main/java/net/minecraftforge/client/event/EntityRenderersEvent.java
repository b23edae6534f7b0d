// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    /** Mods add layers to the built renderers (the host posts it after building them). */
    public static class AddLayers extends net.minecraftforge.client.event.EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<String, EntityRenderer<? extends Player>> skinMap;
        private final EntityRendererProvider.Context context;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers, Map<String, EntityRenderer<? extends Player>> playerRenderers, EntityRendererProvider.Context context) {
            this.renderers = renderers; this.skinMap = playerRenderers; this.context = context;
        }
        public Set<String> getSkins() { return skinMap.keySet(); }
        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(String skinName) { return (R) skinMap.get(skinName); }
        @SuppressWarnings("unchecked")
        public <T extends Entity, R extends EntityRenderer<T>> R getRenderer(EntityType<? extends T> type) { return (R) renderers.get(type); }
        public EntityModelSet getEntityModels() { return context.m_174027_(); }
    }

    /** Layer definitions by model layer; they are made known to EntityModelSet. */
    public static class RegisterLayerDefinitions extends net.minecraftforge.client.event.EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();
        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            layers.put(layer, supplier);
            EntityModelSet.register(layer, supplier);
        }
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() { return Collections.unmodifiableMap(layers); }
    }

    /** Mods name the renderer provider of their entity types; kept here and in EntityRenderers. */
    public static class RegisterRenderers extends net.minecraftforge.client.event.EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> registered = new LinkedHashMap<>();
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            registered.put(entityType, provider);
            EntityRenderers.m_174036_(entityType, provider);
        }
        public Map<EntityType<?>, EntityRendererProvider<?>> getRegistered() { return Collections.unmodifiableMap(registered); }
    }
}
