/*
 * Shows a trade between the player and a partner: the menu's slots over a custom panel, each
 * side's coin and mark amounts, the partner's acceptance status, and fields for the player's own
 * coin and mark offer. Amounts and acceptance come only from the latest state packet, which
 * onState stores in a static field and pushes to an open screen through refresh(). Offers go to
 * the server when the offer button is clicked or Enter is pressed in an amount field, and the
 * accept button sends an accept action; the screen never changes the amounts itself.
 */
package com.talnolix.client;

import com.talnolix.economy.TradeMenu;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.TradeActionPacket;
import com.talnolix.network.TradeStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/** Trade screen: the player's offer slots over the partner's offer, plus
 *  coin/mark offer fields and the accept button. Offers and acceptance are
 *  sent to the server; the amounts shown come from its state packets. */
public class TradeScreen extends AbstractContainerScreen<TradeMenu> {

    /**
     * ARGB colours for the panel, border, slot backing, labels and text; the high byte is alpha.
     */
    private static final int PANEL = 0xF0201A2C;
    private static final int EDGE = 0xFF7A5FB0;
    private static final int SLOT = 0xFF120E1A;
    private static final int TITLE = 0xFFB48CFF;
    private static final int TEXT = 0xFFE6E0F2;
    private static final int DIM = 0xFF9A8AB0;
    private static final int GOLD = 0xFFF2D36B;
    private static final int GREEN = 0xFF8FE08F;

    /** Latest trade state received from the server. */
    @Nullable
    private static TradeStatePacket state;

    /**
     * Digit-only amount fields, read whenever an offer is sent.
     */
    private EditBox coins;
    private EditBox marks;
    /**
     * Kept as a field so refresh() can relabel it; null until init runs.
     */
    private Button accept;

    public TradeScreen(TradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel of 176 by 226 pixels, with the inventory label at y 133 inside it.
        this.f_97726_ = 176;
        this.f_97727_ = 226;
        this.f_97731_ = 133;
        state = null; // a fresh screen never shows another session's numbers
    }

    /** Stores the latest state and refreshes the open trade screen. */
    public static void onState(TradeStatePacket msg) {
        state = msg;
        // Only an open trade screen is refreshed; otherwise the packet is just stored.
        if (Minecraft.m_91087_().f_91080_ instanceof TradeScreen screen) {
            screen.refresh();
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Amount row sits 52 pixels below the panel top, under the player's offer label.
        int y = f_97736_ + 30 + 22;
        coins = new EditBox(this.f_96547_, f_97735_ + 8, y, 58, 14,
                Component.m_237115_("screen.shadowslave.trade.coins"));
        // Accepts empty text or up to twelve digits, so the largest value, 999,999,999,999, fits a
        // long and parse() cannot overflow.
        coins.m_94153_(s -> s.isEmpty() || s.matches("\\d{0,12}"));
        coins.m_257771_(Component.m_237115_("screen.shadowslave.trade.coins"));
        coins.m_257544_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.trade.coins_tip")));
        m_142416_(coins);

        marks = new EditBox(this.f_96547_, f_97735_ + 70, y, 44, 14,
                Component.m_237115_("screen.shadowslave.trade.marks"));
        marks.m_94153_(s -> s.isEmpty() || s.matches("\\d{0,12}"));
        marks.m_257771_(Component.m_237115_("screen.shadowslave.trade.marks"));
        marks.m_257544_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.trade.marks_tip")));
        m_142416_(marks);

        // The offer button shares the row with the two fields and sends both amounts together.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.trade.offer"),
                        b -> sendOffer())
                .m_252987_(f_97735_ + 118, y, 50, 14)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.trade.offer_tip")))
                .m_253136_());

