/*
 * Uses one record for both directions of the rebirth keep choice, told apart by the open flag that
 * is written first. The server sends rows for memories and echoes, and the client opens
 * RebirthKeepScreen with them. The reply comes back in the same shape, and the server keeps only
 * the keys of rows marked chosen and passes them to RebirthKeep.save. Both row lists go through
 * write and read, which cap each list at MAX.
 */
package com.talnolix.network;

import com.talnolix.client.RebirthKeepScreen;
import com.talnolix.seventh.RebirthKeep;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Two-way exchange for what to keep on rebirth. With {@code open} set, the server sends the
 * memories and echoes the player could keep and the client opens the screen; otherwise the client
 * sends the rows back and the keys with {@code chosen} set are saved.
 */
public record RebirthKeepPacket(boolean open, List<Row> memories, List<Row> echoes) {

    public record Row(String key, Component name, int tier, int level, boolean chosen) {
    }

    private static final int MAX = 512;

    public static void encode(RebirthKeepPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.open);
        write(buf, msg.memories);
        write(buf, msg.echoes);
    }

    private static void write(FriendlyByteBuf buf, List<Row> rows) {
        // The count and the loop share the MAX cap, so 600 rows send a count of 512 followed by
        // 512 rows, which is what read expects.
        buf.m_130130_(Math.min(MAX, rows.size()));
        for (int i = 0; i < Math.min(MAX, rows.size()); i++) {
            Row r = rows.get(i);
            buf.m_130072_(r.key, 256);
            buf.m_130083_(r.name);
            buf.m_130130_(r.tier);
            buf.m_130130_(r.level);
            buf.writeBoolean(r.chosen);
        }
    }

    private static List<Row> read(FriendlyByteBuf buf) {
        int n = Math.min(MAX, buf.m_130242_());
        List<Row> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Row(buf.m_130136_(256), buf.m_130238_(), buf.m_130242_(),
                    buf.m_130242_(), buf.readBoolean()));
        }
        return out;
    }

    public static RebirthKeepPacket decode(FriendlyByteBuf buf) {
        // The argument order fixes the read order of flag, memories, then echoes, matching encode.
        return new RebirthKeepPacket(buf.readBoolean(), read(buf), read(buf));
    }

    public static void handle(RebirthKeepPacket msg, Supplier<NetworkEvent.Context> ctx) {
        if (msg.open) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RebirthKeepScreen.open(msg));
            return;
        }

        // Reaching here means open was false, so this is a reply from a client; without a sending
        // player there is no one to save for.
        ServerPlayer sp = ctx.get().getSender();
        if (sp == null) return;
        List<String> mem = new ArrayList<>();
        List<String> echo = new ArrayList<>();
        for (Row r : msg.memories) if (r.chosen) mem.add(r.key);
        for (Row r : msg.echoes) if (r.chosen) echo.add(r.key);
        RebirthKeep.save(sp, mem, echo);
    }
}
