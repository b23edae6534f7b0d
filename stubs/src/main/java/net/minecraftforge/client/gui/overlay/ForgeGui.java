// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/** Forge's HUD: draws the registered overlays in order, then the toasts. */
public class ForgeGui extends net.minecraft.client.gui.Gui {
    public ForgeGui(Minecraft minecraft) { super(minecraft); }

    public Minecraft getMinecraft() { return f_92986_; }

    /** Stand-in host: one HUD frame (nothing shows while the GUI is hidden; each overlay's Pre may cancel it). */
    public void render(GuiGraphics g, float partialTick) {
        if (!f_92986_.f_91066_.f_92062_) {
            int w = f_92986_.m_91268_().m_85445_(), h = f_92986_.m_91268_().m_85446_();
            for (NamedGuiOverlay o : GuiOverlayManager.getOverlays()) {
                if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(f_92986_.m_91268_(), g, partialTick, o))) continue;
                o.overlay().render(this, g, partialTick, w, h);
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(f_92986_.m_91268_(), g, partialTick, o));
            }
        }
        f_92986_.m_91300_().render(g);
    }
}
