package com.talnolix.rift.story;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.net.NameTagPacket;
import com.talnolix.rift.net.RiftNet;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces a player's chat and tab-list name with their first bound true-name,
 * and syncs nametags to clients.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NameDisplay {
    private NameDisplay() {}

    /** The name (light purple) of the first bound true-name, or null when none / disabled. */
    public static Component shown(Player p) {
        if (!RiftConfig.NAMES_ENABLED.get() || !RiftConfig.NAMES_SHOW.get()) return null;
        for (String id : NameState.bound(p)) {
            for (TrueNameData.Name n : TrueNameData.ALL) {
                // Only the first bound id that matches a known name is used; any further bound
                // names are ignored.
                if (n.id().equals(id)) return Component.m_237115_(n.nameKey()).m_130940_(ChatFormatting.LIGHT_PURPLE);
            }
        }
        return null;
    }

    /** The translation key of the shown true-name (empty string when none/disabled). */
    public static String shownKey(Player p) {
        // The empty string stands for no name in the nametag packet.
        if (!RiftConfig.NAMES_ENABLED.get() || !RiftConfig.NAMES_SHOW.get()) return "";
        for (String id : NameState.bound(p)) {
            for (TrueNameData.Name n : TrueNameData.ALL) {
                if (n.id().equals(id)) return n.nameKey();
            }
        }
        return "";
    }

    /** Refreshes this player's display and tab-list names and sends their nametag to everyone. */
    public static void refresh(Player p) {
        if (p instanceof ServerPlayer sp) {
            sp.refreshDisplayName();
            sp.refreshTabListName();
            // Every online client gets the new tag, so this must run after any change to bound
            // names.
            RiftNet.sendToAll(new NameTagPacket(sp.m_20148_(), shownKey(sp)));
        }
    }

    @SubscribeEvent
    public static void chatName(PlayerEvent.NameFormat e) {
        Component n = shown(e.getEntity());
        if (n != null) e.setDisplayname(n);
    }

    @SubscribeEvent
    public static void tabName(PlayerEvent.TabListNameFormat e) {
        Component n = shown(e.getEntity());
        if (n != null) e.setDisplayName(n);
    }

    /** Sync a joining player's nametag to everyone, and send them everyone else's current tags. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Tells everyone else about the joiner's tag; the loop below then fills the joiner in on
        // the tags of players already online.
        refresh(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer joiner && joiner.m_20194_() != null) {
            for (ServerPlayer o : joiner.m_20194_().m_6846_().m_11314_()) {
                // The joiner is skipped, because refresh has already sent the joiner's own tag to
                // everyone.
                if (o != joiner) RiftNet.sendTo(joiner, new NameTagPacket(o.m_20148_(), shownKey(o)));
            }
        }
    }
}
