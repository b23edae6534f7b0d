package com.talnolix.client;

import com.talnolix.config.ClientConfig;
import com.talnolix.network.NoticePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * One notification, as a plate: icon, title, a line of summary, and an optional
 * countdown line, with a bar along the bottom showing how long it stays.
 */
public class SoulToast implements Toast
{
    private static final int W = 200;
    private static final int H = 32;

    /** Taller: the countdown is a line the others do not have. */
    private static final int BOSS_H = 44;

    private static final int BACKGROUND = 0xE6140F1E;
    private static final int TEXT       = 0xFFE6E0F2;

    /** Shared token for boss notices, so a new one replaces the plate on screen. */
    private static final Object BOSS_TOKEN = new Object();

    private NoticePacket msg;
    /** When it appeared, and how long it had to run: the bar drains against these. */
    private long startedAt = -1;
    private long total;
    private boolean sounded;

    private SoulToast(NoticePacket msg)
    {
        this.replace(msg);
    }

    /**
     * Queue a new toast, or, for a boss notice, overwrite the boss toast already
     * showing instead of queueing behind it.
     */
    public static void show(NoticePacket msg)
    {
        // A kind switched off in the config is dropped before any toast is made.
        if (!enabled(msg.kind())) return;

        ToastComponent toasts = Minecraft.m_91087_().m_91300_();
        if (boss(msg.kind()))
        {
            // Only one boss plate is found by the shared token; other kinds always queue a new
            // plate.
            SoulToast open = toasts.m_94926_(SoulToast.class, BOSS_TOKEN);
            if (open != null)
            {
                /* Reuse the visible plate; its timer restarts on the new notice. */
                open.replace(msg);
                return;
            }
        }

        toasts.m_94922_(new SoulToast(msg));
    }

    /**
     * Arm this plate with a fresh notice and reset its timer.
     * The clock starts on the first rendered frame, not here.
     */
    private void replace(NoticePacket msg)
    {
        this.msg = msg;
        this.startedAt = -1;
        this.sounded = false;

        Minecraft mc = Minecraft.m_91087_();
        // Without a level the time counts as 0, so the span is the raw end time.
        long now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        // At least 1 so the bar's later division by total never divides by zero, even for a notice
        // already ended.
        this.total = Math.max(1, msg.until() - now);
    }

    private static boolean boss(NoticePacket.Kind kind)
    {
        return kind == NoticePacket.Kind.BOSS_SOON || kind == NoticePacket.Kind.BOSS_HERE;
    }

    private static boolean enabled(NoticePacket.Kind kind)
    {
        try
        {
            // With popups off as a whole, each per-kind setting is ignored.
            if (!ClientConfig.POPUPS.get()) return false;
            return switch (kind)
            {
                case BOSS_SOON, BOSS_HERE -> ClientConfig.POPUP_WORLD_BOSSES.get();
                case MEMORY   -> ClientConfig.POPUP_MEMORIES.get();
                case ECHO     -> ClientConfig.POPUP_ECHOES.get();
                case WALLET   -> ClientConfig.POPUP_WALLET.get();
                case RESEARCH -> ClientConfig.POPUP_RESEARCH.get();
                case QUEST    -> ClientConfig.POPUP_QUESTS.get();
                case GOAL     -> ClientConfig.POPUP_GOALS.get();
            };
        }
        /* Config not loaded yet: show them. */
        catch (IllegalStateException notLoadedYet) { return true; }
    }

    private static double scale()
    {
        try { return ClientConfig.POPUP_SECONDS_SCALE.get(); }
        catch (IllegalStateException notLoadedYet) { return 1.0; }
    }

    private static boolean sounds()
    {
        try { return ClientConfig.POPUP_SOUNDS.get(); }
        catch (IllegalStateException notLoadedYet) { return true; }
    }

    /** One colour per kind of notice, used for the border, title and bar. */
    private static int accent(NoticePacket.Kind kind)
    {
        return switch (kind)
        {
            case BOSS_SOON, BOSS_HERE -> 0xFFE0605A;
            case MEMORY               -> 0xFFC9A0FF;
            case ECHO                 -> 0xFF7FD6F2;
            case WALLET               -> 0xFFF2D36B;
            case RESEARCH             -> 0xFF8FE08F;
            case QUEST                -> 0xFFE6C27A;
            case GOAL                 -> 0xFFFF9F5A;
        };
    }

    @Override
    public Object m_7283_()
    {
        /* Boss notices share one token so they replace each other; the rest use none. */
        return boss(this.msg.kind()) ? BOSS_TOKEN : Toast.f_94894_;
    }

    @Override
    public int m_7828_()
    {
        return W;
    }

