package com.talnolix.rift.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the name-tag titles: remembers a translation key per player and shows it
 * in place of that player's name tag. Players without a key keep their normal name.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", value = Dist.CLIENT)
public final class ClientNameTags {
    private ClientNameTags() {}

    /**
     * A concurrent map, since set and the render events may run on different threads.
     */
    private static final Map<UUID, String> KEYS = new ConcurrentHashMap<>();

    /**
     * A null or empty key clears the player's title, and the normal name shows again.
     */
    public static void set(UUID player, String key) {
        if (key == null || key.isEmpty()) KEYS.remove(player);
        else KEYS.put(player, key);
    }

    @SubscribeEvent
    public static void tag(RenderNameTagEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        String key = KEYS.get(p.m_20148_());
        if (key != null) e.setContent(Component.m_237115_(key)
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    @SubscribeEvent
    public static void leave(ClientPlayerNetworkEvent.LoggingOut e) {
        // Cleared on logout so titles from one server are not shown on the next.
        KEYS.clear();
    }
}
