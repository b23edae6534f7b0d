package com.talnolix.client;

import com.talnolix.config.ClientConfig;
import com.talnolix.worldboss.HauntKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The Fear/Dread meter: a small panel left of the hotbar with a Dread gauge
 * that shifts from grey to red, a five-notch Fear meter and a status tag.
 * An active haunt adds its name (and optionally a countdown) above the panel.
 *
 * <p>Hidden with the HUD, the debug screen, in spectator and while chat is open.
 * Shown only once Dread, Fear or a haunt is present, unless the
 * always-show option is on.
 */
public final class FearDreadHudOverlay implements IGuiOverlay {

    public static final FearDreadHudOverlay INSTANCE = new FearDreadHudOverlay();

    private static final int W = 104;
    private static final int H = 28;

    /** Half the vanilla hotbar width. */
    private static final int HOTBAR_HALF = 91;
    /** Room for the offhand slot beside the hotbar. */
    private static final int OFFHAND = 33;
    /** How far up the panel moves when the window is too narrow to place it beside the hotbar. */
    private static final int ABOVE_THE_BARS = 62;

    private static final int GREY = 0xFF6E6E78;
    /** Gauge tones, interpolated by Dread range in {@link #barColor}. */
    private static final int GOLD = 0xFFC9A227;
    private static final int ORANGE = 0xFFE8791E;
    private static final int DEEP_RED = 0xFF9E1414;

    /** Text tint at the terrified tier and on a strike night. */
    private static final int TERRIFIED_TEXT = 0xFFE8503C;
    /** Gauge and eye-lid tone while the curse sleeps. */
    private static final int ASLEEP = 0xFF55555E;

    /** The eye's iris and a filled Fear notch, and an empty Fear notch. */
    private static final int PIP = 0xFFFF8C1F;
    private static final int PIP_EMPTY = 0xFF3A3028;

    private static final int MAX_FEAR = 5;

    /** How far toward the viewer the panel is drawn (z-translate). */
    private static final float IN_FRONT = 200.0f;