    @Override
    public int m_94899_()
    {
        // Boss notices and any with an end time get the taller plate for the countdown line.
        return boss(this.msg.kind()) || this.msg.until() > 0 ? BOSS_H : H;
    }

    @Override
    public Toast.Visibility m_7172_(GuiGraphics g, ToastComponent component, long accumulated)
    {
        Minecraft mc = component.m_94929_();
        // With no level there is no world time to count against, so the toast is hidden.
        if (mc.f_91073_ == null) return Toast.Visibility.HIDE;

        /* Elapsed time counts from the first frame this notice is drawn, so a
           replaced notice starts fresh. */
        if (this.startedAt < 0) this.startedAt = accumulated;
        long elapsed = accumulated - this.startedAt;

        long now = mc.f_91073_.m_46467_();
        Font font = mc.f_91062_;
        int accent = accent(this.msg.kind());

        if (!this.sounded)
        {
            // Set before the check, so a notice that does not chime also stops checking.
            this.sounded = true;
            /* Chime once, and only for an incoming boss. */
            if (this.msg.kind() == NoticePacket.Kind.BOSS_SOON && sounds())
                mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_11699_, 0.7F, 0.8F));
        }

        /* The plate. */
        int h = this.m_94899_();
        g.m_280509_(0, 0, W, h, BACKGROUND);
        g.m_280509_(0, 0, W, 1, accent);
        g.m_280509_(0, h - 1, W, h, accent);
        g.m_280509_(0, 0, 1, h, accent);
        g.m_280509_(W - 1, 0, W, h, accent);

        int tx = 8;
        if (!this.msg.icon().m_41619_())
        {
            g.m_280203_(this.msg.icon(), 8, (h - 16) / 2);
            // Text moves right past the 16-pixel icon only when there is one.
            tx = 30;
        }

        int maxWidth = W - tx - 6;
        g.m_280056_(font, cut(font, this.msg.title().getString(), maxWidth), tx, 7, accent, false);
        g.m_280056_(font, cut(font, this.msg.body().getString(), maxWidth), tx, 18, TEXT, false);

        /* The countdown line, for notices with an end time. */
        long remaining = this.msg.until() - now;
        if (this.msg.until() > 0)
        {
            boolean incoming = this.msg.kind() == NoticePacket.Kind.BOSS_SOON;
            boolean mission = this.msg.kind() == NoticePacket.Kind.GOAL;
            Component timer = remaining > 0
                ? Component.m_237110_(
                    mission ? "notice.shadowslave.timer.ends"
                    : incoming ? "notice.shadowslave.timer.lands"
                               : "notice.shadowslave.timer.leaves",
                    clock(remaining))
                : Component.m_237115_(
                    mission ? "notice.shadowslave.timer.ended"
                    : incoming ? "notice.shadowslave.timer.lands_now"
                               : "notice.shadowslave.timer.leaving");
            g.m_280056_(font, cut(font, timer.getString(), maxWidth), tx, 29, 0xFFFFFFFF, false);
        }

        /* The bar along the bottom: how long the toast stays. */
        Toast.Visibility result;
        float fraction;
        if (this.msg.showTicks() > 0)
        {
            // Show ticks at 50 ms each, times the config scale, never under one second: 40 ticks
            // at scale 1.5 gives 3000 ms.
            long showMs = Math.max(1000,
                (long) (this.msg.showTicks() * 50L * scale()));
            fraction = 1.0F - (float) elapsed / showMs;
            result = elapsed >= showMs ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
        }
        else
        {
            /* Without a fixed show time, the bar drains toward the notice's end time. */
            fraction = (float) remaining / this.total;
            // Stays a 100 ms margin past the end time, after the bar has run out.
            result = remaining < -100 ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
        }

        // Clamped, since elapsed can overrun the show time and remaining can go negative or exceed
        // total after a replace.
        fraction = Math.max(0, Math.min(1, fraction));
        g.m_280509_(1, h - 3, 1 + (int) (fraction * (W - 2)), h - 1, accent);

        return result;
    }

    private static String cut(Font font, String text, int maxWidth)
    {
        if (maxWidth <= 0) return "";
        if (font.m_92895_(text) <= maxWidth) return text;
        // Room is left for the three dots so the cut text plus dots still fits the width.
        return font.m_92834_(text, Math.max(0, maxWidth - font.m_92895_("..."))) + "...";
    }

    private static String clock(long ticks)
    {
        // Ticks rounded up to whole seconds, then minutes and two-digit seconds: 1210 ticks gives
        // 61 s, shown as 1:01.
        long seconds = (ticks + 19) / 20;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
