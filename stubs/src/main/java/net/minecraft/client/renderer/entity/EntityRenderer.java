// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/** Draws one kind of entity; here drawing does nothing. */
public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
    protected final EntityRenderDispatcher f_114476_; // entityRenderDispatcher
    protected float f_114477_;                         // shadowRadius
    protected float f_114478_ = 1.0F;                  // shadowStrength

    protected EntityRenderer(EntityRendererProvider.Context context) { this.f_114476_ = context.m_174022_(); }

    /** render: nothing is drawn. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {}
    public abstract ResourceLocation m_5478_(T entity); // getTextureLocation
    /** shouldShowName: entities with a custom name. */
    protected boolean m_6512_(T entity) { return entity.m_8077_(); }
}
