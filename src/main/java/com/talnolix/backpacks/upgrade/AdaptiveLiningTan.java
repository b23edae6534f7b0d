package com.talnolix.backpacks.upgrade;

import net.minecraft.world.entity.player.Player;

import toughasnails.api.temperature.IPlayerTemperatureModifier;
import toughasnails.api.temperature.TemperatureHelper;
import toughasnails.api.temperature.TemperatureLevel;

/**
 * Neutralizes Tough As Nails temperature for a player carrying an active Adaptive Lining upgrade.
 * <p>
 * The ToughAsNails API is touched only here, so this class must only be loaded when ToughAsNails
 * is present.
 */
public final class AdaptiveLiningTan implements IPlayerTemperatureModifier {

    /**
     * Instances are created only through register().
     */
    private AdaptiveLiningTan() {}

    /** Installs the temperature modifier. */
    public static void register() {
        TemperatureHelper.registerPlayerTemperatureModifier(new AdaptiveLiningTan());
    }

    @Override
    public TemperatureLevel modify(Player player, TemperatureLevel temperature) {
        // A fresh carry mark forces a neutral temperature, and otherwise the incoming level passes
        // through unchanged.
        return AdaptiveLiningUpgradeWrapper.isLined(player) ? TemperatureLevel.NEUTRAL : temperature;
    }
}
