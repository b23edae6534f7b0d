/*
 * Pushes the whole stake window state from server to client in one record. It holds whether the
 * window is active, three text parts, both confirm flags, the seconds left, both fair flags and a
 * fair rank text. Encode and decode list the ten fields in the same order, so changing one means
 * changing both. On the client the record goes to StakeScreen.onState.
 */
package com.talnolix.network;

import com.talnolix.client.StakeScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the whole stake window state in one push. */
public record StakeStatePacket(boolean active, Component opponent, Component mine, Component theirs,
                               boolean myConfirmed, boolean theirConfirmed, int secondsLeft,
                               boolean myFair, boolean theirFair, Component fairRank) {

    /**
     * Inactive state with empty text, zero seconds and every flag false, for when there is no
     * window to show.
     */
    public static final StakeStatePacket CLOSED =
            new StakeStatePacket(false, Component.m_237119_(), Component.m_237119_(),
                    Component.m_237119_(), false, false, 0, false, false, Component.m_237119_());

    public static void encode(StakeStatePacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.active);
        buf.m_130083_(m.opponent);
        buf.m_130083_(m.mine);
        buf.m_130083_(m.theirs);
        buf.writeBoolean(m.myConfirmed);
        buf.writeBoolean(m.theirConfirmed);
        buf.m_130130_(m.secondsLeft);
        buf.writeBoolean(m.myFair);
        buf.writeBoolean(m.theirFair);
        buf.m_130083_(m.fairRank);
    }

    public static StakeStatePacket decode(FriendlyByteBuf buf) {
        return new StakeStatePacket(buf.readBoolean(), buf.m_130238_(), buf.m_130238_(),
                buf.m_130238_(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean(), buf.m_130238_());
    }

    public static void handle(StakeStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StakeScreen.onState(msg));
    }
}
