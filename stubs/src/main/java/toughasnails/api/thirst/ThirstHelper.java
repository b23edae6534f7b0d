// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.thirst;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

/** Each player's thirst (full, 20, until changed). */
public class ThirstHelper {
    private static final Map<UUID, IThirst> THIRST = new HashMap<>();

    public static boolean isThirstEnabled() { return true; }
    public static IThirst getThirst(Player player) {
        return THIRST.computeIfAbsent(player.m_20148_(), id -> new IThirst() {
            private int thirst = 20;
            @Override public int getThirst() { return thirst; }
            @Override public void setThirst(int t) { thirst = Math.max(0, Math.min(20, t)); }
            @Override public void addThirst(int t) { setThirst(thirst + t); }
        });
    }
}
