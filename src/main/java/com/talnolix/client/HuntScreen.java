/*
 * Shows one clan's hunt board: either the offered contracts or the player's current hunt, plus the
 * player's reputation with that clan. The constructor fixes the clan and its offers, and m_7856_
 * works out the panel geometry that rendering also uses. m_7856_ then adds buttons according to
 * the hunt held in the player's SoulData, and each button sends a HuntActionPacket carrying an
 * action, this clan and an index. Each tick the hunt state is reduced to a signature string and
 * compared with the one saved at layout; when they differ, m_232761_ is called. Both rendering and
 * layout read the same SoulData through data().
 */
package com.talnolix.client;

import com.talnolix.clan.HuntOffer;
import com.talnolix.clan.HuntState;
import com.talnolix.clan.Hunts;
import com.talnolix.clan.Reputation;
import com.talnolix.entity.Quartermaster;
import com.talnolix.network.HuntActionPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Clans;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The hunt board — open contracts, the active one, and the quartermaster's tab. */
public class HuntScreen extends Screen {

    /**
     * Vertical spacing of one offer row, so offer i sits at top + 44 + i * 26; the third offer (i
     * = 2) starts at top + 96.
     */
    private static final int TITLE_COLOR = 0xE8C26B;
    private static final int TEXT_COLOR = 0xE6E0F2;
    private static final int DIM_COLOR = 0x9A8AB0;
    private static final int ROW = 26;

    /**
     * The clan this board belongs to; it goes with every action packet and is compared with the
     * active hunt's clan.
     */
    private final ResourceLocation clan;
    /**
     * Offers in display order; an offer's list position is the index sent with ACCEPT.
     */
    private final List<HuntOffer> offers;

    /**
     * Panel geometry set in m_7856_ and read again when drawing, so drawing relies on layout
     * having run.
     */
    private int left;
    private int top;
    private int panelW;
    /**
     * Hunt signature captured at the last layout that found SoulData; it stays empty until then.
     */
    private String signature = "";

