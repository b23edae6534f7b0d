/*
 * Carries an operator's request from client to server to set, clear or just refresh a player's
 * fixed aspect. encode and decode handle the fields in the same order: op, target, name, then a
 * presence flag followed by the aspect only when it is non-null. On the server, handle drops the
 * request if there is no sender, the check called with 2 fails, or the packet guard refuses it.
 * Otherwise SET or CLEAR goes through FixedAspectAdmin, and every op ends by reopening the admin
 * screen so the client gets current state.
 */
package com.talnolix.network;

import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.FixedAspectAdmin;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** Client → server: an operator sets or clears a player's fixed aspect. REFRESH only
 *  re-opens the screen. Assignment goes through {@link FixedAspectAdmin}; needs permission
 *  level 2. */
public record FixedAspectActionPacket(Op op, UUID target, String name,
        @Nullable ResourceLocation aspect) {

    public enum Op { REFRESH, SET, CLEAR }

    /**
     * REFRESH has no real target, so it is built with filler values that handle never reads for
     * this op.
     */
    public static FixedAspectActionPacket refresh() {
        return new FixedAspectActionPacket(Op.REFRESH, new UUID(0, 0), "", null);
    }

    public static void encode(FixedAspectActionPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.op);
        buf.m_130077_(m.target);
        // The 64-character limit here must match the one decode uses, or names near the limit
        // would fail to read back.
        buf.m_130072_(m.name, 64);
        buf.writeBoolean(m.aspect != null);
        if (m.aspect != null) buf.m_130085_(m.aspect);
    }

    public static FixedAspectActionPacket decode(FriendlyByteBuf buf) {
        Op op = buf.m_130066_(Op.class);
        UUID target = buf.m_130259_();
        String name = buf.m_130136_(64);
        ResourceLocation aspect = buf.readBoolean() ? buf.m_130281_() : null;
        return new FixedAspectActionPacket(op, target, name, aspect);
    }

    public static void handle(FixedAspectActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp == null || !sp.m_20310_(2)) return;
        if (!PacketGuard.allow(sp, PacketGuard.Kind.SPELL)) return;
        switch (msg.op) {
            case SET -> {
                // A SET with no aspect, or one Aspects does not know, changes nothing, but the
                // screen is still reopened below.
                if (msg.aspect != null && Aspects.isKnown(msg.aspect)) {
                    FixedAspectAdmin.assign(sp.m_20203_(), msg.target, displayName(sp, msg), msg.aspect);
                }
            }
            // CLEAR passes a null aspect to assign.
            case CLEAR -> FixedAspectAdmin.assign(sp.m_20203_(), msg.target, displayName(sp, msg), null);
            case REFRESH -> { /* no-op — the open below resends state */ }
        }
        // reopen on a fresh state
        FixedAspectAdmin.openScreen(sp);
    }

    /**
     * Prefers the target's live name when they are online, then the client-sent name, then the
     * UUID's text. For example, an offline target sent with a blank name is shown by its UUID
     * string.
     */
    private static String displayName(ServerPlayer sp, FixedAspectActionPacket msg) {
        ServerPlayer target = sp.f_8924_.m_6846_().m_11259_(msg.target);
        if (target != null) return target.m_36316_().getName();
        return msg.name.isBlank() ? msg.target.toString() : msg.name;
    }
}
