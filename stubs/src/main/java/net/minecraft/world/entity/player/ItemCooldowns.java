// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;

/** Items a player may not use again until their cooldown has run out, counted in player ticks. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();                  // item -> {start, end}
    private int tickCount;

    public boolean m_41519_(Item item) { return m_41521_(item, 0.0F) > 0.0F; }  // isOnCooldown

    public float m_41521_(Item item, float partial) {                           // getCooldownPercent
        int[] c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c[1] - c[0], left = c[1] - (tickCount + partial);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    /**
     * No client is told, unlike Minecraft on a server.
     */
    public void m_41524_(Item item, int ticks) { cooldowns.put(item, new int[]{tickCount, tickCount + ticks}); } // addCooldown

    public void m_41518_() {                                                     // tick
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
