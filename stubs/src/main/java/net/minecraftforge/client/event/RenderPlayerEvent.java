// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;

/** Around drawing a player; cancelling Pre skips it. */
public class RenderPlayerEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    private final PlayerRenderer renderer;
    private final float partialTick;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
        super(player);
        this.renderer = renderer; this.partialTick = partialTick; this.poseStack = poseStack; this.multiBufferSource = multiBufferSource; this.packedLight = packedLight;
    }
    public PlayerRenderer getRenderer() { return renderer; }
    public float getPartialTick() { return partialTick; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }
    public int getPackedLight() { return packedLight; }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends net.minecraftforge.client.event.RenderPlayerEvent {
        public Pre(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) { super(player, renderer, partialTick, poseStack, buffers, packedLight); }
    }
    public static class Post extends net.minecraftforge.client.event.RenderPlayerEvent {
        public Post(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) { super(player, renderer, partialTick, poseStack, buffers, packedLight); }
    }
}
