// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;

/** Around the drawing of one HUD overlay; cancelling Pre skips it. */
public class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    private final Window window;
    private final GuiGraphics guiGraphics;
    private final float partialTick;
    private final NamedGuiOverlay overlay;

    protected RenderGuiOverlayEvent(Window window, GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
        this.window = window; this.guiGraphics = guiGraphics; this.partialTick = partialTick; this.overlay = overlay;
    }
    public Window getWindow() { return window; }
    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public float getPartialTick() { return partialTick; }
    public NamedGuiOverlay getOverlay() { return overlay; }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends RenderGuiOverlayEvent {
        public Pre(Window window, GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) { super(window, guiGraphics, partialTick, overlay); }
    }
    public static class Post extends RenderGuiOverlayEvent {
        public Post(Window window, GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) { super(window, guiGraphics, partialTick, overlay); }
    }
}
