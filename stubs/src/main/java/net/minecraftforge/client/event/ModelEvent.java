// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public class ModelEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    /** The baked models, open to replacement. */
    public static class ModifyBakingResult extends net.minecraftforge.client.event.ModelEvent {
        private final Map<ResourceLocation, BakedModel> models;
        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) { this.models = models; }
        public Map<ResourceLocation, BakedModel> getModels() { return models; }
    }
    /** Extra models to load and bake. */
    public static class RegisterAdditional extends net.minecraftforge.client.event.ModelEvent {
        private final Set<ResourceLocation> models;
        public RegisterAdditional(Set<ResourceLocation> models) { this.models = models; }
        public void register(ResourceLocation model) { models.add(model); }
    }
}
