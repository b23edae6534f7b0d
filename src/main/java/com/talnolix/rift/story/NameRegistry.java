/*
 * Keeps one name-to-owner map per server in saved data fetched through the m_129783_ level's data
 * storage, loaded from and written to a "holders" compound. claim and release are the only
 * writers. The login handler re-asserts each player's stored names against the map and warns the
 * player when another owner already holds one.
 */
package com.talnolix.rift.story;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-wide exclusivity: each True Name can be owned by at most one player per world
 *  (world saved data). The owner may re-claim on login; releasing frees the name for anyone. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NameRegistry extends SavedData {
    private static final String KEY = "ssriftbound_truenames";
    /**
     * Maps a name id to its owning player; one player may appear under several names, and release
     * removes them together.
     */
    private final Map<String, UUID> holders = new HashMap<>();

    /**
     * Returns the stored instance, loading it from KEY or creating an empty one on first use.
     */
    private static NameRegistry get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
            .m_164861_(NameRegistry::load, NameRegistry::new, KEY);
    }

    private static NameRegistry load(CompoundTag tag) {
        NameRegistry reg = new NameRegistry();
        CompoundTag h = tag.m_128469_("holders");
        for (String name : h.m_128431_()) {
            reg.holders.put(name, h.m_128342_(name));
        }
        return reg;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag h = new CompoundTag();
        holders.forEach((name, uuid) -> h.m_128362_(name, uuid));
        tag.m_128365_("holders", h);
        return tag;
    }

    public static UUID holder(MinecraftServer server, String name) {
        return get(server).holders.get(name);
    }

    /**
     * A name that is unheld, or held by me, does not count as taken.
     */
    public static boolean takenByOther(MinecraftServer server, String name, UUID me) {
        UUID h = holder(server, name);
        return h != null && !h.equals(me);
    }

    /** Claims the name for the player. False only if someone else already holds it. */
    public static boolean claim(MinecraftServer server, String name, UUID me) {
        NameRegistry reg = get(server);
        UUID h = reg.holders.get(name);
        // When the name is already held, this returns true only for the same owner, and nothing
        // changes.
        if (h != null) return h.equals(me);
        reg.holders.put(name, me);
        reg.m_77762_();
        return true;
    }

    /** Frees every name the player holds. */
    public static void release(MinecraftServer server, UUID me) {
        NameRegistry reg = get(server);
        // m_77762_ is called only when at least one entry was removed.
        if (reg.holders.values().removeIf(me::equals)) reg.m_77762_();
    }

    public static void release(Player player) {
        // Non-server players, or those without a server, are ignored.
        if (player instanceof ServerPlayer sp && sp.m_20194_() != null) {
            release(sp.m_20194_(), sp.m_20148_());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.m_20194_() == null) return;
        for (String name : NameState.owned(sp)) {
            // A failed claim only sends the warning; the player's stored names are left as they
            // are.
            if (!claim(sp.m_20194_(), name, sp.m_20148_())) {
                sp.m_213846_(Component.m_237115_("ssriftbound.truename.duplicate")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
            }
        }
    }
}
