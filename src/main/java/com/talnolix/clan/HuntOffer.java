package com.talnolix.clan;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * A hunt as offered on the board: the target, how many to kill, and the rewards. Offers are
 * regenerated each time rather than stored.
 */
public record HuntOffer(ResourceLocation target, int count, int marks, int rep) {

    /**
     * Field order here must match read exactly, which takes the same values back as varints.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130085_(target);
        buf.m_130130_(count);
        buf.m_130130_(marks);
        buf.m_130130_(rep);
    }

    public static HuntOffer read(FriendlyByteBuf buf) {
        return new HuntOffer(buf.m_130281_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }
}
