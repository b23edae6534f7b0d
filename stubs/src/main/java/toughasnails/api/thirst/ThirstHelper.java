// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.thirst;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

/**
 * Each player's thirst (full, 20, until changed). The player's exertion counts toward its own thirst exhaustion
 * too (Tough As Nails adds to it wherever the game adds food exhaustion), each 4.0 of it a point of thirst.
 */
public class ThirstHelper {
    private static final Map<UUID, Thirst> THIRST = new HashMap<>();

    /**
     * Always true in this stub; Tough As Nails reads this from its config.
     */
    public static boolean isThirstEnabled() { return true; }
    public static IThirst getThirst(Player player) { return THIRST.computeIfAbsent(player.m_20148_(), id -> new Thirst()); }

    /** Stand-in host: the game's food exhaustion for this player, counted toward thirst as well. */
    public static void addExhaustion(Player player, float exhaustion) {
        if (!isThirstEnabled()) return;
        Thirst thirst = (Thirst) getThirst(player);
        thirst.exhaustion = Math.min(thirst.exhaustion + exhaustion, 40.0F);
        // Unlike Tough As Nails, no hydration is drained before thirst here.
        while (thirst.exhaustion >= 4.0F) { thirst.exhaustion -= 4.0F; thirst.addThirst(-1); }
    }

    private static final class Thirst implements IThirst {
        private int thirst = 20;
        private float exhaustion;
        @Override public int getThirst() { return thirst; }
        @Override public void setThirst(int t) { thirst = Math.max(0, Math.min(20, t)); }
        @Override public void addThirst(int t) { setThirst(thirst + t); }
    }
}
