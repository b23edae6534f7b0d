// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.temperature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

/**
 * Each player's temperature level, worked out on the server each player tick (NEUTRAL until then): the level of the
 * biome where the player stands, then every registered modifier in turn. Kept by player, so the client reads it too;
 * an ICY player freezes.
 */
public class TemperatureHelper {
    private static final List<IPlayerTemperatureModifier> MODIFIERS = new ArrayList<>();
    private static final Map<UUID, TemperatureLevel> LEVELS = new HashMap<>();

    public static boolean isTemperatureEnabled() { return true; }
    public static void registerPlayerTemperatureModifier(IPlayerTemperatureModifier modifier) { MODIFIERS.add(modifier); }
    public static TemperatureLevel getTemperatureForPlayer(Player player) { return LEVELS.getOrDefault(player.m_20148_(), TemperatureLevel.NEUTRAL); }
    public static void setTemperatureForPlayer(Player player, TemperatureLevel level) { LEVELS.put(player.m_20148_(), level); }

    /** Stand-in host: Tough As Nails' player tick on the server, which works the player's level out again. */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isTemperatureEnabled()) return;
        TemperatureLevel level = biomeLevel(player.m_9236_().m_204166_(player.m_20183_()).m_203334_().m_47554_());
        for (IPlayerTemperatureModifier m : MODIFIERS) level = m.modify(player, level);
        setTemperatureForPlayer(player, level);
        // ICY freezes the player as powder snow does (the host thaws 2 a tick): fully frozen, the cold hurts
        if (level == TemperatureLevel.ICY && !player.m_7500_() && !player.m_5833_()) player.m_146917_(Math.min(player.m_146891_(), player.m_146888_() + 3));
    }

    /** A biome's base temperature as a level: below 0.15 (frozen, it snows) ICY, below 0.5 COLD, up to 1.0 NEUTRAL, below 2.0 WARM, else HOT. */
    static TemperatureLevel biomeLevel(float t) {
        return t < 0.15f ? TemperatureLevel.ICY : t < 0.5f ? TemperatureLevel.COLD : t <= 1.0f ? TemperatureLevel.NEUTRAL
                : t < 2.0f ? TemperatureLevel.WARM : TemperatureLevel.HOT;
    }
}