    private FearDreadHudOverlay() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or level there is no state to show. The hidden-HUD flag, the debug
        // screen and spectator mode also suppress the panel.
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ || mc.f_91074_.m_5833_()) {
            return;
        }
        if (mc.f_91080_ instanceof ChatScreen || !shown()) {
            return;
        }
        int dread = FearDreadClient.dread;
        int fear = FearDreadClient.fear;
        boolean haunted = FearDreadClient.haunt != -1;
        // Only worth the screen space once the curse has touched you
        // (hudAlwaysShow lets you see the gauge before then).
        if (dread <= 0 && fear <= 0 && !haunted && !alwaysShow()) {
            return;
        }

        int x = width / 2 - HOTBAR_HALF - OFFHAND - W;
        int y = height - H - 3;
        // Narrow window: pin the panel to the left edge, above the status bars.
        if (x < 4) {
            x = 4;
            y = height - ABOVE_THE_BARS - H;
        }
        // User offsets are added after the fallback, so they shift the panel from whichever anchor
        // was chosen.
        x += offsetX();
        y += offsetY();
        boolean asleep = FearDreadClient.phase == 3;
        boolean strike = FearDreadClient.phase == 2;
        Font font = mc.f_91062_;

        // The panel is pushed forward in z, inside a pose push/pop pair, so the translate does not
        // leak into overlays drawn later.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0f, 0.0f, IN_FRONT);
        draw(g, mc, font, x, y, dread, fear, asleep, strike, partialTick);
        if (haunted) {
            // World game time plus the partial tick gives a smooth, frame-rate-independent phase
            // for the countdown pulse.
            haunt(g, font, x, y, strike, mc.f_91073_.m_46467_() + partialTick);
        }
        g.m_280168_().m_85849_();
    }

    private void haunt(GuiGraphics g, Font font, int x, int y, boolean strike, float time) {
        Component name = Component.m_237115_(HauntKind.byOrdinal(FearDreadClient.haunt).nameKey());
        small(g, font, name, x + 3, y - 8, strike ? TERRIFIED_TEXT : 0xFFD0B090);
        if (!FearDreadClient.countdown) {
            return;
        }
        Component left = Component.m_237110_(
                "hud.shadowslave.fear_dread.countdown", FearDreadClient.daysLeft);
        // Slowly breathing red countdown above the panel.
        float wave = 0.5f + 0.5f * Mth.m_14031_(time * 0.1f);
        // Alpha swings between 0x8C and 0xFF (0x8C + 0x73) as the sine wave goes from 0 to 1, so
        // the countdown never fades below about half opacity.
        int color = ((int) (0x8C + 0x73 * wave) << 24) | 0xE8351E;
        g.m_280614_(font, left,
                x + W / 2 - font.m_92852_(left) / 2, y - 20, color, true);
    }

    private void draw(GuiGraphics g, Minecraft mc, Font font, int x, int y,
            int dread, int fearLevel, boolean asleep, boolean strike,
            float partialTick) {
        g.m_280509_(x, y, x + W, y + H, 0x90000000);

        if (strike) {
            // The border is drawn right after the background and before the content. It lies just
            // outside the panel, so it never covers the text.
            pulse(g, x, y, mc.f_91073_.m_46467_() + partialTick);
        }

        int color = asleep ? ASLEEP : barColor(dread);
        // ASLEEP is opaque and barColor already sets full alpha, so the OR only guards the colour
        // path.
        int text = asleep ? 0xFF8A8A92 : dread >= 80 ? TERRIFIED_TEXT : color | 0xFF000000;

        eye(g, x + 3, y + 3, color, asleep ? GREY : PIP);

        g.m_280614_(font, Component.m_237115_(tierKey(dread)), x + 14, y + 3, text, true);
        Component tag = tag();
        if (tag != null) {
            // The width is scaled by 0.75 because small() draws at three-quarter scale. This keeps
            // the tag right-aligned 3px inside the panel edge.
            small(g, font, tag, x + W - 3 - (int) (font.m_92852_(tag) * 0.75f),
                    y + 4, strike ? TERRIFIED_TEXT : 0xFFA0A0A8);
        }

        int barX = x + 3;
        int barY = y + 13;
        int barW = W - 6;
        g.m_280509_(barX - 1, barY - 1, barX + barW + 1, barY + 4, 0xAA000000);
        // Dread is clamped to 0..100 before scaling, so out-of-range values never overdraw or
        // invert the bar. For example, a Dread of 50 gives round(98 * 0.5) = 49 filled pixels.
        int filled = Math.round(barW * Mth.m_14045_(dread, 0, 100) / 100.0f);
        if (filled > 0) {
            g.m_280509_(barX, barY, barX + filled, barY + 3, color);
        }

        int fearY = y + 19;
        Component fear = Component.m_237115_("hud.shadowslave.fear_dread.fear");
        small(g, font, fear, x + 3, fearY, 0xFFA0A0A8);

        // The Fear notches start right where the label ends.
        int pipX = x + 5 + (int) (font.m_92852_(fear) * 0.75f);
        for (int i = 0; i < MAX_FEAR; i++) {
            int px = pipX + i * 6;
            // Notches at index fearLevel and above stay empty, so a Fear of 0 or less shows all
            // five empty and values above MAX_FEAR fill all five.
            int c = i < fearLevel ? (asleep ? GREY : PIP) : PIP_EMPTY;
            // Each notch is a small plus shape.
            g.m_280509_(px, fearY + 1, px + 4, fearY + 3, c);
            g.m_280509_(px + 1, fearY, px + 3, fearY + 4, c);
        }

        Component number = Component.m_237113_(Integer.toString(dread));
        small(g, font, number, x + W - 3 - (int) (font.m_92852_(number) * 0.75f), fearY, text);
    }

    /** Translation key of the Dread tier name. */
    public static String tierKey(int dread) {
        String tier = dread >= 80 ? "terrified" : dread >= 50 ? "afraid"
                : dread >= 25 ? "uneasy" : "calm";
        return "hud.shadowslave.fear_dread." + tier;
    }

    /** The bar/eye colour at this Dread. */
    public static int barColor(int dread) {
        if (dread >= 80) {
            return DEEP_RED;
        }
        if (dread >= 50) {
            // These thresholds must match tierKey, so the colour reaches DEEP_RED at exactly the
            // terrified tier. Across 50..79, t climbs from 0 to just under 1.
            return lerp(ORANGE, DEEP_RED, (dread - 50) / 30f);
        }
        if (dread >= 25) {
            return lerp(GOLD, ORANGE, (dread - 25) / 25f);
        }
        // Zero or negative Dread gives t <= 0, which returns GREY when the lerp does not
        // extrapolate. The shown code does not clamp t here.
        return lerp(GREY, GOLD, dread / 25f);
    }

    private static int lerp(int from, int to, float t) {
        int r = Mth.m_269140_(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int gr = Mth.m_269140_(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int b = Mth.m_269140_(t, from & 0xFF, to & 0xFF);
        // Alpha is forced to opaque, so the alpha bytes of the inputs never matter.
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }

    private static Component tag() {
        int days = FearDreadClient.daysLeft;
        MutableComponent component = switch (FearDreadClient.phase) {
            // Phase 1 with zero or fewer days left reads the same as a strike night.
            case 1 -> days <= 0
                    ? Component.m_237115_("hud.shadowslave.fear_dread.tonight")
                    : Component.m_237110_("hud.shadowslave.fear_dread.days", days);
            case 2 -> Component.m_237115_("hud.shadowslave.fear_dread.tonight");
            case 3 -> Component.m_237110_(
                    "hud.shadowslave.fear_dread.sleeping", days);
            // A null tag means nothing is drawn. Callers must check for null.
            default -> null;
        };
        return component;
    }

    /** A pulsing one-pixel border just outside the panel on a strike night. */
    private static void pulse(GuiGraphics g, int x, int y, float time) {
        float wave = 0.5f + 0.5f * Mth.m_14031_(time * 0.2f);
        // Alpha runs from 0x5A at the trough to 0xFF at the peak, and the wave here is twice as
        // fast as the countdown's, so the border throbs quicker than the text.
        int c = ((int) (0x5A + 0xA5 * wave) << 24) | 0xE8351E;
        g.m_280509_(x - 1, y - 1, x + W + 1, y, c);
        g.m_280509_(x - 1, y + H, x + W + 1, y + H + 1, c);
        g.m_280509_(x - 1, y, x, y + H, c);
        g.m_280509_(x + W, y, x + W + 1, y + H, c);
    }

    /** A small pixel eye: a lid outline around an iris. */
    private static void eye(GuiGraphics g, int x, int y, int lid, int iris) {
        // The lid outline and iris form a 9x7 sprite anchored at (x, y).
        g.m_280509_(x + 3, y, x + 6, y + 1, lid);
        g.m_280509_(x + 1, y + 1, x + 3, y + 2, lid);
        g.m_280509_(x + 6, y + 1, x + 8, y + 2, lid);
        g.m_280509_(x, y + 2, x + 1, y + 5, lid);
        g.m_280509_(x + 8, y + 2, x + 9, y + 5, lid);
        g.m_280509_(x + 1, y + 5, x + 3, y + 6, lid);
        g.m_280509_(x + 6, y + 5, x + 8, y + 6, lid);
        g.m_280509_(x + 3, y + 6, x + 6, y + 7, lid);
        g.m_280509_(x + 3, y + 2, x + 6, y + 5, iris);
    }

    /** Draws text at three-quarter scale. */
    private static void small(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        // The scale applies about the translated origin, so the text keeps its top-left at (x, y)
        // while shrinking.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0f);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        g.m_280614_(font, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Options read before the config has loaded throw IllegalStateException, so each getter falls
     * back to a default: shown, not always-on, and no offset.
     */
    private static boolean shown() {
        try {
            return ClientConfig.HUD_FEAR_DREAD.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    private static boolean alwaysShow() {
        try {
            return ClientConfig.HUD_FEAR_DREAD_ALWAYS.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    private static int offsetX() {
        try {
            return ClientConfig.HUD_FEAR_DREAD_X.get();
        } catch (IllegalStateException notLoaded) {
            return 0;
        }
    }

    private static int offsetY() {
        try {
            return ClientConfig.HUD_FEAR_DREAD_Y.get();
        } catch (IllegalStateException notLoaded) {
            return 0;
        }
    }
}
