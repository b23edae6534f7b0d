// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws nothing but text: every string drawn goes to {@link #textSink} (or this frame's own sink), one line each,
 * and is remembered with where it was drawn (through the pose), so a click can be aimed at it.
 */
public class GuiGraphics {
    /** Where drawn text goes; the stand-in host may collect it instead of printing. */
    public static Consumer<String> textSink = System.out::println;
    private final PoseStack pose = new PoseStack();
    private final Consumer<String> sink;
    private final List<Drawn> drawn = new ArrayList<>();

    /** A text this frame drew: its left, top, width and height on the screen. */
    public record Drawn(String text, int x, int y, int width, int height) {}

    public GuiGraphics() { this(line -> textSink.accept(line)); }
    /** Stand-in host: a frame whose texts go to {@code sink}. */
    public GuiGraphics(Consumer<String> sink) { this.sink = sink; }
    /** Stand-in host: the texts drawn in this frame, in the order drawn (tooltips left out). */
    public List<Drawn> drawn() { return drawn; }

    /** A text drawn with its left at x, top at y: passed on and remembered where the pose puts it. */
    private int text(Font font, String s, int x, int y) {
        int w = font.m_92895_(s);
        if (s != null && !s.isEmpty()) {
            sink.accept(s);
            Matrix4f m = pose.m_85850_().m_252922_();
            Vector3f a = m.transformPosition(new Vector3f(x, y, 0)), b = m.transformPosition(new Vector3f(x + w, y + font.f_92710_, 0));
            drawn.add(new Drawn(s, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.abs(b.x - a.x)), Math.round(Math.abs(b.y - a.y))));
        }
        return x + w;
    }
    private int centred(Font font, String s, int x, int y) { return text(font, s, x - font.m_92895_(s) / 2, y); }
    /** Tooltip text: passed on, not remembered (it follows the mouse). */
    private void tip(String s) { if (s != null && !s.isEmpty()) sink.accept(s); }

    public PoseStack m_280168_() { return pose; } // pose

    // ---- text ----
    public int m_280488_(Font font, String s, int x, int y, int color) { return text(font, s, x, y); }                        // drawString
    /**
     * Colour and shadow are ignored in all these methods, where Minecraft draws with them.
     */
    public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) { return text(font, s, x, y); }        // drawString
    public int m_280430_(Font font, Component s, int x, int y, int color) { return text(font, s.getString(), x, y); }         // drawString
    public int m_280614_(Font font, Component s, int x, int y, int color, boolean shadow) { return text(font, s.getString(), x, y); }
    public int m_280648_(Font font, FormattedCharSequence s, int x, int y, int color) { return text(font, Font.textOf(s), x, y); }
    public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return text(font, Font.textOf(s), x, y); }
    public void m_280137_(Font font, String s, int x, int y, int color) { centred(font, s, x, y); }             // drawCenteredString
    public void m_280653_(Font font, Component s, int x, int y, int color) { centred(font, s.getString(), x, y); }
    public void m_280364_(Font font, FormattedCharSequence s, int x, int y, int color) { centred(font, Font.textOf(s), x, y); }
    /** drawWordWrap: each wrapped line, one line height below the last. */
    public void m_280554_(Font font, FormattedText s, int x, int y, int width, int color) {
        for (String line : Font.wrap(s.getString(), width)) { text(font, line, x, y); y += font.f_92710_; }
    }
    public int drawString(Font font, String s, int x, int y, int color, boolean shadow) { return m_280056_(font, s, x, y, color, shadow); }
    public int drawString(Font font, Component s, int x, int y, int color, boolean shadow) { return m_280614_(font, s, x, y, color, shadow); }
    public void drawCenteredString(Font font, Component s, int x, int y, int color) { m_280653_(font, s, x, y, color); }
    public void drawWordWrap(Font font, FormattedText s, int x, int y, int width, int color) { m_280554_(font, s, x, y, width, color); }

    // ---- tooltips (text too) ----
    public void m_280557_(Font font, Component s, int x, int y) { tip(s.getString()); } // renderTooltip
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) { for (FormattedCharSequence l : lines) tip(Font.textOf(l)); }
    public void m_280666_(Font font, List<Component> lines, int x, int y) { for (Component l : lines) tip(l.getString()); } // renderComponentTooltip
    /**
     * Only the item's name is passed on; Minecraft shows the item's whole tooltip.
     */
    public void m_280153_(Font font, ItemStack stack, int x, int y) { tip(stack.m_41786_().getString()); } // renderTooltip(item)
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) { m_280245_(font, lines, x, y); }

    // ---- shapes, textures, items: nothing is drawn ----
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {} // fill
    public void fill(int x1, int y1, int x2, int y2, int color) { m_280509_(x1, y1, x2, y2, color); }
    public void m_280637_(int x, int y, int w, int h, int color) {}   // renderOutline
    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {} // blit
    public void m_280163_(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {} // blit
    public void m_280480_(ItemStack stack, int x, int y) {} // renderItem
    public void m_280203_(ItemStack stack, int x, int y) {} // renderFakeItem
    /**
     * No clipping: text outside the region is still passed on and remembered, where Minecraft
     * would cut it off.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {} // enableScissor
    public void m_280618_() {}                                // disableScissor
    public void enableScissor(int x1, int y1, int x2, int y2) { m_280588_(x1, y1, x2, y2); }
    public void disableScissor() { m_280618_(); }
}
