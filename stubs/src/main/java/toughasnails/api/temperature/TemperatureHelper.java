// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.temperature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

/** Each player's temperature level (NEUTRAL until set), seen through the registered modifiers. */
public class TemperatureHelper {
    private static final List<IPlayerTemperatureModifier> MODIFIERS = new ArrayList<>();
    private static final Map<UUID, TemperatureLevel> LEVELS = new HashMap<>();

    public static boolean isTemperatureEnabled() { return true; }
    public static void registerPlayerTemperatureModifier(IPlayerTemperatureModifier modifier) { MODIFIERS.add(modifier); }
    /** getTemperatureForPlayer: the stored level with every modifier applied in turn. */
    public static TemperatureLevel getTemperatureForPlayer(Player player) {
        TemperatureLevel level = LEVELS.getOrDefault(player.m_20148_(), TemperatureLevel.NEUTRAL);
        for (IPlayerTemperatureModifier m : MODIFIERS) level = m.modify(player, level);
        return level;
    }
    public static void setTemperatureForPlayer(Player player, TemperatureLevel level) { LEVELS.put(player.m_20148_(), level); }
}
