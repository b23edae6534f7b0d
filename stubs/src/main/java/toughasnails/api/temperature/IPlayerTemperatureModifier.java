// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.temperature;

import net.minecraft.world.entity.player.Player;

/** Changes the temperature level a player has. */
@FunctionalInterface
public interface IPlayerTemperatureModifier {
    TemperatureLevel modify(Player player, TemperatureLevel temperature);
}
