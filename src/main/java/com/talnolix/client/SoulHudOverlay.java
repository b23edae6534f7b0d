package com.talnolix.client;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.clan.HuntState;
import com.talnolix.clan.Hunts;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Clans;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The corner readout: rank and aspect, soul core fill, essence, and the state of
 * each ability slot. The active hunt, if any, is drawn in the top-right corner.
 */
public final class SoulHudOverlay implements IGuiOverlay
{
    public static final SoulHudOverlay INSTANCE = new SoulHudOverlay();

    private static final int X        = 6;
    private static final int Y        = 6;
    private static final int BAR_W    = 82;
    private static final int BAR_H    = 5;
    private static final int LINE     = 10;

    /** The Y this readout ended at on the last frame. */
    private static int bottom;

    /** Where a later readout should start, so two never draw on top of each other. */
    public static int bottom() { return bottom; }

    private SoulHudOverlay() {}

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh)
    {
        Minecraft mc = Minecraft.m_91087_();
        // Reset every frame, so a readout that draws nothing reports 0 to anything placed below
        // it.
        bottom = 0;
        // Nothing is drawn with no player, with the HUD hidden, or with the debug screen open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;

        /* The hunt line is drawn for everyone; the rest only once infected. */
        SoulData data = SoulDataHelper.get(mc.f_91074_).orElse(null);
        if (data == null) return;
        renderHunt(g, mc.f_91062_, data, sw);

        if (!data.getRank().isInfected()) return;

        Font font = mc.f_91062_;
        Rank rank = data.getRank();
        int y = Y;

        /* -- Identity ---------------------------------------------------------- */
        MutableComponent header = Component.m_237115_(rank.translationKey());
        if (data.getAspect() != null)
            header.m_7220_(Component.m_237113_(" \u00b7 ").m_130940_(ChatFormatting.DARK_GRAY))
                  .m_7220_(Component.m_237115_(Aspects.translationKey(data.getAspect())));

        g.m_280614_(font, header, X, y, 0xC9A8FF, true);
        y += 11;

        /* -- System core -------------------------------------------------------- */
        int need = ClientSoulState.capacity;
        // A capacity of zero or less cannot be divided by, so the bar stays empty and the readout
        // stops here.
        if (need <= 0)
        {
            /* No capacity yet: an empty bar and the sealed notice. */
            drawBar(g, y, 0, 0xFF8A5CF6);
            g.m_280614_(font, Component.m_237115_("hud.shadowslave.core_sealed"),
                X, y + BAR_H + 3, 0x9A8AB0, true);
            bottom = y + BAR_H + 3 + LINE;
            return;
        }

        double frac = SoulStats.fill(data.getFragments(), need);
        drawBar(g, y, frac, frac >= 1.0 ? 0xFFF2D36B : 0xFF8A5CF6);
        g.m_280614_(font, Component.m_237110_("hud.shadowslave.core",
                Math.min(data.getFragments(), need), need, (int) Math.floor(frac * 100)),
            X, y + BAR_H + 3, 0xB8A8D8, true);
        y += LINE + 10;

        /* -- Essence ------------------------------------------------------------- */
        int max = ClientSoulState.maxEssence;
        // A zero maximum gives an empty bar instead of dividing by zero; a fill over the maximum
        // is clamped to full.
        double eFrac = max <= 0 ? 0 : Math.min(1, (double) ClientSoulState.essence / max);
        drawBar(g, y, eFrac, 0xFF4FA3E8);
        g.m_280614_(font,
            Component.m_237110_("hud.shadowslave.essence", ClientSoulState.essence, max),
            X, y + BAR_H + 3, 0x9CC8EE, true);
        y += LINE + 10;

        /* -- Abilities ----------------------------------------------------------- */
        /* Only slots the aspect defines and the player has; no empty rows. */
        ResourceLocation aspect = data.getAspect();
        if (aspect == null) { bottom = y; return; }

        for (int i = 0; i < 5; i++)
        {
            String keyFor = Aspects.abilityKey(aspect, i);
            // Skipped when the aspect defines no ability for the slot or the player lacks it.
            if (keyFor == null || !ClientSoulState.has[i]) continue;
            /* From the fourth slot on, a row shows only once the previous slot's rank is reached. */
            if (i >= 3 && !rank.atLeast(Abilities.requiredRank(i - 1))) continue;

            Rank need1 = Abilities.requiredRank(i);

            MutableComponent line = Component.m_237113_("[")
                .m_7220_(KeyBindings.forSlot(i).m_90863_())
                .m_130946_("] ")
                .m_7220_(Component.m_237115_(keyFor));

            int color;
            Component state;
            if (!rank.atLeast(need1))
            {
                color = 0x6E6880;
                state = Component.m_237110_("hud.shadowslave.ability.locked",
                    Component.m_237115_(need1.translationKey()));
            }
            else if (ClientSoulState.cooldowns[i] > 0)
            {
                color = 0x8C8C8C;
                state = Component.m_237110_("hud.shadowslave.ability.cooldown",
                    (ClientSoulState.cooldowns[i] + 19) / 20);
            }
            else
            {
                color = 0xE6E0F2;
                state = Component.m_237115_("hud.shadowslave.ability.ready")
                    .m_130940_(ChatFormatting.GREEN);
            }

            g.m_280614_(font, line, X, y, color, true);
            // The state is drawn 6 pixels after the label, which can be any width because of the
            // key name.
            g.m_280614_(font, state, X + font.m_92852_(line) + 6, y, color, true);
            y += 10;
        }

        /* Record where this readout ends so anything drawn below can start there. */
        bottom = y;
    }

    /**
     * The active hunt in the top-right corner: target and progress, or the clan
     * to report to once it is complete.
     */
    private static void renderHunt(GuiGraphics g, Font font, SoulData data, int sw)
    {
        HuntState hunt = data.getHunt();
        if (hunt == null) return;

        Component line = hunt.complete()
            ? Component.m_237110_("hud.shadowslave.hunt_done",
                Component.m_237115_(Clans.translationKey(hunt.clan)))
            : Component.m_237110_("hud.shadowslave.hunt",
                Hunts.targetName(hunt.target), hunt.progress, hunt.required);

        /* Right-aligned against the screen edge. */
        int x = sw - font.m_92852_(line) - X;
        int y = Y;
        g.m_280614_(font, line, x, y,
            hunt.complete() ? 0xF2D36B : 0xE6E0F2, true);
    }

    private static void drawBar(GuiGraphics g, int py, double frac, int color)
    {
        /* Track, then fill. */
        g.m_280509_(X - 1, py - 1, X + BAR_W + 1, py + BAR_H + 1, 0xAA000000);
        // Fill is clamped to 0..1 first: a fill of 0.5 gives 41 of 82 pixels.
        int w = (int) Math.round(BAR_W * Math.max(0, Math.min(1, frac)));
        if (w > 0) g.m_280509_(X, py, X + w, py + BAR_H, color);
    }
}
