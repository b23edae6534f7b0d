/*
 * Sends the player's spell choice from client to server: an infection mode, an origin and an
 * optional clan. SpellChoices.apply then acts on it for the sender. Handling stops if there is no
 * sender or if PacketGuard refuses the packet under the SPELL limit.
 */
package com.talnolix.network;

import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.Origin;
import com.talnolix.spell.SpellChoices;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

public record SpellChoicePacket(InfectionMode mode, Origin origin, @Nullable ResourceLocation clan) {

    public static void encode(SpellChoicePacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.mode);
        buf.m_130068_(msg.origin);
        // A presence flag comes before the clan, so a null clan sends only a false flag and
        // decodes back to null.
        buf.writeBoolean(msg.clan != null);
        if (msg.clan != null) buf.m_130085_(msg.clan);
    }

    public static SpellChoicePacket decode(FriendlyByteBuf buf) {
        InfectionMode mode = buf.m_130066_(InfectionMode.class);
        Origin origin = buf.m_130066_(Origin.class);
        ResourceLocation clan = buf.readBoolean() ? buf.m_130281_() : null;
        return new SpellChoicePacket(mode, origin, clan);
    }

    public static void handle(SpellChoicePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        if (sender == null) return;
        if (!PacketGuard.allow(sender, PacketGuard.Kind.SPELL)) return;
        SpellChoices.apply(sender, msg.mode, msg.origin, msg.clan);
    }
}
