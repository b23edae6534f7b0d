/*
 * Carries a clan id and that clan's hunt offers from server to client so the client can open the
 * hunt screen. Encode writes the clan, then the offer count, then each offer through
 * HuntOffer.write. Decode reads them back in that same order, so the two methods must change
 * together. Handling runs only on the client, where both fields go to
 * ClientPacketHandler.openHuntScreen.
 */
package com.talnolix.network;

import com.talnolix.clan.HuntOffer;
import com.talnolix.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: open the clan hunt screen with these offers. */
public record OpenHuntScreenPacket(ResourceLocation clan, List<HuntOffer> offers) {

    public static void encode(OpenHuntScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.clan);
        buf.m_130130_(msg.offers.size());
        for (HuntOffer o : msg.offers) o.write(buf);
    }

    public static OpenHuntScreenPacket decode(FriendlyByteBuf buf) {
        ResourceLocation clan = buf.m_130281_();
        // The count is capped at 16, so a count of 20 in the buffer still builds a list of only 16
        // offers.
        int n = Math.min(buf.m_130242_(), 16);
        List<HuntOffer> offers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) offers.add(HuntOffer.read(buf));
        return new OpenHuntScreenPacket(clan, offers);
    }

    public static void handle(OpenHuntScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openHuntScreen(msg.clan, msg.offers));
    }
}
