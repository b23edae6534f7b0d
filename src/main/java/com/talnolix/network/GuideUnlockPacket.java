package com.talnolix.network;

import com.talnolix.client.GuideScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: whether the player may read the hidden guide chapters, and whether the
 *  sacred ones as well; the GuideScreen uses it to reveal them. */
public record GuideUnlockPacket(boolean unlocked, boolean sacred) {

    /**
     * Two booleans in fixed order; decode reads unlocked first, then sacred.
     */
    public static void encode(GuideUnlockPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.unlocked);
        buf.writeBoolean(msg.sacred);
    }

    public static GuideUnlockPacket decode(FriendlyByteBuf buf) {
        return new GuideUnlockPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(GuideUnlockPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuideScreen.setHiddenChapters(
                        msg.unlocked, msg.sacred));
    }
}
