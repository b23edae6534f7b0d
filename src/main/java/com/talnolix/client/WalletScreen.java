package com.talnolix.client;

import com.talnolix.economy.Currency;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.WalletActionPacket;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The wallet: shows the coin and mark balances from the local SoulData copy and sends withdraw and
 * deposit requests ({@link WalletActionPacket}) to the server.
 *
 * <p>Each withdrawal is denominated in the currency being withdrawn; there is no conversion between
 * coins and marks.
 */
public class WalletScreen extends Screen {

    private static final int TITLE_COLOR = 0xB48CFF;
    private static final int TEXT_COLOR = 0xE6E0F2;
    private static final int DIM_COLOR = 0x9A8AB0;
    private static final int COIN = 0xF2D36B;
    private static final int MARK = 0xC9A0FF;

    private static final int W = 280;

    @Nullable
    private final Screen parent;
    private EditBox amount;
    private int left;
    private int top;

    /**
     * Height of the help text wrapped to the panel width, read back from the font so the layout
     * below it follows the translated text's line count.
     */
    private int helpH;

    public WalletScreen(@Nullable Screen parent) {
        super(Component.m_237115_("screen.shadowslave.wallet.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - W) / 2;
        this.helpH = this.f_96547_.m_239133_(Component.m_237115_("screen.shadowslave.wallet.help"), W);

        // Panel rows (114), the wrapped help text, a gap and the back button.
        final int total = 114 + this.helpH + 8 + 20;
        // Centred vertically, but kept at least 4px from the top and bottom edges.
        this.top = Math.max(4, Math.min((this.f_96544_ - total) / 2, this.f_96544_ - total - 4));
        // Only reached on a screen shorter than the layout: the min term goes below 4 and the
        // outer max already lifts it, so this repeats that floor.
        if (this.top < 4) {
            this.top = 4;
        }

        // The amount box and withdraw buttons share the row 64px below the panel top, under the
        // two balance rows drawn at top + 18 and top + 38.
        final int y = top + 64;
        this.amount = new EditBox(f_96547_, this.left, y, 70, 18, Component.m_237115_("screen.shadowslave.wallet.amount"));
        // Accepts at most six digits, so a parsed amount is at most 999999 and always fits a long;
        // an empty box is allowed while typing.
        this.amount.m_94153_(s -> s.isEmpty() || s.matches("\\d{0,6}"));
        this.amount.m_257771_(Component.m_237115_("screen.shadowslave.wallet.amount"));
        this.amount.m_94144_("64");
        this.m_142416_(this.amount);

        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.wallet.withdraw_coins"),
                        b -> withdraw(Currency.COINS))
                .m_252987_(this.left + 74, y, 82, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.wallet.withdraw_tip")))
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.wallet.withdraw_marks"),
                        b -> withdraw(Currency.MARKS))
                .m_252987_(this.left + 160, y, 80, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.wallet.withdraw_tip")))
                .m_253136_());
        // Deposit-all request; the amount is not used for this operation.
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.wallet.deposit"),
                        b -> ModNetwork.sendToServer(new WalletActionPacket(WalletActionPacket.Op.DEPOSIT_ALL, Currency.COINS, 0L)))
                .m_252987_(this.left, y + 24, W, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.wallet.deposit_tip")))
                .m_253136_());

        // With total = 114 + helpH + 28 on a 200px screen and helpH = 30, top = 14 and the button
        // sits at y = 166, inside the screen-height minus 24 limit.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_())
                // Below the help text, clamped to the bottom of the screen.
                .m_252987_(this.f_96543_ / 2 - 50, Math.min(this.f_96544_ - 24, this.top + 114 + this.helpH + 8), 100, 20)
                .m_253136_());
    }

    private void withdraw(Currency c) {
        // Empty or non-numeric input counts as 0, and nothing is sent.
        long n;
        try {
            // The filter makes a parse failure unlikely, but any that happens is treated as 0 so a
            // click never throws from the button handler.
            n = amount.m_94155_().isEmpty() ? 0 : Long.parseLong(amount.m_94155_());
        } catch (NumberFormatException nfe) {
            n = 0;
        }
        // Zero sends nothing; the server still decides whether the balance covers n.
        if (n > 0) {
            ModNetwork.sendToServer(new WalletActionPacket(WalletActionPacket.Op.WITHDRAW, c, n));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.top, TITLE_COLOR);

        Minecraft mc = Minecraft.m_91087_();
        // Balances are read each frame from the local player's copy; with no player or no SoulData
        // the balance rows are skipped while the buttons still draw.
        SoulData data = mc.f_91074_ == null ? null : SoulDataHelper.get(mc.f_91074_).orElse(null);
        if (data != null) {
            g.m_280480_(new ItemStack(ModItems.FATE_WEAVE_COIN.get()), this.left, this.top + 18);
            g.m_280614_(this.f_96547_, Currency.COINS.amount(data.getCoins()), this.left + 20, this.top + 22, COIN, false);
            g.m_280480_(new ItemStack(ModItems.CLAN_MARK.get()), this.left, this.top + 38);
            g.m_280614_(this.f_96547_, Currency.MARKS.amount(data.getMarks()), this.left + 20, this.top + 42, MARK, false);
        }
        // Help text wrapped to the panel width, below the buttons.
        g.m_280554_(this.f_96547_, Component.m_237115_("screen.shadowslave.wallet.help"), this.left, this.top + 114, W, DIM_COLOR);

        // Drawn last so the widgets sit on top of the background and text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Returns to the screen this one was opened from.
     */
    @Override
    public void m_7379_() {
        // Parent may be null, which closes to no screen at all.
        Minecraft.m_91087_().m_91152_(parent);
    }

    // The game keeps running while the wallet is open.
    @Override
    public boolean m_7043_() {
        return false;
    }
}
