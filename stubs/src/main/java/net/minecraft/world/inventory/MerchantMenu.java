// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

// Trading with a merchant: two payment slots, a result slot, then the player inventory.
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final SimpleContainer trade = new SimpleContainer(3);
    private int selectionHint = -1;
    private MerchantOffer active;   // the offer the payment covers, whose result the result slot holds

    /**
     * A null trader here makes offer and xp calls throw; Minecraft passes a client-side merchant.
     */
    public MerchantMenu(int id, Inventory inv) { this(id, inv, null); }
    public MerchantMenu(int id, Inventory inv, Merchant trader) {
        super(null, id);
        this.trader = trader;
        trade.m_19164_(c -> updateResult());
        m_38897_(new Slot(trade, 0, 136, 37));
        m_38897_(new Slot(trade, 1, 162, 37));
        m_38897_(new Slot(trade, 2, 220, 37) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public void m_142406_(Player player, ItemStack stack) { pay(); super.m_142406_(player, stack); }
        });
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + r * 9 + 9, 108 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 108 + c * 18, 142));
    }
    public MerchantOffers m_40075_() { return trader.m_6616_(); } // offers
    public int getTraderXp() { return trader.m_7809_(); }          // the xp its screen's bar shows
    /** The server's part of the merchant screen's offer button: the selection hint is set, then the payment moved in. */
    public void selectOffer(int index) {
        this.selectionHint = index;
        m_40072_(index);
        updateResult();
    }
    public void m_40072_(int selected) { // tryMoveItems: the payment slots emptied into the inventory, then the offer's costs moved in
        if (selected < 0 || selected >= m_40075_().size()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack s = trade.m_8020_(i);
            if (!s.m_41619_()) { if (!m_38903_(s, 3, 39, true)) return; trade.m_6836_(i, s); }
        }
        MerchantOffer offer = m_40075_().get(selected);
        fill(0, offer.m_45358_());
        fill(1, offer.m_45364_());
    }
    private void fill(int slot, ItemStack cost) {
        if (cost.m_41619_()) return;
        for (int i = 3; i < 39; i++) {
            ItemStack have = f_38839_.get(i).m_7993_();
            ItemStack there = trade.m_8020_(slot);
            if (have.m_41619_() || !ItemStack.m_150942_(cost, have)) continue;
            int room = Math.min(cost.m_41741_(), cost.m_41613_()) - there.m_41613_();
            if (room <= 0) break;
            int n = Math.min(room, have.m_41613_());
            ItemStack moved = have.m_41620_(n);
            if (there.m_41619_()) trade.m_6836_(slot, moved); else { there.m_41769_(n); trade.m_6836_(slot, there); }
        }
    }
    private boolean covers(ItemStack have, ItemStack cost) { return cost.m_41619_() || ItemStack.m_41656_(have, cost) && have.m_41613_() >= cost.m_41613_(); }
    private boolean coveredBy(MerchantOffer o, ItemStack a, ItemStack b) { return !o.isOutOfStock() && covers(a, o.m_45358_()) && covers(b, o.m_45364_()); }
    /**
     * The offer the payment covers, its result in the result slot: with an offer other than the first picked, that
     * offer alone (none when the payment falls short of it); else the first offer the payment covers.
     */
    private void updateResult() {
        ItemStack a = trade.m_8020_(0), b = trade.m_8020_(1);
        active = null;
        if (trader != null && !(a.m_41619_() && b.m_41619_())) {
            MerchantOffers offers = m_40075_();
            // Swapped payment slots are never tried; Minecraft retries with the two stacks
            // exchanged.
            if (selectionHint > 0 && selectionHint < offers.size()) { if (coveredBy(offers.get(selectionHint), a, b)) active = offers.get(selectionHint); }
            else for (MerchantOffer o : offers) if (coveredBy(o, a, b)) { active = o; break; }
        }
        ItemStack result = active != null ? active.m_45368_().m_41777_() : ItemStack.f_41583_;
        if (!ItemStack.m_41728_(result, trade.m_8020_(2))) trade.f_19147_.set(2, result);
    }
    /** Taking the result: the payment shrinks by the offer's costs and the merchant is told of the trade. */
    private void pay() {
        MerchantOffer o = active;
        if (o == null) return;
        trade.m_8020_(0).m_41774_(o.m_45358_().m_41613_());
        if (!o.m_45364_().m_41619_()) trade.m_8020_(1).m_41774_(o.m_45364_().m_41613_());
        trader.m_6996_(o);                                      // notifyTrade
        trade.m_6596_();
    }
    /**
     * Always true; in Minecraft only while the player is still the trader's trading player.
     */
    @Override public boolean m_6875_(Player player) { return true; }
    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), copy = stack.m_41777_();
        if (index < 3) { if (!m_38903_(stack, 3, 39, true)) return ItemStack.f_41583_; }
        else if (!m_38903_(stack, 0, 2, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        if (index == 2) slot.m_142406_(player, stack);
        return copy;
    }
    // Closing gives back what is in the payment slots.
    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        if (trader != null) trader.m_7189_(null);   // the trader is free again once the menu closes
        for (int i = 0; i < 2; i++) {
            ItemStack s = trade.m_8016_(i);
            if (!s.m_41619_() && !player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
        }
    }
}
