/*
 * Carries a weaving-screen action code and up to eight string arguments from the client. On the
 * server, the handler turns it into a change to the sender's weaving: setting a slot's pattern,
 * selecting, casting or clearing a slot, inscribing a known thread onto a scroll, or a sync that
 * opens the screen. Small helpers parse the slot argument, check for a loom in hand, count and
 * remove items, and check that a thread id is known and of the right kind. An action that runs to
 * the end sends a WeaveSync with -1, action 6 sends one with 1, and an action that stops early
 * sends nothing.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.item.RiftItems;
import com.talnolix.rift.weave.ThreadData;
import com.talnolix.rift.weave.ThreadDef;
import com.talnolix.rift.weave.Weave;
import com.talnolix.rift.weave.WeaveItem;
import com.talnolix.rift.weave.WeaveState;
import com.talnolix.rift.weave.WeaveSync;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;

/** A weaving-screen request — every action is revalidated server-side below. */
public record WeaveActionPacket(int action, List<String> args) {

    /**
     * The argument count goes out as one byte after the action, and each argument is then written
     * with 64, matching decode.
     */
    public static void encode(WeaveActionPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        buf.writeByte(msg.args.size());
        for (String a : msg.args) buf.m_130072_(a, 64);
    }

    public static WeaveActionPacket decode(FriendlyByteBuf buf) {
        int action = buf.readByte();
        // At most eight arguments are read, whatever count was sent, and any extra ones stay
        // unread in the buffer. A count byte of 128 or more reads as negative and yields an empty
        // list.
        int n = Math.min(8, buf.readByte());
        List<String> args = new ArrayList<>();
        for (int i = 0; i < n; i++) args.add(buf.m_130136_(64));
        return new WeaveActionPacket(action, args);
    }

