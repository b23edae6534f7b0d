package com.talnolix.wings;

import com.talnolix.aspect.Aspects;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.WingsPacket;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * A player's wings. Only Sky-born players of Sleeper rank or above have them; the chosen look
 * persists on the player (shadowslave_wings inside the PlayerPersisted tag), the display
 * preference is session state, and both reach other players through a full-sync on start-tracking
 * plus a re-broadcast whenever wings appear, vanish, or change shape.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Wings {
    private static final String KEY = "shadowslave_wings";
    /** Players whose wings are currently shown. */
    private static final Set<UUID> SHOWN = new HashSet<>();

    /** Only Sky-born players of at least Sleeper rank have wings. */
    public static boolean hasWings(Player p) {
        SoulData d = SoulDataHelper.get(p).orElse(null);
        return d != null && Aspects.SKYBORN.equals(d.getAspect()) && d.getRank().atLeast(Rank.SLEEPER);
    }

    public static WingLook look(Player p) {
        // Reading a missing tag gives an empty one, so players with no stored look get DEFAULT.
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        return WingLook.load(persisted.m_128469_(KEY));
    }

    /** Restyle a player's wings (server-side); the new look is broadcast to everyone tracking them. */
    public static void set(ServerPlayer sp, WingLook look) {
        CompoundTag persisted = sp.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(KEY, look.clean().save());
        // The PlayerPersisted tag is put back explicitly so a look is stored even when that tag
        // did not exist before.
        sp.getPersistentData().m_128365_("PlayerPersisted", persisted);
        broadcast(sp);
    }

    /** Show or hide a player's wings (server-side). */
    public static void update(ServerPlayer sp, boolean show) {
        // Repeated calls with the same state send nothing.
        boolean was = SHOWN.contains(sp.m_20148_());
        if (was == show) {
            return;
        }
        if (show) {
            SHOWN.add(sp.m_20148_());
        } else {
            SHOWN.remove(sp.m_20148_());
        }
        broadcast(sp);
    }

    static WingsPacket packet(ServerPlayer sp) {
        // Visibility needs both eligibility and the shown flag, so losing Sky-born or rank hides
        // wings on the next broadcast without clearing SHOWN.
        return new WingsPacket(sp.m_19879_(), hasWings(sp) && SHOWN.contains(sp.m_20148_()), look(sp));
    }

    static void broadcast(ServerPlayer sp) {
        // Early calls before the player's connection exists would otherwise fail when sending to
        // self.
        if (sp.f_8906_ == null) {
            return; // no connection yet; nothing to send to
        }
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp), packet(sp));
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Sends the full state when a watcher starts seeing a player, since earlier broadcasts
        // never reached that watcher.
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer watcher) {
            ModNetwork.sendToPlayer(packet(target), watcher);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SHOWN.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        SHOWN.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SHOWN.remove(event.getEntity().m_20148_());
    }

    private Wings() {
    }
}
