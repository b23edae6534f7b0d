// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Skin is always the wide default here, unlike Minecraft's per-player skin.
 */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("textures/entity/player/wide/steve.png");

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, new BlockPos(0, 0, 0), 0.0F, profile); }
    public ResourceLocation m_108560_() { return DEFAULT_SKIN; } // getSkinTextureLocation
}
