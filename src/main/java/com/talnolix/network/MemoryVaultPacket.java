/*
 * Carries a memory vault request from client to server. Each request includes a paging window and,
 * for record operations, an optional record id behind a presence flag. handle first rejects a
 * missing sender, a negative offset or a count below 1, and a request the packet guard refuses. It
 * then stores the window for the player and dispatches the op to MemoryVault.
 */
package com.talnolix.network;

import com.talnolix.memory.MemoryVault;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** Client → server: view or deal with the open Vault — a paged browse ({@code offset},
 *  {@code count}), or taking, sealing, releasing or imbuing the record {@code id}. */
public record MemoryVaultPacket(Op op, int offset, int count,
                                @Nullable ResourceLocation id) {

    public enum Op { OPEN, VIEW, TAKE, SEAL, RELEASE, IMBUE }

    public static void encode(MemoryVaultPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.op);
        buf.m_130130_(msg.offset);
        buf.m_130130_(msg.count);
        // The flag tells decode whether an id follows, and it reads that flag before the id.
        buf.writeBoolean(msg.id != null);
        if (msg.id != null) buf.m_130085_(msg.id);
    }

    public static MemoryVaultPacket decode(FriendlyByteBuf buf) {
        Op op = buf.m_130066_(Op.class);
        int offset = buf.m_130242_(), count = buf.m_130242_();
        var id = buf.readBoolean() ? buf.m_130281_() : null;
        return new MemoryVaultPacket(op, offset, count, id);
    }

    public static void handle(MemoryVaultPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // An offset of 0 with a count of 1 is the smallest window that passes.
        if (sp == null || msg.offset < 0 || msg.count < 1) return; // wire integers are hostile
        if (!PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) return;

        // The window is stored before every op, so TAKE, SEAL, RELEASE and IMBUE also update the
        // player's paging.
        MemoryVault.setView(sp, msg.offset, msg.count);
        switch (msg.op) {
            // OPEN and VIEW share one call and differ only in the flag passed.
            case OPEN, VIEW -> MemoryVault.sendView(sp, msg.op == Op.OPEN);
            // The record id is passed on as received, with no null check here.
            case TAKE -> MemoryVault.take(sp, msg.id);
            case SEAL -> MemoryVault.seal(sp, msg.id);
            case RELEASE -> MemoryVault.release(sp, msg.id);
            case IMBUE -> MemoryVault.imbue(sp, msg.id);
        }
    }
}
