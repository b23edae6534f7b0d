/*
 * Sends the fixed-aspect admin rows from server to client. Each row holds an id, a name, an online
 * flag and two optional aspect ids. encode caps the row count at MAX_ROWS and writes each row's
 * fields in the order decode reads them, with writeId and readId handling the optional ids. handle
 * passes the decoded rows to FixedAspectScreen only on the client dist.
 */
package com.talnolix.network;

import com.talnolix.client.FixedAspectScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** Server → client: the fixed-aspect admin screen state — one row per player with its
 *  fixed and current aspect, at most {@code MAX_ROWS} rows. */
public record FixedAspectStatePacket(List<Row> rows) {

    /**
     * Both sides apply this cap. A list of 1500 rows is sent as its first 1024, and the rest are
     * dropped without notice.
     */
    private static final int MAX_ROWS = 1024;

    public record Row(UUID id, String name, boolean online,
            @Nullable ResourceLocation fixed,
            @Nullable ResourceLocation current) {}

    public static void encode(FixedAspectStatePacket m, FriendlyByteBuf buf) {
        int n = Math.min(m.rows.size(), MAX_ROWS);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Row r = m.rows.get(i);
            buf.m_130077_(r.id());
            buf.m_130072_(r.name(), 64);
            buf.writeBoolean(r.online());
            writeId(buf, r.fixed());
            writeId(buf, r.current());
        }
    }

    public static FixedAspectStatePacket decode(FriendlyByteBuf buf) {
        // Clamping again on read keeps the preallocated list and the loop at no more than 1024
        // entries, whatever count arrives.
        int n = Math.min(buf.m_130242_(), MAX_ROWS);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            String name = buf.m_130136_(64);
            boolean online = buf.readBoolean();
            ResourceLocation fixed = readId(buf), current = readId(buf);
            rows.add(new Row(id, name, online, fixed, current));
        }
        return new FixedAspectStatePacket(rows);
    }

    public static void handle(FixedAspectStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FixedAspectScreen.receive(msg.rows));
    }

    /**
     * The flag goes first so readId knows whether an id follows. The two helpers must be called in
     * matching order for fixed and then current.
     */
    private static void writeId(FriendlyByteBuf buf, @Nullable ResourceLocation id) {
        buf.writeBoolean(id != null);
        if (id != null) buf.m_130085_(id);
    }

    @Nullable private static ResourceLocation readId(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130281_() : null;
    }
}
