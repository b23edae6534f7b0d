/*
 * Builds an editor for a WingLook and keeps a working copy in look, which every control replaces
 * through setLook or setLookQuiet. Each replacement is cleaned and pushed to WingsClient.preview,
 * so the spinning preview shows unsaved edits. The style and glow buttons, the reset button, the
 * two palette grids and the size slider go through these setters, while the hex boxes use the
 * quiet one so typing is not overwritten. Done sends the look to the server in a WingsEditPacket,
 * and done, Cancel and m_7861_ all set the preview back to null. A static flag lets other code ask
 * for the screen on a later client tick through openSoon and tick.
 */
package com.talnolix.client.wings;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.WingsEditPacket;
import com.talnolix.wings.WingLook;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * The wings customiser: pick the wing form, set the main and accent
 * colours, the size and the glow, and watch the wings on a spinning
 * preview beside the controls. Done sends the look to the server.
 */
public class WingsScreen extends Screen {

    /**
     * Sixteen RGB colours with no alpha byte, laid out eight per row so each grid has two rows;
     * 0xFF000000 is ORed in when a swatch is drawn.
     */
    private static final int[] PALETTE = {
            0xF2F0EA, 0xB8BCC6, 0x5A5E68, 0x202028,
            0xA8262A, 0xE07A2A, 0xD4A63A, 0xF0D860,
            0x7AC04A, 0x2E8A4A, 0x2E9C96, 0x7AC8F0,
            0x3A5AC8, 0x7A4AC0, 0xC04AA8, 0xF0A0C0
    };
    /**
     * Each swatch is 12 px square with a 2 px gap, a 14 px pitch, so a row of eight takes 112 px
     * and the hex boxes start 4 px past that at controlsX + 116.
     */
    private static final int SWATCH = 12;
    private static final int GAP = 2;

    /** Set by openSoon(); consumed by tick() once no screen is open. */
    private static boolean openNextTick;

    private WingLook look;
    private final WingLook original;

    private net.minecraft.client.gui.components.EditBox mainHex, accentHex;
    private net.minecraft.client.gui.components.Button styleButton, glowButton;

    /**
     * Preview facing in degrees; it grows without bound and is reduced with % 360 only when drawn.
     */
    private float spin = 30.0f;
    private boolean dragging;
    private int previewX, previewY;
    private int controlsX;
    private int mainY, accentY;

    public WingsScreen(WingLook current) {
        super(Component.m_237115_("wings.shadowslave.title"));
        this.look = current;
        this.original = current;
    }

