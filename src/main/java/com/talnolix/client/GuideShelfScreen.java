package com.talnolix.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * The bookshelf: the catalogue of all guide books. Each is a volume bound
 * in its own colour, with its icon and title on the cover. A click opens it.
 */
public class GuideShelfScreen extends Screen {
    // The size of one cover and the gap between covers. Books stand in rows,
    // as many to a row as the width of the screen allows.
    private static final int COVER_W = 84;
    private static final int COVER_H = 118;
    private static final int GAP = 14;

    private static final int DIM = 0x9A8AB0;
    private static final int TEXT = 0xF2E8D0;
    private static final int GOLD = 0xE0C080;

    private int x0, y0;   // the top left of the shelf
    private int perRow;   // books per row

    public GuideShelfScreen() {
        super(Component.m_237115_("screen.shadowslave.guide.shelf"));
    }

    @Override
    protected void m_7856_() {
        // Floored at 1 so that perRow and the row count never come to zero on an empty catalogue;
        // the division in the layout below depends on that.
        int n = Math.max(1, GuideScreen.books().size());
        // As many across as will stand, centred.
        perRow = Math.max(1, Math.min(n, (this.f_96543_ - 20 + GAP) / (COVER_W + GAP)));
        // Ceiling division: 5 books at 4 a row make 2 rows.
        int rowsN = (n + perRow - 1) / perRow;
        int used = perRow * COVER_W + (perRow - 1) * GAP;
        x0 = (this.f_96543_ - used) / 2;
        // Rows are COVER_H + 16 apart, and the last row needs no trailing 16. Kept at 28 or more
        // so the title drawn at y0 - 22 stays on screen.
        y0 = Math.max(28, (this.f_96544_ - rowsN * (COVER_H + 16) + 16) / 2);
    }

    private int coverX(int i) {
        return x0 + (i % perRow) * (COVER_W + GAP);
    }

    private int coverY(int i) {
        return y0 + (i / perRow) * (COVER_H + 16);
    }

    /** The book under the cursor, or -1. */
    private int at(double mx, double my) {
        List<GuideScreen.Book> books = GuideScreen.books();
        for (int i = 0; i < books.size(); i++) {
            int x = coverX(i), y = coverY(i);
            // The box reaches 4 above the cover because a hovered cover is drawn raised by 4, so
            // the cursor stays on it.
            if (mx >= x && mx < x + COVER_W && my >= y - 4 && my < y + COVER_H) return i;
        }
        return -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        List<GuideScreen.Book> books = GuideScreen.books();

        g.m_280653_(this.f_96547_, this.f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD),
                this.f_96543_ / 2, y0 - 22, 0xD8B4FF);

        if (books.isEmpty()) {
            g.m_280653_(this.f_96547_, Component.m_237115_("screen.shadowslave.guide.missing"),
                    this.f_96543_ / 2, this.f_96544_ / 2, TEXT);
            return;
        }

        int hover = at(mouseX, mouseY);
        for (int i = 0; i < books.size(); i++) {
            // The open book and the hovered one are told apart here: hover lifts and brightens the
            // gilt, and the last-opened book gets a gold page count.
            drawCover(g, books.get(i), coverX(i), coverY(i) - (i == hover ? 4 : 0),
                    i == hover, i == GuideScreen.lastBook());
        }

        // A shelf board under each row.
        int rowsN = (books.size() + perRow - 1) / perRow;
        for (int r = 0; r < rowsN; r++) {
            int y = y0 + r * (COVER_H + 16) + COVER_H + 1;
            // The board runs the width of a full row, even under a short last row, with 10
            // overhanging at each end.
            g.m_280509_(x0 - 10, y, x0 + perRow * (COVER_W + GAP) - GAP + 10, y + 5, 0xFF3A2614);
            g.m_280509_(x0 - 10, y + 5, x0 + perRow * (COVER_W + GAP) - GAP + 10, y + 6, 0xFF1C120A);
        }

