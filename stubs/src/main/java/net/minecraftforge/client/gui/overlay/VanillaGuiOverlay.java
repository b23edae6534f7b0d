// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

/** Minecraft's own HUD parts; the stand-in draws nothing for them but the boss bars' names. */
public enum VanillaGuiOverlay {
    /**
     * Forge also has CROSSHAIR, CHAT_PANEL and others.
     */
    HOTBAR, BOSS_EVENT_PROGRESS, PLAYER_HEALTH, ARMOR_LEVEL, FOOD_LEVEL, MOUNT_HEALTH, AIR_LEVEL, EXPERIENCE_BAR;

    private final NamedGuiOverlay type = new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)), (gui, g, pt, w, h) -> { if (name().equals("BOSS_EVENT_PROGRESS")) gui.renderBossBars(g, pt, w); });
    public ResourceLocation id() { return type.id(); }
    public NamedGuiOverlay type() { return type; }
}
