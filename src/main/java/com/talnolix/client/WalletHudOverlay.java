package com.talnolix.client;

import com.talnolix.config.ClientConfig;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** HUD overlay showing the player's coins and marks in the corner; hidden with F1,
 *  the debug screen, in spectator mode, or when turned off in the client config. */
public final class WalletHudOverlay implements IGuiOverlay {

    public static final WalletHudOverlay INSTANCE = new WalletHudOverlay();

    private static final int COIN_COLOR = 0xF2D36B;
    private static final int MARK_COLOR = 0xC9A0FF;

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // The 2 options checks skip drawing when the HUD is hidden or the debug screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_
                || mc.f_91074_.m_5833_() || !shown()) {
            return;
        }
        SoulData data = SoulDataHelper.get(mc.f_91074_).orElse(null);
        // Shows once the player is infected or holds a nonzero coin or mark balance, including
        // negative values.
        if (data == null || !(data.getRank().isInfected()
                || data.getCoins() != 0 || data.getMarks() != 0)) {
            // Nothing to show until the player is infected or holds coins or marks.
            return;
        }

        Font font = mc.f_91062_;
        String coins = String.format("%,d", data.getCoins());
        String marks = String.format("%,d", data.getMarks());

        // Right-anchored, hugging the hotbar end, lifted above the offhand slot when it
        // occupies the right-hand side.
        int textW = Math.max(font.m_92895_(coins), font.m_92895_(marks));
        int x = width - 6 - textW;
        // With the main arm set to left the offhand slot sits on the right, so the lines move up
        // 24 pixels to clear it.
        int y = height - 30 - (mc.f_91066_.m_232107_().m_231551_() == HumanoidArm.LEFT
                ? 24 : 0);

        line(g, font, ModItems.FATE_WEAVE_COIN.get(), coins, x, y, COIN_COLOR);
        line(g, font, ModItems.CLAN_MARK.get(), marks, x, y + 13, MARK_COLOR);
    }

    private static void line(GuiGraphics g, Font font, Item item, String text, int x, int y, int color) {
        g.m_280168_().m_85836_();
        // Icon is drawn 12 pixels left of the text and a pixel higher; the push and pop keep this
        // shift and scale off the text.
        g.m_280168_().m_252880_(x - 12, y - 1, 0);
        // Scales the 16-pixel item icon down to 10 pixels.
        g.m_280168_().m_85841_(0.625f, 0.625f, 1f);
        g.m_280480_(new ItemStack(item), 0, 0);
        g.m_280168_().m_85849_();
        g.m_280056_(font, text, x, y, color, true);
    }

    private static boolean shown() {
        try {
            // Reading the config before it loads throws, so the HUD shows by default until then.
            return ClientConfig.HUD_WALLET.get();
        } catch (IllegalStateException notLoaded) {
            return true; // config not loaded yet
        }
    }

    private WalletHudOverlay() {}
}
