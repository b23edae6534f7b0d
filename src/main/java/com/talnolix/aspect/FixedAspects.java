package com.talnolix.aspect;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Bazı hesapların aspekti config'de SABİTLENİR ({@code fixed_aspects} — "uuid=mod:aspekt").
 *
 * Eşleşme UUID'den geçer, oyuncu adından değil.
 * Bozuk satırlar atlanır.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class FixedAspects {

    private FixedAspects() {
    }

    /**
     * Bu UUID için sabit aspekt; kayıt yoksa ya da aspekt tanınmıyorsa null.
     * Her çağrıda config'den okunur.
     */
    @Nullable
    public static ResourceLocation of(UUID player) {
        // Matching compares text, ignoring case, instead of parsing, so a line whose UUID fails to
        // parse can still match here.
        String id = player.toString();
        for (String entry : SoulConfig.FIXED_ASPECTS.get()) {
            int eq = entry.indexOf('=');
            // The first matching line wins, the same rule entries() follows.
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(id)) {
                ResourceLocation aspect = ResourceLocation.m_135820_(entry.substring(eq + 1).trim());
                // Returns null for an unknown aspect, so a bad entry locks nothing rather than
                // forcing an aspect that does not exist.
                return aspect != null && Aspects.isKnown(aspect) ? aspect : null;
            }
        }
        return null;
    }

    /** Oyuncunun bekleyen ve aktif aspektini sabit aspekte çeker. */
    public static void enforce(ServerPlayer sp) {
        ResourceLocation fixed = of(sp.m_20148_());
        if (fixed == null) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;

        // 1) Bekleyen aspekt başkaysa sabit aspektle değiştir.
        if (data.getPendingAspect() != null && !fixed.equals(data.getPendingAspect())) {
            // The pending aspect is fixed even when the active one already matches, so a queued
            // change cannot undo the lock later.
            SoulDataHelper.modify(sp, d -> d.setPendingAspect(fixed));
            SoulDataHelper.refresh(sp);
        }

        // 2) Aktif aspekt başkaysa ve izin verilen ikinci aspekt de değilse geri al.
        if (data.getAspect() != null && !fixed.equals(data.getAspect())
                && !data.getAspect().equals(SecondAspect.allowed(sp))) {
            // An allowed second aspect is left alone; anything else is switched back, and
            // SecondAspect is told it was forced.
            Abilities.changeAspect(sp, fixed);
            SecondAspect.onForcedBack(sp);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) enforce(sp);
    }

    // 60 tikte bir denetle.
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Checked every 60 ticks, in the END phase only, so a player seen by the server is fixed
        // within about three seconds.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer sp
                && sp.f_19797_ % 60 == 0) enforce(sp);
    }
}
