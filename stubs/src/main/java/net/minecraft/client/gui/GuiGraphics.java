// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Draws nothing but text: every string drawn goes to {@link #textSink}, one line each. */
public class GuiGraphics {
    /** Where drawn text goes; the stand-in host may collect it instead of printing. */
    public static Consumer<String> textSink = System.out::println;
    private final PoseStack pose = new PoseStack();

    private static int text(Font font, String s, int x) {
        if (s != null && !s.isEmpty()) textSink.accept(s);
        return x + font.m_92895_(s);
    }

    public PoseStack m_280168_() { return pose; } // pose

    // ---- text ----
    public int m_280488_(Font font, String s, int x, int y, int color) { return text(font, s, x); }                        // drawString
    public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) { return text(font, s, x); }        // drawString
    public int m_280430_(Font font, Component s, int x, int y, int color) { return text(font, s.getString(), x); }         // drawString
    public int m_280614_(Font font, Component s, int x, int y, int color, boolean shadow) { return text(font, s.getString(), x); }
    public int m_280648_(Font font, FormattedCharSequence s, int x, int y, int color) { return text(font, Font.textOf(s), x); }
    public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return text(font, Font.textOf(s), x); }
    public void m_280137_(Font font, String s, int x, int y, int color) { text(font, s, x); }             // drawCenteredString
    public void m_280653_(Font font, Component s, int x, int y, int color) { text(font, s.getString(), x); }
    public void m_280364_(Font font, FormattedCharSequence s, int x, int y, int color) { text(font, Font.textOf(s), x); }
    /** drawWordWrap: each wrapped line. */
    public void m_280554_(Font font, FormattedText s, int x, int y, int width, int color) {
        for (String line : Font.wrap(s.getString(), width)) text(font, line, x);
    }
    public int drawString(Font font, String s, int x, int y, int color, boolean shadow) { return m_280056_(font, s, x, y, color, shadow); }
    public int drawString(Font font, Component s, int x, int y, int color, boolean shadow) { return m_280614_(font, s, x, y, color, shadow); }
    public void drawCenteredString(Font font, Component s, int x, int y, int color) { m_280653_(font, s, x, y, color); }
    public void drawWordWrap(Font font, FormattedText s, int x, int y, int width, int color) { m_280554_(font, s, x, y, width, color); }

    // ---- tooltips (text too) ----
    public void m_280557_(Font font, Component s, int x, int y) { text(font, s.getString(), x); } // renderTooltip
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) { for (FormattedCharSequence l : lines) text(font, Font.textOf(l), x); }
    public void m_280666_(Font font, List<Component> lines, int x, int y) { for (Component l : lines) text(font, l.getString(), x); } // renderComponentTooltip
    public void m_280153_(Font font, ItemStack stack, int x, int y) { text(font, stack.m_41786_().getString(), x); } // renderTooltip(item)
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) { m_280245_(font, lines, x, y); }

    // ---- shapes, textures, items: nothing is drawn ----
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {} // fill
    public void fill(int x1, int y1, int x2, int y2, int color) { m_280509_(x1, y1, x2, y2, color); }
    public void m_280637_(int x, int y, int w, int h, int color) {}   // renderOutline
    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {} // blit
    public void m_280163_(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {} // blit
    public void m_280480_(ItemStack stack, int x, int y) {} // renderItem
    public void m_280203_(ItemStack stack, int x, int y) {} // renderFakeItem
    public void m_280588_(int x1, int y1, int x2, int y2) {} // enableScissor
    public void m_280618_() {}                                // disableScissor
    public void enableScissor(int x1, int y1, int x2, int y2) { m_280588_(x1, y1, x2, y2); }
    public void disableScissor() { m_280618_(); }
}
