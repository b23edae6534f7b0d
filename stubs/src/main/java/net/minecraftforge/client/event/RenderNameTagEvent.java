// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Whether and what name tag an entity shows: DENY hides it, ALLOW forces it; the content may be replaced. */
@net.minecraftforge.eventbus.api.HasResult
public class RenderNameTagEvent extends net.minecraftforge.eventbus.api.Event {
    private final Entity entity;
    private final Component originalContent;
    private Component content;
    private final EntityRenderer<?> entityRenderer;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;
    private final float partialTick;

    public RenderNameTagEvent(Entity entity, Component content, EntityRenderer<?> entityRenderer, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
        this.entity = entity; this.originalContent = this.content = content; this.entityRenderer = entityRenderer;
        this.poseStack = poseStack; this.multiBufferSource = multiBufferSource; this.packedLight = packedLight; this.partialTick = partialTick;
    }
    public Entity getEntity() { return entity; }
    public Component getContent() { return content; }
    public void setContent(Component contents) { this.content = contents; }
    public Component getOriginalContent() { return originalContent; }
}
