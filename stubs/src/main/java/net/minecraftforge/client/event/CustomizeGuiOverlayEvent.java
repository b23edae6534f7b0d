// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.BossEvent;

public class CustomizeGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    private final Window window;
    private final GuiGraphics guiGraphics;
    private final float partialTick;

    protected CustomizeGuiOverlayEvent(Window window, GuiGraphics guiGraphics, float partialTick) { this.window = window; this.guiGraphics = guiGraphics; this.partialTick = partialTick; }
    public Window getWindow() { return window; }
    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public float getPartialTick() { return partialTick; }

    /** One boss bar about to be drawn; cancelling hides it. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class BossEventProgress extends net.minecraftforge.client.event.CustomizeGuiOverlayEvent {
        private final BossEvent bossEvent;
        private final int x, y;
        private int increment;
        public BossEventProgress(Window window, GuiGraphics guiGraphics, float partialTick, BossEvent bossEvent, int x, int y, int increment) {
            super(window, guiGraphics, partialTick);
            this.bossEvent = bossEvent; this.x = x; this.y = y; this.increment = increment;
        }
        public BossEvent getBossEvent() { return bossEvent; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getIncrement() { return increment; }
        public void setIncrement(int increment) { this.increment = increment; }
    }
}
