// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** Finds the renderer of an entity; renderers are built by {@link #reload}. */
public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = Map.of();

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Every client player gets the wide renderer; unlike Minecraft, which picks by the skin's
        // model, "slim" is never chosen.
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) playerRenderers.get("default");
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
    /** render: hands the entity to its renderer (which draws nothing). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer r = m_114382_(entity);
        if (r == null) return;
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        r.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    /**
     * Stand-in host: builds a renderer for every provider registered (EntityRenderersEvent.RegisterRenderers
     * must have been posted), the "default" and "slim" player renderers, then posts AddLayers on the mod bus.
     */
    public void reload(IEventBus modBus) {
        Minecraft mc = Minecraft.m_91087_();
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(this, mc.m_91291_(), mc.m_91098_(), new EntityModelSet(), mc.f_91062_);
        Map<EntityType<?>, EntityRenderer<?>> built = new HashMap<>();
        EntityRenderers.providers().forEach((type, provider) -> built.put(type, provider.m_174009_(ctx)));
        Map<String, EntityRenderer<? extends Player>> players = new LinkedHashMap<>();
        players.put("default", new PlayerRenderer(ctx, false));
        players.put("slim", new PlayerRenderer(ctx, true));
        renderers = built;
        playerRenderers = players;
        modBus.post(new EntityRenderersEvent.AddLayers(built, players, ctx));
    }
}
