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

    /** The boss bars the client was told of, each as Forge's BossEventProgress lets it show: its name with the bar's fill beside it, e.g. {@code Hollow King (40%)}. */
    void renderBossBars(GuiGraphics g, float partialTick, int width) {
        var player = net.minecraftforge.network.simple.SimpleChannel.clientPlayer.get();
        if (player == null) return;
        int y = 12;
        for (net.minecraft.world.BossEvent e : net.minecraft.server.level.ServerBossEvent.shownTo(player)) {
            var ev = new net.minecraftforge.client.event.CustomizeGuiOverlayEvent.BossEventProgress(f_92986_.m_91268_(), g, partialTick, e, width / 2 - 91, y, 10 + 9);
            // Only the name text is drawn; Minecraft's boss overlay also draws the bar.
            if (!MinecraftForge.EVENT_BUS.post(ev)) g.m_280430_(f_92986_.f_91062_, e.m_18861_().m_6881_().m_130946_(" (" + Math.round(e.m_142717_() * 100) + "%)"), width / 2, y - 9, 0xFFFFFF);
            y += ev.getIncrement();
            if (y >= f_92986_.m_91268_().m_85446_() / 3) break;
        }
    }
}
