package com.talnolix.economy;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A merchant menu that pays currency costs from the player's wallet balance.
 *
 * <p>When an offer is selected, currency payment slots are topped up from the
 * balance with only what the offer asks for. Currency left in the payment
 * slots is returned to the balance when the selection changes or the menu
 * is closed.
 */
public class WalletMerchantMenu extends MerchantMenu {

    /**
     * Only the first two slots, indices 0 and 1, are treated as payment slots.
     */
    private static final int PAYMENT_SLOTS = 2;
    private final Player player;

    public WalletMerchantMenu(int id, Inventory inventory, Merchant merchant) {
        super(id, inventory, merchant);
        this.player = inventory.f_35978_;
    }

    /**
     * Open the trade screen for the merchant using this menu and send the
     * merchant's offers when it has any.
     */
    public static void open(Merchant merchant, Player player, Component name, int level) {
        OptionalInt id = player.m_5893_(new SimpleMenuProvider(
                (i, inv, p) -> new WalletMerchantMenu(i, inv, merchant), name));
        // id is empty when the menu did not open. Offers are only sent for an opened menu that has
        // at least one offer.
        if (id.isPresent()) {
            MerchantOffers offers = merchant.m_6616_();
            if (!offers.isEmpty()) {
                player.m_7662_(id.getAsInt(), offers, level,
                        merchant.m_7809_(), merchant.m_7826_(), merchant.m_7862_());
            }
        }
    }

    @Override
    public void m_40072_(int selected) {
        // Take back whatever the previous selection left sitting in the slots,
        // then let vanilla place the new offer's requirements, then top each
        // slot up from the balance.
        if (player instanceof ServerPlayer sp) {
            // Returning first lets the top-up below draw on currency the previous offer had tied
            // up.
            returnCurrency(sp);
        }
        super.m_40072_(selected);
        // Out-of-range selections get no top-up.
        if (player instanceof ServerPlayer sp && selected >= 0 && selected < m_40075_().size()) {
            MerchantOffer offer = m_40075_().get(selected);
            topUp(sp, 0, offer.m_45358_());
            topUp(sp, 1, offer.m_45364_());
        }
    }

    /**
     * Fill one payment slot up to the offer's cost, drawing only the shortfall
     * from the balance and never exceeding what the offer asks.
     */
    private void topUp(ServerPlayer sp, int slotIndex, ItemStack cost) {
        Currency currency = Wallet.currencyOf(cost);
        if (currency == null) {
            return; // not a currency cost; nothing to draw from the balance.
        }
        Slot slot = f_38839_.get(slotIndex);
        ItemStack current = slot.m_7993_();
        // A slot holding a different item is left untouched and nothing is drawn.
        if (!current.m_41619_() && !current.m_150930_(cost.m_41720_())) {
            return;
        }
        int have = current.m_41619_() ? 0 : current.m_41613_();
        // want is the shortfall. A cost of 20 with 5 already in the slot wants 15; a balance of 10
        // then fills the slot to 15.
        int want = Math.min(cost.m_41741_(), cost.m_41613_()) - have;
        long take = Math.min(want, Wallet.balance(sp, currency));
        // A zero or negative want means the slot already covers the cost.
        if (take <= 0 || !Wallet.take(sp, currency, take)) {
            return;
        }
        slot.m_5852_(new ItemStack(cost.m_41720_(), have + (int) take));
        m_38946_();
    }

    /** Return any currency sitting in the payment slots to the balance. */
    private void returnCurrency(ServerPlayer sp) {
        for (int i = 0; i < PAYMENT_SLOTS; i++) {
            Slot slot = f_38839_.get(i);
            ItemStack s = slot.m_7993_();
            Currency currency = Wallet.currencyOf(s);
            if (currency != null) {
                // Non-currency items stay in the slot.
                Wallet.add(sp, currency, s.m_41613_());
                slot.m_5852_(ItemStack.f_41583_);
            }
        }
    }

    @Override
    public void m_6877_(Player closingPlayer) {
        // Currency goes back to the balance before super runs, so the superclass finds those slots
        // empty.
        if (closingPlayer instanceof ServerPlayer sp) {
            returnCurrency(sp);
        }
        super.m_6877_(closingPlayer);
    }
}