    /**
     * Parses the first argument as a slot number. Any failure, including an empty list or
     * non-numeric text, gives -1, which the callers' range checks then reject.
     */
    private static int slot(List<String> a) {
        try {
            return Integer.parseInt(a.get(0));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True when the f_35937_ flag on the player's m_150110_() result is set, or when either hand
     * holds a pocket loom or a hall loom.
     */
    private static boolean hasLoom(Player p) {
        return p.m_150110_().f_35937_
                || p.m_21205_().m_150930_(RiftItems.POCKET_LOOM.get())
                || p.m_21206_().m_150930_(RiftItems.POCKET_LOOM.get())
                || p.m_21205_().m_150930_(RiftItems.HALL_LOOM.get())
                || p.m_21206_().m_150930_(RiftItems.HALL_LOOM.get());
    }

    /**
     * The first pass counts the item and the second shrinks stacks in order, so an inventory that
     * is short loses nothing. For example, with stacks of 1 and 3 and n of 2, the first stack
     * drops to 0 and the second to 2. With the f_35937_ flag set, the method returns true and
     * takes nothing.
     */
    private static boolean take(Player p, Item item, int n) {
        if (p.m_150110_().f_35937_) return true;
        int have = 0;
        for (ItemStack st : p.m_150109_().f_35974_) if (st.m_150930_(item)) have += st.m_41613_();
        if (have < n) return false;
        for (ItemStack st : p.m_150109_().f_35974_) {
            if (!st.m_150930_(item)) continue;
            int take = Math.min(n, st.m_41613_());
            st.m_41774_(take);
            n -= take;
            if (n <= 0) break;
        }
        return true;
    }

    /**
     * An id passes only when it is non-empty, exists in ThreadData, has the requested kind, and is
     * known to the player.
     */
    private static boolean ok(ServerPlayer p, String id, String kind) {
        if (id.isEmpty()) return false;
        ThreadDef def = ThreadData.get(id);
        return def != null && def.kind().equals(kind) && WeaveState.knows(p, id);
    }

    public static void handle(WeaveActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer p = context.getSender();
            // No sender, or weaving turned off in config, ends the request here, before any sync
            // is sent.
            if (p == null || !RiftConfig.WEAVE_ENABLED.get()) return;
            List<String> a = msg.args;
            switch (msg.action) {
                case 0 -> { // set: slot, form, elem, mod0..mod2, name
                    int slot = slot(a);
                    // Action 0 needs all seven arguments and a slot below the player's slot count;
                    // with 3 slots, only 0 to 2 pass. A bad slot string gives -1 and fails here.
                    if (a.size() < 7 || slot < 0 || slot >= WeaveState.slots(p)) return;
                    if (!hasLoom(p)) {
                        p.m_5661_(Component.m_237115_("ssriftbound.weave.needloom")
                                .m_130940_(ChatFormatting.RED), true);
                        return;
                    }
                    // A bad form or element ends the action without a message and before any
                    // thread is spent.
                    if (!ok(p, a.get(1), "form") || !ok(p, a.get(2), "element")) return;
                    CompoundTag st = new CompoundTag();
                    st.m_128359_("form", a.get(1));
                    st.m_128359_("elem", a.get(2));
                    // Modifiers are read from argument 3 onward, one for each mod slot the player
                    // has. Blank or failing ones are left out of the tag rather than rejecting the
                    // whole weave.
                    for (int i = 0; i < WeaveState.modSlots(p); i++) {
                        String mod = a.get(3 + i);
                        if (!mod.isEmpty() && ok(p, mod, "modifier")) st.m_128359_("m" + i, mod);
                    }
                    // The name is kept only if it is non-empty after trimming, and it is cut to
                    // its first 24 characters.
                    String name = a.get(6).trim();
                    if (!name.isEmpty()) st.m_128359_("name", name.substring(0,
                            Math.min(24, name.length())));
                    // The thread is taken only after every check has passed, so a rejected weave
                    // costs nothing, and the slot is written only once the thread is taken.
                    if (!take(p, RiftItems.WRAITH_THREAD.get(), 1)) {
                        p.m_5661_(Component.m_237115_("ssriftbound.weave.needthread")
                                .m_130940_(ChatFormatting.RED), true);
                        return;
                    }
                    WeaveState.setSlot(p, slot, st);
                    // The slot is stored either way, but the woven message appears only when
                    // Weave.plan returns a plan for the new tag.
                    Weave.Plan plan = Weave.plan(p, st);
                    if (plan != null)
                        p.m_213846_(Component.m_237110_("ssriftbound.weave.woven",
                                plan.name(st)).m_130940_(ChatFormatting.AQUA));
                }
                // Select and cast do no range check here; a bad slot argument is passed on as -1.
                case 1 -> { if (!a.isEmpty()) WeaveState.select(p, slot(a)); }
                case 2 -> { if (!a.isEmpty()) Weave.cast(p, slot(a)); }
                case 3 -> { // clear a slot
                    // Only a non-negative slot reaches clearSlot, and no upper bound is checked
                    // here.
                    if (!a.isEmpty() && slot(a) >= 0) WeaveState.clearSlot(p, slot(a));
                }
                case 4 -> { // inscribe: one sheet of paper + a thread per scroll
                    if (a.isEmpty()) return;
                    String inscribeId = a.get(0);
                    if (!hasLoom(p)) {
                        p.m_5661_(Component.m_237115_("ssriftbound.weave.needloom")
                                .m_130940_(ChatFormatting.RED), true);
                        return;
                    }
                    // An unknown or unlearned id ends the action silently. If canShare refuses,
                    // the message names the thread and the level from WeaveState.shareLevel.
                    if (ThreadData.get(inscribeId) == null || !WeaveState.knows(p, inscribeId)) return;
                    if (!WeaveState.canShare(p, inscribeId)) {
                        p.m_213846_(Component.m_237110_("ssriftbound.weave.share.no",
                                Weave.label(inscribeId),
                                WeaveState.shareLevel(inscribeId)).m_130940_(ChatFormatting.RED));
                        return;
                    }
                    // Outside the f_35937_ case, paper and thread are both counted before anything
                    // is removed, so neither is taken unless at least one of each is present.
                    if (!p.m_150110_().f_35937_) {
                        int paper = 0;
                        for (ItemStack st2 : p.m_150109_().f_35974_)
                            if (st2.m_150930_(Items.f_42516_)) paper += st2.m_41613_();
                        int thread = 0;
                        for (ItemStack st2 : p.m_150109_().f_35974_)
                            if (st2.m_150930_(RiftItems.WRAITH_THREAD.get())) thread += st2.m_41613_();
                        if (paper < 1 || thread < 1) {
                            p.m_5661_(Component.m_237115_("ssriftbound.weave.needpaper")
                                    .m_130940_(ChatFormatting.RED), true);
                            return;
                        }
                        take(p, Items.f_42516_, 1);
                        take(p, RiftItems.WRAITH_THREAD.get(), 1);
                    }
                    // The scroll built by WeaveItem.scroll for this id goes to m_150079_ on the
                    // inventory, and the following message names the inscribed thread.
                    p.m_150109_().m_150079_(
                            WeaveItem.scroll(inscribeId, RiftItems.THREAD_SCROLL.get()));
                    p.m_213846_(Component.m_237110_("ssriftbound.weave.inscribed",
                            Weave.label(inscribeId)).m_130940_(ChatFormatting.AQUA));
                }
                case 6 -> { // sync with the open flag set
                    // Returning here means only the open-flag sync goes out, not the -1 sync
                    // below.
                    WeaveSync.send(p, 1);
                    return;
                }
                // Unknown codes, including 5, change nothing but still fall through to the sync.
                default -> {}
            }
            // This line is reached after actions 1 to 3, after an action 0 or 4 that ran to the
            // end, and after unknown codes, so the client refreshes with the flag -1.
            WeaveSync.send(p, -1);
        });
        context.setPacketHandled(true);
    }
}