    /** Opens the screen for the player's own look, or tells them they have none. */
    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        WingLook own = com.talnolix.client.wings.WingsClient.own();
        // With no own look the screen is not opened, and the grey message goes to the local player
        // only when there is one.
        if (own == null) {
            if (mc.f_91074_ != null)
                mc.f_91074_.m_5661_(Component.m_237115_(
                        "wings.shadowslave.none").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        mc.m_91152_(new WingsScreen(own));
    }

    /** Opens the screen on a later client tick instead of right away. */
    public static void openSoon() {
        openNextTick = true;
    }

    /** Client tick hook for the deferred open. */
    public static void tick(Minecraft mc) {
        // The flag stays set across ticks until no screen is open and a player exists, and it is
        // cleared before open() so the request runs once even when open() finds no look.
        if (openNextTick && mc.f_91080_ == null && mc.f_91074_ != null) {
            openNextTick = false;
            open();
        }
    }

    @Override
    protected void m_7856_() {
        // Pointing the preview at the working look as the layout is built makes the preview show
        // the edits from the first frame.
        com.talnolix.client.wings.WingsClient.preview = look;
        // Example: a 400 × 300 screen gives cx 200, previewX 110, previewY 220, controlsX 205 and
        // a first row at y 54, so the preview sits left of centre and the controls start just
        // right of it.
        int cx = this.f_96543_ / 2;
        previewX = cx - 90;
        previewY = this.f_96544_ / 2 + 70;
        controlsX = cx + 5;
        int y = this.f_96544_ / 2 - 96;

        // Wing form: < style >
        m_142416_(Button.m_253074_(Component.m_237113_("<"),
                b -> setLook(withStyle(-1)))
                .m_252987_(controlsX, y, 20, 20).m_253136_());
        // The middle button steps forward like '>'; styleButton is kept so setLookQuiet can
        // relabel it.
        styleButton = m_142416_(Button.m_253074_(styleName(),
                b -> setLook(withStyle(1)))
                .m_252987_(controlsX + 22, y, 106, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"),
                b -> setLook(withStyle(1)))
                .m_252987_(controlsX + 130, y, 20, 20).m_253136_());
        // Rows follow at fixed offsets: 36 down to the main colour, 46 to the accent, 40 to the
        // slider and 24 to the glow button, leaving room for each label and its two-row grid.
        y += 36;

        // Main and accent colours
        mainY = y;
        mainHex = hexBox(controlsX + 112 + 4, y, look.primary(), true);
        y += 46;
        accentY = y;
        accentHex = hexBox(controlsX + 112 + 4, y, look.secondary(), false);
        y += 40;
        m_142416_(new SizeSlider(controlsX, y, 150, 20));
        y += 24;
        glowButton = m_142416_(Button.m_253074_(glowName(),
                b -> setLook(new WingLook(look.style(), look.primary(), look.secondary(),
                        look.size(), !look.glow())))
                .m_252987_(controlsX, y, 150, 20).m_253136_());

        // Bottom row
        int by = previewY + 14;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> done())
                .m_252987_(cx - 154, by, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("wings.shadowslave.reset"),
                b -> {
                    // Reset goes through setLook so the hex boxes show the default colours, then
                    // calls m_232761_; the SizeSlider reads look.size() only in its constructor
                    // and setLook does not touch it.
                    setLook(WingLook.DEFAULT);
                    m_232761_();
                }).m_252987_(cx - 50, by, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .m_252987_(cx + 54, by, 100, 20).m_253136_());
    }

    private EditBox hexBox(int x, int y, int colour, boolean main) {
        EditBox box =
                new EditBox(this.f_96547_, x, y, 56, 16,
                        Component.m_237115_("wings.shadowslave.hex"));
        // Seven characters fit '#' plus six hex digits, the form written by the format below.
        box.m_94199_(7);
        box.m_94144_(String.format(Locale.ROOT, "#%06X", colour));
        box.m_94151_(text -> {
            // Partial or invalid text parses to null and is ignored, so the look changes only once
            // a full six-digit colour is typed.
            Integer c = parseHex(text);
            if (c == null) return;
            // c is an Integer compared with an int, so it unboxes and compares values, and an
            // equal colour causes no update; setLookQuiet leaves the text being typed as it is.
            if (main && c != look.primary())
                setLookQuiet(new WingLook(look.style(), c, look.secondary(), look.size(), look.glow()));
            if (!main && c != look.secondary())
                setLookQuiet(new WingLook(look.style(), look.primary(), c, look.size(), look.glow()));
        });
        return m_142416_(box);
    }

