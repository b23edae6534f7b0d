package com.talnolix.network;

import com.talnolix.client.SoulToast;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: one notice card for the toast corner. {@code until} is the game time the
 * countdown line runs to (0 for none); {@code showTicks} how long the card stays (0 = until
 * {@code until}).
 */
public record NoticePacket(Kind kind, ItemStack icon, Component title, Component body,
                           long until, int showTicks) {

    /** What the notice is about; the client picks its colour and its config switch by kind. */
    public enum Kind { BOSS_SOON, BOSS_HERE, MEMORY, ECHO, WALLET, RESEARCH, QUEST, GOAL }

    /**
     * Field order must match decode; the end time goes as a plain long, since it is an absolute
     * game time.
     */
    public static void encode(NoticePacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.kind);
        // The icon travels as a whole stack, so the card shows the item exactly as the server
        // built it.
        buf.m_130055_(msg.icon);
        buf.m_130083_(msg.title);
        buf.m_130083_(msg.body);
        buf.writeLong(msg.until);
        // A showTicks of 0 keeps the card up until the until time instead of a fixed span.
        buf.m_130130_(msg.showTicks);
    }

    public static NoticePacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so this reads in the order encode wrote.
        return new NoticePacket(buf.m_130066_(Kind.class), buf.m_130267_(), buf.m_130238_(),
                buf.m_130238_(), buf.readLong(), buf.m_130242_());
    }

    public static void handle(NoticePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The toast is shown only on the client dist. Whether it is shown at all is left to the
        // client's config switch for the kind.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SoulToast.show(msg));
    }
}
