/*
 * Each frame the pose is raised 0.4 blocks, turned by the entity's interpolated orbit angle and
 * scaled by 1.7. A fixed-display shield item is then drawn with full-bright light, so it ignores
 * the local lighting. Pushing and popping the pose keeps these transforms from carrying over to
 * whatever is drawn next.
 */
package com.talnolix.rift.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.talnolix.rift.active.OrbitShield;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Draws the orbiting shield entity as a full-bright item turned along its orbit. */
public class OrbitShieldRenderer extends EntityRenderer<OrbitShield> {
    /**
     * One shared stack is reused for every shield entity and every frame.
     */
    private static final ItemStack STACK = new ItemStack(Items.f_42740_);

    public OrbitShieldRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0f; // no shadow
    }

    @Override
    public void m_7392_(OrbitShield e, float yaw, float partial,
                        PoseStack ps, MultiBufferSource buf, int light) {
        ps.m_85836_();
        ps.m_85837_(0, 0.4, 0);
        // Adding 90 degrees to the negated orbit angle turns the item along the orbit instead of
        // facing the center.
        ps.m_252781_(Axis.f_252436_.m_252977_(-e.angle(partial) + 90)); // tangential holding pose
        ps.m_85841_(1.7f, 1.7f, 1.7f);
        // 15728880 is the packed maximum block and sky light passed to the item renderer, which
        // gives the full-bright look.
        Minecraft.m_91087_().m_91291_().m_269128_(STACK, ItemDisplayContext.FIXED,
                15728880, OverlayTexture.f_118083_, ps, buf, e.m_9236_(), e.m_19879_());
        ps.m_85849_();
    }

    @Override public ResourceLocation m_5478_(OrbitShield e) { return InventoryMenu.f_39692_; }
}