    /**
     * Gives null when there is no local player or SoulDataHelper finds no data; every caller skips
     * its work on null.
     */
    @Nullable
    private SoulData data() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : SoulDataHelper.get(mc.f_91074_).orElse(null);
    }

    /**
     * The title is a translated string with the clan's translated name passed as its argument.
     */
    public HuntScreen(ResourceLocation clan, List<HuntOffer> offers) {
        super(Component.m_237110_("screen.shadowslave.hunts.title",
                Component.m_237115_(Clans.translationKey(clan))));
        this.clan = clan;
        this.offers = offers;
    }

    @Override
    protected void m_7856_() {
        // Stamps the clan path and the current time on Quartermaster's statics before the data
        // check, so this happens even when no buttons are built.
        Quartermaster.lastClientClan = clan.m_135815_();
        Quartermaster.lastClientTalk = System.currentTimeMillis();
        // Width is capped at 300 and keeps a 10-pixel margin each side; a 250-wide screen gives
        // panelW 230 and left 125 - 115 = 10.
        panelW = Math.min(300, this.f_96543_ - 20);
        left = this.f_96543_ / 2 - panelW / 2;
        top = Math.max(20, this.f_96544_ / 2 - 90);

        SoulData data = data();
        // Without SoulData no buttons are added at all, including trade and done, and the
        // signature is left as it was.
        if (data == null) {
            return;
        }
        // Saved so the tick check has a baseline that matches the buttons just built.
        signature = signature(data);

        HuntState hunt = data.getHunt();
        if (hunt == null) {
            // One accept button per offer, 60 wide at the panel's right edge, on the same rows the
            // offer text is drawn on.
            for (int i = 0; i < offers.size(); i++) {
                // Copied to an effectively final local so the lambda captures this row's index.
                int index = i;
                m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.hunts.accept"),
                        b -> ModNetwork.sendToServer(
                                new HuntActionPacket(
                                        HuntActionPacket.Action.ACCEPT, clan, index)))
                        .m_252987_(left + panelW - 60, top + 44 + i * ROW, 60, 20).m_253136_());
            }
        } else {
            // top + 78 places the row under the current-hunt text, which is drawn from top + 44 to
            // about top + 76.
            int y = top + 44 + 34;
            // Claim needs the active hunt to belong to this clan and be complete; abandon below is
            // added for any active hunt and sends this screen's clan.
            if (hunt.clan.equals(clan) && hunt.complete()) {
                m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.hunts.claim"),
                        b -> ModNetwork.sendToServer(
                                new HuntActionPacket(
                                        HuntActionPacket.Action.CLAIM, clan, 0)))
                        .m_252987_(left, y, panelW / 2 - 4, 20).m_253136_());
            }
            m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.hunts.abandon"),
                    b -> ModNetwork.sendToServer(
                            new HuntActionPacket(
                                    HuntActionPacket.Action.ABANDON, clan, 0)))
                    .m_252987_(left + panelW / 2 + 4, y, panelW / 2 - 4, 20).m_253136_());
        }
        // Trade and done sit at a fixed height, top + 44 + 78 + 34 = top + 156, whatever the offer
        // count: two 100-wide buttons with an 8-pixel gap around the centre.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.qm.tab_trade"),
                b -> ModNetwork.sendToServer(
                        new HuntActionPacket(
                                HuntActionPacket.Action.TRADE, clan, 0)))
                .m_252987_(f_96543_ / 2 - 104, top + 44 + 3 * ROW + 34, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 + 4, top + 44 + 3 * ROW + 34, 100, 20).m_253136_());
    }

    @Override
    public void m_86600_() {
        // Runs the base tick first, then checks whether the buttons are stale.
        super.m_86600_();
        // Rebuild the buttons whenever the hunt state changes.
        SoulData data = data();
        // A starting signature of "" never equals a computed one, so data that shows up after an
        // empty layout also triggers m_232761_.
        if (data != null && !signature(data).equals(signature)) {
            m_232761_();
        }
    }

    private static String signature(SoulData data) {
        HuntState h = data.getHunt();
        // Only clan, target and progress go into the key, so progress moving from 3 to 4 changes
        // it, while a change to the rewards or the required count alone does not.
        return h == null ? "none" : h.clan + "/" + h.target + "/" + h.progress;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top, TITLE_COLOR);

        SoulData data = data();
        if (data != null) {
            int rep = data.getReputation(clan);
            // A null next tier marks the top tier; its line gives the score and tier only, while
            // other tiers also name the next tier and its threshold.
            Reputation tier = Reputation.of(rep);
            Reputation next = tier.next();
            Component standing = next == null
                    ? Component.m_237110_("screen.shadowslave.hunts.standing_max",
                            rep, Component.m_237115_(tier.translationKey()))
                    : Component.m_237110_("screen.shadowslave.hunts.standing",
                            rep, Component.m_237115_(tier.translationKey()),
                            Component.m_237115_(next.translationKey()), next.threshold);
            graphics.m_280653_(f_96547_, standing, f_96543_ / 2, top + 14, DIM_COLOR);
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.shadowslave.hunts.hint"),
                    f_96543_ / 2, top + 26, DIM_COLOR);

            HuntState hunt = data.getHunt();
            if (hunt == null) {
                for (int i = 0; i < offers.size(); i++) {
                    HuntOffer o = offers.get(i);
                    // Each offer takes two text lines, the target count at y + 1 and the reward at
                    // y + 11, inside its 26-pixel row.
                    int y = top + 44 + i * ROW;
                    graphics.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.hunts.offer",
                            o.count(), Hunts.targetName(o.target())),
                            left, y + 1, TEXT_COLOR, false);
                    graphics.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.hunts.reward",
                            o.marks(), o.rep()), left, y + 11, DIM_COLOR, false);
                }
            } else {
                // A finished hunt for this clan reads done_here, a finished hunt for another clan
                // names that clan, and an unfinished one shows progress out of required.
                Component status = hunt.complete()
                        ? (hunt.clan.equals(clan)
                                ? Component.m_237115_("screen.shadowslave.hunts.done_here")
                                : Component.m_237110_("screen.shadowslave.hunts.done_elsewhere",
                                Component.m_237115_(Clans.translationKey(hunt.clan))))
                        : Component.m_237110_("screen.shadowslave.hunts.in_progress",
                                hunt.progress, hunt.required, Hunts.targetName(hunt.target));
                graphics.m_280614_(f_96547_, Component.m_237115_("screen.shadowslave.hunts.current"),
                        left, top + 44, TITLE_COLOR, false);
                graphics.m_280614_(f_96547_, status, left, top + 56, TEXT_COLOR, false);
                graphics.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.hunts.reward",
                        hunt.rewardMarks, hunt.rewardRep), left, top + 66, DIM_COLOR, false);
            }
        }
        // Called after the text so that widgets are drawn on top of it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
