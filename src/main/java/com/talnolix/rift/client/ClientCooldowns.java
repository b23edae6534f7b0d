/*
 * Tracks per-ability cooldowns on the client as an absolute end time in world game ticks plus the
 * total length, for remaining-seconds and remaining-fraction readouts.
 */
package com.talnolix.rift.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Client-side ability cooldowns, tracked in game ticks. */
public final class ClientCooldowns {
    private ClientCooldowns() {}
    private static final Map<String, Long> END = new HashMap<>();
    private static final Map<String, Integer> TOTAL = new HashMap<>();

    /**
     * With no world loaded, the time reads as 0.
     */
    private static long now() {
        return Minecraft.m_91087_().f_91073_ == null ? 0 : Minecraft.m_91087_().f_91073_.m_46467_();
    }

    public static void start(String ability, int ticks) {
        END.put(ability, now() + ticks);
        TOTAL.put(ability, Math.max(1, ticks));
    }

    public static int seconds(String ability) {
        Long e = END.get(ability);
        // Ceiling division: 21 ticks left gives (21+19)/20 = 2 seconds, 20 ticks gives 1, and an
        // expired cooldown gives 0.
        return e == null ? 0 : (int) Math.max(0, (e - now() + 19) / 20);
    }

    public static float fraction(String ability) {
        Long e = END.get(ability);
        if (e == null) return 0.0F;
        // Divides by the stored length, which is at least 1: 75 of 100 ticks left gives 0.75.
        return Math.max(0.0F, Math.min(1.0F, (float) (e - now()) / TOTAL.getOrDefault(ability, 1)));
    }
}
