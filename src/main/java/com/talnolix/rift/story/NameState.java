package com.talnolix.rift.story;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Per-player True Name data, stored in the player's Forge persistent NBT (survives death).
 *  Model: a character owns at most one Name (exclusive server-wide) and has one binding slot. */
public final class NameState {
    private NameState() {}

    /**
     * Kept under "PlayerPersisted" inside Forge's persistent data, which carries over on respawn.
     */
    private static final String TAG = "ssr_names";

    /**
     * Creates both nested compounds if they are missing (10 is the compound tag type), so callers
     * always get a writable tag.
     */
    private static CompoundTag tag(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(TAG, 10)) persisted.m_128365_(TAG, new CompoundTag());
        return persisted.m_128469_(TAG);
    }

    private static List<String> list(Player p, String key) {
        List<String> out = new ArrayList<>();
        // Type 8 selects a list of strings. A missing key gives an empty list.
        ListTag l = tag(p).m_128437_(key, 8);
        for (int i = 0; i < l.size(); i++) out.add(l.m_128778_(i));
        return out;
    }

    private static void save(Player p, String key, List<String> vals) {
        ListTag l = new ListTag();
        for (String s : vals) l.add(StringTag.m_129297_(s));
        tag(p).m_128365_(key, l);
    }

    public static List<String> owned(Player p) { return list(p, "owned"); }
    public static List<String> bound(Player p) { return list(p, "bound"); }
    public static boolean owns(Player p, String id) { return owned(p).contains(id); }
    public static boolean isBound(Player p, String id) { return bound(p).contains(id); }

    public static boolean thirdRewarded(Player p) { return tag(p).m_128471_("third"); }
    public static void setThirdRewarded(Player p) { tag(p).m_128379_("third", true); }

    /** Grants the (exclusive) owned name. A new grant is refused while any name is already
     *  owned. Returns true if granted. */
    public static boolean add(Player p, String id) {
        List<String> o = owned(p);
        // The refusal is based only on this player's data. It does not consult NameRegistry, so
        // callers must check whether another player already holds the name.
        if (!o.isEmpty()) return false;
        o.add(id);
        save(p, "owned", o);
        NameDisplay.refresh(p);
        return true;
    }

    /** Strips the name entirely: frees it server-wide and clears all stored name data. Effects
     *  fall off on the next sync tick (they only apply to bound names). */
    public static void clear(Player p) {
        NameRegistry.release(p);
        CompoundTag t = tag(p);
        // Keys are copied first because removing keys while iterating the live key set would fail.
        for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k); // owned, bound and third
        NameDisplay.refresh(p);
    }

    /** Number of bound slots. One owned name, so one slot. */
    public static int slots(Player p) {
        // Fixed at one. bind and trim rely on this limit.
        return 1;
    }

    /** Swaps the character's Name: frees the old server-wide claim, then binds to the new
     *  one and claims it for this player. Callers must gate on {@link NameRegistry#takenByOther}. */
    public static void replace(Player p, String id) {
        NameRegistry.release(p);
        // The claim result is ignored, so the name is saved even when someone else holds it. That
        // is why callers must check takenByOther first.
        if (p instanceof ServerPlayer sp && sp.m_20194_() != null)
            NameRegistry.claim(sp.m_20194_(), id, sp.m_20148_());
        save(p, "owned", new ArrayList<>(List.of(id)));
        save(p, "bound", new ArrayList<>(List.of(id)));
        NameDisplay.refresh(p);
    }

    /** Activates an owned name (up to the slot limit). */
    public static boolean bind(Player p, String id) {
        List<String> b = bound(p);
        // Binding an already bound name succeeds without writing anything.
        if (b.contains(id)) return true;
        if (!owns(p, id) || b.size() >= slots(p)) return false;
        b.add(id);
        save(p, "bound", b);
        NameDisplay.refresh(p);
        return true;
    }

    public static boolean unbind(Player p, String id) {
        List<String> b = bound(p);
        if (!b.remove(id)) return false;
        save(p, "bound", b);
        NameDisplay.refresh(p);
        return true;
    }

    /** Keeps only the first slots() bound names. */
    public static void trim(Player p) {
        List<String> b = bound(p);
        int n = slots(p);
        if (b.size() <= n) return;
        // Keeps the earliest-bound entries. A copy is taken because subList is a view of b.
        save(p, "bound", new ArrayList<>(b.subList(0, n)));
    }
}
