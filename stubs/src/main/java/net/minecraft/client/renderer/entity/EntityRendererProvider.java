// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.server.packs.resources.ResourceManager;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> m_174009_(Context context); // create

    /** What a renderer is built with. */
    public class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Font font;

        /**
         * Takes five parts here; Minecraft's constructor also takes the block renderer and the
         * in-hand item renderer.
         */
        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, ResourceManager resourceManager, EntityModelSet modelSet, Font font) {
            this.dispatcher = dispatcher; this.itemRenderer = itemRenderer; this.resourceManager = resourceManager; this.modelSet = modelSet; this.font = font;
        }
        public EntityRenderDispatcher m_174022_() { return dispatcher; } // getEntityRenderDispatcher
        public ItemRenderer m_174025_() { return itemRenderer; }         // getItemRenderer
        public ResourceManager m_174026_() { return resourceManager; }   // getResourceManager
        public EntityModelSet m_174027_() { return modelSet; }           // getModelSet
        public ModelPart m_174023_(ModelLayerLocation layer) { return modelSet.m_171103_(layer); } // bakeLayer
        public Font m_174028_() { return font; }                         // getFont
    }
}