        g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.shadowslave.guide.shelf_hint"),
                this.f_96543_ / 2, Math.min(this.f_96544_ - 12, y0 + rowsN * (COVER_H + 16) + 2), DIM);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** One volume, viewed from the front: a bound card with the icon and
     * title set into its face. */
    private void drawCover(GuiGraphics g, GuideScreen.Book book, int x, int y, boolean hover, boolean last) {
        // Alpha is forced opaque here; book colours are read as plain RGB.
        int c = 0xFF000000 | book.color();
        int dark = 0xFF000000 | darker(book.color(), 0.55f);
        int light = 0xFF000000 | lighter(book.color(), 1.35f);

        // Drop shadow, then the board.
        g.m_280509_(x + 3, y + 3, x + COVER_W + 3, y + COVER_H + 3, 0x80000000);
        g.m_280509_(x, y, x + COVER_W, y + COVER_H, c);
        // Spine down the left, with a ridge of light.
        g.m_280509_(x, y, x + 8, y + COVER_H, dark);
        g.m_280509_(x + 8, y, x + 9, y + COVER_H, light);
        // Two cords on the cover's side.
        g.m_280509_(x + 3, y + 10, x + 6, y + 12, 0xFFE0C080);
        g.m_280509_(x + 3, y + COVER_H - 12, x + 6, y + COVER_H - 10, 0xFFE0C080);

        // The frame of gilt on the face of the cover.
        int fx = x + 13, fy = y + 6, fw = COVER_W - 17, fh = COVER_H - 12;
        int gilt = hover ? 0xFFFFE6A0 : 0xFFC9A860;
        g.m_280509_(fx, fy, fx + fw, fy + 1, gilt);
        g.m_280509_(fx, fy + fh - 1, fx + fw, fy + fh, gilt);
        g.m_280509_(fx, fy, fx + 1, fy + fh, gilt);
        g.m_280509_(fx + fw - 1, fy, fx + fw, fy + fh, gilt);

        // The icon, drawn at twice its size above the title.
        int ix = fx + fw / 2 - 16, iy = fy + 10;
        // The backing square is 36 wide, which covers the 32 pixel icon drawn at double scale plus
        // a 2 pixel margin.
        g.m_280509_(ix - 2, iy - 2, ix + 34, iy + 34, 0x40000000);
        // Scaling is pushed and popped around the icon alone, so the title and text after it draw
        // at normal size.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ix, iy, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280480_(book.icon(), 0, 0);
        g.m_280168_().m_85849_();

        // The title, wrapped to the cover.
        List<FormattedCharSequence> titleLines = this.f_96547_.m_92923_(
                book.title().m_6881_().m_130940_(ChatFormatting.BOLD), fw - 6);
        // 42 below the icon top, which clears the 32 pixel icon with room to spare.
        int ty = iy + 42;
        for (FormattedCharSequence line : titleLines) {
            g.m_280649_(this.f_96547_, line, fx + fw / 2 - this.f_96547_.m_92724_(line) / 2, ty, TEXT, true);
            ty += 10;
        }

        // A faint subtitle below it, cut off where the cover runs out of room.
        String sub = book.subtitle().getString();
        if (!sub.isEmpty()) {
            for (FormattedCharSequence line : this.f_96547_.m_92923_(book.subtitle(), fw - 6)) {
                // Stops once fewer than 20 pixels of frame remain, leaving the foot free for the
                // page count.
                if (ty > fy + fh - 20) break;
                g.m_280649_(this.f_96547_, line,
                        fx + fw / 2 - this.f_96547_.m_92724_(line) / 2, ty + 2, 0xC8B8A0, false);
                ty += 9;
            }
        }

        // Its length, at the foot of the cover.
        String pages = Component.m_237110_("screen.shadowslave.guide.pages",
                book.entryCount()).getString();
        g.m_280056_(this.f_96547_, pages,
                fx + fw / 2 - this.f_96547_.m_92895_(pages) / 2, fy + fh - 11,
                last ? GOLD : 0xA09080, false);
    }

    /**
     * Each channel is scaled and truncated on its own. With f below 1 no channel can pass 255, so
     * there is no clamp. The alpha byte is dropped.
     */
    private static int darker(int rgb, float f) {
        int r = (int) (((rgb >> 16) & 0xFF) * f);
        int gr = (int) (((rgb >> 8) & 0xFF) * f);
        int bl = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (gr << 8) | bl;
    }

    private static int lighter(int rgb, float f) {
        // The +20 lifts even a black channel. Clamped to 255 so that one channel cannot spill into
        // the next.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f) + 20);
        int gr = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f) + 20);
        int bl = Math.min(255, (int) ((rgb & 0xFF) * f) + 20);
        return (r << 16) | (gr << 8) | bl;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int i = at(mouseX, mouseY);
        if (i >= 0) {
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0f));
            Minecraft.m_91087_().m_91152_(new GuideScreen(i));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // The guide key, Enter or keypad Enter reopens the last book rather than the shelf.
        if (KeyBindings.GUIDE.m_90832_(key, scan) || key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_KP_ENTER) {
            GuideScreen.openLast();
            return true;
        }
        int count = GuideScreen.books().size();
        // Keys 1 to 9 open books 0 to 8. The limit is the smaller of 9 and the book count, so a
        // key beyond the catalogue falls through.
        if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + Math.min(9, count)) {
            Minecraft.m_91087_().m_91152_(new GuideScreen(key - GLFW.GLFW_KEY_1));
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7043_() { return false; }
}
