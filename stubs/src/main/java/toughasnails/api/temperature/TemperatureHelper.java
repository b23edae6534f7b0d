// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.temperature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;

/**
 * Each player's temperature level, worked out on the server each player tick (NEUTRAL until then): the level of the
 * biome where the player stands, one warmer with a heat source near, then every registered modifier in turn. Kept by
 * player, so the client reads it too; an ICY player freezes.
 */
public class TemperatureHelper {
    private static final List<IPlayerTemperatureModifier> MODIFIERS = new ArrayList<>();
    private static final Map<UUID, TemperatureLevel> LEVELS = new HashMap<>();

    /**
     * Always true in this stub; Tough As Nails reads this from its config.
     */
    public static boolean isTemperatureEnabled() { return true; }
    public static void registerPlayerTemperatureModifier(IPlayerTemperatureModifier modifier) { MODIFIERS.add(modifier); }
    public static TemperatureLevel getTemperatureForPlayer(Player player) { return LEVELS.getOrDefault(player.m_20148_(), TemperatureLevel.NEUTRAL); }
    /**
     * One static map serves both sides in this stub; Tough As Nails keeps the level on the player
     * and syncs it to the client.
     */
    public static void setTemperatureForPlayer(Player player, TemperatureLevel level) { LEVELS.put(player.m_20148_(), level); }

    /** Stand-in host: Tough As Nails' player tick on the server, which works the player's level out again. */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isTemperatureEnabled()) return;
        TemperatureLevel level = biomeLevel(player.m_9236_().m_204166_(player.m_20183_()).m_203334_().m_47554_());
        if (nearHeat(player)) level = level.increment(1);
        for (IPlayerTemperatureModifier m : MODIFIERS) level = m.modify(player, level);
        setTemperatureForPlayer(player, level);
        // ICY freezes the player as powder snow does, a tick a tick (the host thaws 2 at the next tick's start, so it
        // keeps 2 over full): fully frozen, the cold hurts
        if (level == TemperatureLevel.ICY && !player.m_7500_() && !player.m_5833_()) player.m_146917_(Math.min(player.m_146891_() + 2, player.m_146888_() + 3));
    }

    /** A heat source within 3 blocks of the player's feet: a lit campfire, fire, lava or a magma block. */
    static boolean nearHeat(Player player) {
        BlockPos at = player.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-3, -3, -3), at.m_7918_(3, 3, 3))) {
            BlockState s = player.m_9236_().m_8055_(pos);
            if (s.m_60734_() instanceof CampfireBlock ? s.m_61143_(CampfireBlock.f_51227_)
                    : s.m_204336_(BlockTags.f_13076_) || s.m_60713_(Blocks.f_49991_) || s.m_60713_(Blocks.f_50450_)) return true;
        }
        return false;
    }

    /** A biome's base temperature as a level: below 0.15 (frozen, it snows) ICY, below 0.5 COLD, up to 1.0 NEUTRAL, below 2.0 WARM, else HOT. */
    static TemperatureLevel biomeLevel(float t) {
        return t < 0.15f ? TemperatureLevel.ICY : t < 0.5f ? TemperatureLevel.COLD : t <= 1.0f ? TemperatureLevel.NEUTRAL
                : t < 2.0f ? TemperatureLevel.WARM : TemperatureLevel.HOT;
    }
}
