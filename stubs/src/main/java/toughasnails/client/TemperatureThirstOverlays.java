// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import toughasnails.api.temperature.TemperatureHelper;
import toughasnails.api.thirst.ThirstHelper;

/**
 * Tough As Nails' HUD: the player's temperature level above the hotbar and its thirst beside the food bar,
 * read from what the stand-in keeps for the player. The stand-in draws them as text.
 */
public final class TemperatureThirstOverlays {
    private TemperatureThirstOverlays() {}

    /** Host side: Tough As Nails' registrations: its overlays on its mod bus, its temperature's player tick on Forge's bus. */
    public static void registerHandlers(IEventBus modBus) {
        MinecraftForge.EVENT_BUS.addListener(TemperatureHelper::onPlayerTick);
        modBus.addListener((RegisterGuiOverlaysEvent e) -> {
            e.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "thirst_level", TemperatureThirstOverlays::thirst);
            e.registerAbove(VanillaGuiOverlay.EXPERIENCE_BAR.id(), "temperature_level", TemperatureThirstOverlays::temperature);
        });
    }

    private static void temperature(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        var player = gui.getMinecraft().f_91074_;
        if (player == null || !TemperatureHelper.isTemperatureEnabled()) return;
        g.m_280488_(gui.getMinecraft().f_91062_, "Temperature: " + TemperatureHelper.getTemperatureForPlayer(player), width / 2 - 8, height - 52, 0xFFFFFF);
    }

    private static void thirst(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        var player = gui.getMinecraft().f_91074_;
        if (player == null || !ThirstHelper.isThirstEnabled()) return;
        g.m_280488_(gui.getMinecraft().f_91062_, "Thirst: " + ThirstHelper.getThirst(player).getThirst() + "/20", width / 2 + 10, height - 49, 0xFFFFFF);
    }
}
