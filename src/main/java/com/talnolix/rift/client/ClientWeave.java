/*
 * Keeps the last weave state tag from the server and reads values out of it, and sends weave
 * actions back. apply replaces the tag, and when the packet's open value is 0 or more it opens a
 * WeaveScreen, passing whether that value is exactly 0. The getters read the book, sel, modslots
 * and known keys from the tag. Until the first sync, those reads give empty or zero results.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.net.RiftNet;
import com.talnolix.rift.net.WeaveActionPacket;
import com.talnolix.rift.net.WeaveSyncPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Cheap client mirror of the player's Thread Weave. */
public final class ClientWeave {
    private ClientWeave() {}

    public static CompoundTag state = new CompoundTag();

    public static void apply(WeaveSyncPacket m) {
        state = m.state() == null ? new CompoundTag() : m.state();
        if (m.open() >= 0) Minecraft.m_91087_().m_91152_(new WeaveScreen(m.open() == 0));
    }

    /** Fallback when no lang key: the part after the first '_', capitalized. */
    public static MutableComponent label(String id) {
        int u = id.indexOf('_');
        String s = u >= 0 ? id.substring(u + 1) : id;
        // Example: "a_bolt" becomes "Bolt". An id ending in '_' leaves s empty, so the whole id is
        // shown as is.
        String pretty = s.isEmpty() ? id : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return Component.m_264568_("thread.ssriftbound." + id, pretty);
    }

    public static ListTag book() { return state.m_128437_("book", 10); }
    public static int selected() { return state.m_128451_("sel"); }
    /**
     * Reports at least 2 slots. This covers a tag with no modslots value, which reads as 0.
     */
    public static int modSlots() { return Math.max(2, state.m_128451_("modslots")); }

    /** Known thread ids filtered by kind, sorted by tier, then id. */
    public static List<String> known(String kind) {
        List<String> out = new ArrayList<>();
        CompoundTag k = state.m_128469_("known");
        for (String id : k.m_128431_()) {
            // Threads with no kind stored read as an empty string, so they match only an empty
            // kind.
            if (k.m_128469_(id).m_128461_("kind").equals(kind)) out.add(id);
        }
        out.sort((a, b) -> {
            // Lower tiers come first, and ids break ties alphabetically.
            int c = Integer.compare(k.m_128469_(a).m_128451_("tier"), k.m_128469_(b).m_128451_("tier"));
            return c != 0 ? c : a.compareTo(b);
        });
        return out;
    }

    public static CompoundTag info(String id) { return state.m_128469_("known").m_128469_(id); }

    public static void send(int action, String... args) {
        RiftNet.CHANNEL.sendToServer(new WeaveActionPacket(action, java.util.List.of(args)));
    }
}
