package com.talnolix.network;

import com.talnolix.client.JournalScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the journal's state as a CompoundTag (an empty tag if none was read);
 *  {@code open} tells the client to open the screen. */
public record JournalStatePacket(CompoundTag data, boolean open) {

    public static void encode(JournalStatePacket m, FriendlyByteBuf buf) {
        // A null tag on read is replaced by an empty one, so onState never sees null data.
        buf.m_130079_(m.data);
        buf.writeBoolean(m.open);
    }

    public static JournalStatePacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // The tag is read before the boolean, matching the order in encode.
        return new JournalStatePacket(tag == null ? new CompoundTag() : tag, buf.readBoolean());
    }

    public static void handle(JournalStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> JournalScreen.onState(msg.data, msg.open));
    }
}