        // Accept carries zero for both amounts; only the OFFER op sends typed values.
        accept = Button.m_253074_(Component.m_237115_("screen.shadowslave.trade.accept"),
                        b -> ModNetwork.sendToServer(new TradeActionPacket(
                                TradeActionPacket.Op.ACCEPT, 0L, 0L)))
                .m_252987_(f_97735_ + 104, f_97736_ + 92 + 20, 64, 14)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.trade.accept_tip")))
                .m_253136_();
        m_142416_(accept);
        // Applies any state already received so the accept label is right on first display.
        refresh();
    }

    private void sendOffer() {
        // Both fields are sent every time, an empty field counting as 0.
        ModNetwork.sendToServer(new TradeActionPacket(TradeActionPacket.Op.OFFER,
                parse(coins.m_94155_()), parse(marks.m_94155_())));
    }

    private static long parse(String s) {
        try {
            // Empty text maps to 0, e.g. "" gives 0 and "250" gives 250.
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0; // filter guarantees digits; still, never throw in a GUI
        }
    }

    private void refresh() {
        // onState can call this before init has built the button, in which case nothing is done.
        if (accept == null) {
            return;
        }
        // Reads the static field once so the null check and the flag use the same packet.
        TradeStatePacket s = state;
        boolean mine = s != null && s.mineAccepted();
        // Label shows the accepted text while the server reports this player's acceptance, and the
        // accept text otherwise.
        accept.m_93666_(Component.m_237115_(mine
                ? "screen.shadowslave.trade.accepted"
                : "screen.shadowslave.trade.accept"));
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Amount fields eat their keystrokes; Enter sends the offer.
        if ((coins.m_93696_() || marks.m_93696_()) && key != 256) {
            // 257 and 335 are Enter and keypad Enter.
            if (key == 257 || key == 335) {
                sendOffer();
                return true;
            }
            if (coins.m_93696_()) {
                coins.m_7933_(key, scan, modifiers);
            } else {
                marks.m_7933_(key, scan, modifiers);
            }
            // Every other key is consumed, so keys bound to other actions do not fire while an
            // amount is typed.
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_;
        // A filled panel, then four one-pixel border strips along its edges.
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, PANEL);
        g.m_280509_(x, y, x + f_97726_, y + 1, EDGE);
        g.m_280509_(x, y + f_97727_ - 1, x + f_97726_, y + f_97727_, EDGE);
        g.m_280509_(x, y, x + 1, y + f_97727_, EDGE);
        g.m_280509_(x + f_97726_ - 1, y, x + f_97726_, y + f_97727_, EDGE);

        // A dark backing behind every slot of the menu.
        for (Slot slot : f_97732_.f_38839_) {
            // An 18 by 18 square reaching one pixel beyond each 16-pixel slot on every side.
            g.m_280509_(x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, x + slot.f_40220_ + 17, y + slot.f_40221_ + 17, SLOT);
        }
        // Divider between the two offers.
        g.m_280509_(x + 6, y + 92 - 22, x + f_97726_ - 6, y + 92 - 21, EDGE);
        // Divider above the player inventory.
        g.m_280509_(x + 6, y + 144 - 14, x + f_97726_ - 6, y + 144 - 13, EDGE);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        TradeStatePacket s = state;
        // Title trimmed to the panel width less 16 pixels of margin.
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(f_96539_.getString(), f_97726_ - 16),
                8, 6, TEXT, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.shadowslave.trade.yours"),
                8, 18, TITLE, false);
        if (s != null) {
            Component mine = Component.m_237110_("screen.shadowslave.trade.amounts",
                    String.format("%,d", s.myCoins()), String.format("%,d", s.myMarks()));
            // Right-aligned 8 pixels in from the panel edge by subtracting the text width; amounts
            // use the default locale's grouping, e.g. 1234567 as 1,234,567.
            g.m_280614_(this.f_96547_, mine, f_97726_ - 8 - this.f_96547_.m_92852_(mine), 18, GOLD, false);
        }
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.shadowslave.trade.theirs",
                        f_97732_.partnerName),
                8, 80, TITLE, false);
        if (s != null) {
            Component theirs = Component.m_237110_("screen.shadowslave.trade.amounts",
                    String.format("%,d", s.theirCoins()), String.format("%,d", s.theirMarks()));
            g.m_280614_(this.f_96547_, theirs, f_97726_ - 8 - this.f_96547_.m_92852_(theirs), 80, GOLD, false);

            // Partner status is green once they have accepted and dim while waiting, trimmed to 92
            // pixels at y 115.
            Component status = Component.m_237110_(s.theirsAccepted()
                    ? "screen.shadowslave.trade.they_accepted"
                    : "screen.shadowslave.trade.they_waiting", f_97732_.partnerName);
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status.getString(), 92),
                    8, 115, s.theirsAccepted() ? GREEN : DIM, false);
        }
        // Inventory label drawn at the y set in the constructor.
        g.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, DIM, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: background first, then the panel, slots and labels, then the hovered
        // item's tooltip on top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