    /**
     * Accepts exactly six hex digits after trimming and dropping one leading '#': ' #2e8a4a '
     * gives 0x2E8A4A, while 'abc' or '#2E8A4A0' give null.
     */
    static Integer parseHex(String text) {
        String t = text.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() != 6) return null;
        try { return Integer.parseInt(t, 16); } catch (NumberFormatException e) { return null; }
    }

    private WingLook withStyle(int step) {
        // The index passed on is the ordinal plus or minus one, so it can be -1 or one past the
        // last style; how that maps to a style is decided by Style.byIndex.
        return new WingLook(WingLook.Style.byIndex(look.style().ordinal() + step),
                look.primary(), look.secondary(), look.size(), look.glow());
    }

    private Component styleName() {
        return Component.m_237115_("wings.shadowslave.style." + look.style().id());
    }

    private Component glowName() {
        return Component.m_237115_(look.glow() ? "wings.shadowslave.glow.on"
                : "wings.shadowslave.glow.off");
    }

    /**
     * After the quiet update this writes both colours back into the boxes as '#RRGGBB' from the
     * cleaned look, so a swatch click or reset shows there; the null checks cover calls made
     * before the boxes exist.
     */
    private void setLook(WingLook l) {
        setLookQuiet(l);
        if (mainHex != null)
            mainHex.m_94144_(String.format(Locale.ROOT, "#%06X", look.primary()));
        if (accentHex != null)
            accentHex.m_94144_(String.format(Locale.ROOT, "#%06X", look.secondary()));
    }

    /**
     * Every change ends here: the look becomes next.clean(), is republished to the preview, and
     * the style and glow labels are refreshed if those buttons exist yet.
     */
    private void setLookQuiet(WingLook next) {
        look = next.clean();
        com.talnolix.client.wings.WingsClient.preview = look;
        if (styleButton != null) styleButton.m_93666_(styleName());
        if (glowButton != null) glowButton.m_93666_(glowName());
    }

    /**
     * Closes by setting no screen rather than through m_7379_, so the preview is cleared here as
     * well.
     */
    private void done() {
        ModNetwork.sendToServer(new WingsEditPacket(look));
        com.talnolix.client.wings.WingsClient.preview = null;
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_7379_() {
        com.talnolix.client.wings.WingsClient.preview = null;
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // Clearing on removal too keeps the preview from outliving the screen.
        com.talnolix.client.wings.WingsClient.preview = null;
    }

    @Override
    public boolean m_7043_() {
        return false; // the world keeps turning while you tune
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 118, 0xFFFFFF);

        // Preview panel
        graphics.m_280509_(previewX - 70, previewY - 160, previewX + 70, previewY + 8, 0x66000000);
        // Auto-spin advances by 0.15 × partialTick each frame and pauses while the user drags the
        // preview.
        if (!dragging) spin += partialTick * 0.15f;
        Minecraft mc = Minecraft.m_91087_();
        // renderBack draws the local player, so the preview stays empty while there is none.
        if (mc.f_91074_ != null)
            renderBack(graphics, previewX, previewY - 10, 52, spin, mc.f_91074_);
        graphics.m_280653_(f_96547_, Component.m_237115_("wings.shadowslave.drag"),
                previewX, previewY - 4, 0x9A9AA8);

        // Colour labels + swatch grids
        graphics.m_280430_(f_96547_, Component.m_237115_("wings.shadowslave.main"),
                controlsX, mainY - 12, 0xE0E0E0);
        // The selected outline follows exact equality, so a typed colour that is not in PALETTE
        // outlines no swatch.
        swatches(graphics, controlsX, mainY, look.primary(), mouseX, mouseY);
        graphics.m_280430_(f_96547_, Component.m_237115_("wings.shadowslave.accent"),
                controlsX, accentY - 12, 0xE0E0E0);
        swatches(graphics, controlsX, accentY, look.secondary(), mouseX, mouseY);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws a palette grid, outlining the selected and the hovered swatch. */
    private void swatches(GuiGraphics g, int x0, int y0, int selected, int mouseX, int mouseY) {
        for (int i = 0; i < PALETTE.length; i++) {
            // Index i goes to column i % 8 and row i / 8; for i = 10 that is column 2, row 1, at
            // (x0 + 28, y0 + 14).
            int x = x0 + (i % 8) * (SWATCH + GAP);
            int y = y0 + (i / 8) * (SWATCH + GAP);
            boolean on = PALETTE[i] == selected;
            boolean hover = mouseX >= x && mouseX < x + SWATCH && mouseY >= y && mouseY < y + SWATCH;
            // A 1 px frame behind each swatch: white when selected, grey when hovered, dark
            // otherwise.
            g.m_280509_(x - 1, y - 1, x + SWATCH + 1, y + SWATCH + 1,
                    on ? 0xFFFFFFFF : hover ? 0xFFA0A0A0 : 0xFF202020);
            g.m_280509_(x, y, x + SWATCH, y + SWATCH, 0xFF000000 | PALETTE[i]);
        }
    }

    /** Draws the entity turned to the spin angle, then restores its rotations. */
    private static void renderBack(GuiGraphics g, int x, int y, int scale, float spin,
                                   LivingEntity entity) {
        // pose is a half turn about Z combined with the camera tilt of -0.20943952 rad, about -12
        // degrees.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(-0.20943952f);
        pose.mul(camera);
        // entity is the live player, so bodyRot, yRot, xRot, headO and head are saved here and
        // written back after the draw; without that, the preview facing would stay on the real
        // player.
        float bodyRot = entity.f_20883_;
        float yRot = entity.m_146908_();
        float xRot = entity.m_146909_();
        float headO = entity.f_20886_;
        float head = entity.f_20885_;
        // Java's % keeps the sign, so a spin of -390 after dragging left gives a facing of -30.
        float facing = spin % 360.0f;
        entity.f_20883_ = facing;
        entity.m_146922_(facing);
        // Pitch is zeroed and both head values get the same facing, so the model looks straight
        // along the spin angle.
        entity.m_146926_(0.0f);
        entity.f_20885_ = facing;
        entity.f_20886_ = facing;
        InventoryScreen.m_280432_(
                g, x, y, scale, pose, camera, entity);
        entity.f_20883_ = bodyRot;
        entity.m_146922_(yRot);
        entity.m_146926_(xRot);
        entity.f_20886_ = headO;
        entity.f_20885_ = head;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Any mouse button is handled: main swatches are checked before accent ones, then the
        // preview panel, and only then the widgets through super.
        Integer c = swatchAt(mx, my, mainY);
        if (c != null) {
            setLook(new WingLook(look.style(), c, look.secondary(), look.size(), look.glow()));
            return true;
        }
        c = swatchAt(mx, my, accentY);
        if (c != null) {
            setLook(new WingLook(look.style(), look.primary(), c, look.size(), look.glow()));
            return true;
        }
        // Same area as the dark panel drawn in render: 70 px either side of previewX, from 160
        // above previewY to 8 below.
        if (Math.abs(mx - previewX) < 70 && my > previewY - 160 && my < previewY + 8) {
            dragging = true;
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Horizontal drag turns the preview 1.5 degrees per pixel, so 10 px gives 15 degrees;
            // vertical movement is ignored.
            spin += (float) dx * 1.5f;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Dragging ends on any button release, wherever the pointer is.
        dragging = false;
        return super.m_6348_(mx, my, button);
    }

    /**
     * Uses the same grid geometry as swatches at controlsX and returns the colour under the point,
     * or null.
     */
    private Integer swatchAt(double mx, double my, int y0) {
        for (int i = 0; i < PALETTE.length; i++) {
            int x = controlsX + (i % 8) * (SWATCH + GAP);
            int y = y0 + (i / 8) * (SWATCH + GAP);
            if (mx >= x && mx < x + SWATCH && my >= y && my < y + SWATCH) return PALETTE[i];
        }
        return null;
    }

    /** Size slider: 0.6x to 1.6x in 5% steps. */
    private class SizeSlider extends AbstractSliderButton {
        SizeSlider(int x, int y, int w, int h) {
            // Being non-static, it reads the screen's look; slider values 0..1 map onto sizes
            // 0.6..1.6, so a size of 1.0 starts at 0.4, and the label is set at once so it shows
            // before the first move.
            super(x, y, w, h, Component.m_237119_(), (look.size() - 0.6f) / 1.0f);
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // Shows the unsnapped size as a percent, e.g. value 0.5 gives size 1.1 and 110.
            m_93666_(Component.m_237110_("wings.shadowslave.size",
                    Math.round(size() * 100)));
        }

        private float size() {
            return 0.6f + (float) f_93577_ * 1.0f;
        }

        @Override
        protected void m_5697_() {
            // Snaps to 0.05 steps: value 0.437 gives 1.037, 1.037 × 20 = 20.74 rounds to 21, and
            // the look gets 1.05; setLookQuiet leaves the hex boxes alone.
            setLookQuiet(new WingLook(look.style(), look.primary(), look.secondary(),
                    Math.round(size() * 20) / 20.0f, look.glow()));
        }
    }
}
