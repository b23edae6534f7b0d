// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A mob that trades: keeps its offers and the player it trades with. */
public abstract class AbstractVillager extends net.minecraft.world.entity.AgeableMob implements net.minecraft.world.entity.npc.Npc, net.minecraft.world.item.trading.Merchant {
    @Nullable private Player tradingPlayer;
    /**
     * This stub never saves the offers; Minecraft writes them under an Offers tag.
     */
    @Nullable protected MerchantOffers f_35261_;                // offers

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    @Override public void m_7189_(@Nullable Player player) { this.tradingPlayer = player; }
    @Override @Nullable public Player m_7962_() { return this.tradingPlayer; }
    public boolean m_35306_() { return this.tradingPlayer != null; }   // isTrading

    @Override
    public MerchantOffers m_6616_() {
        if (this.f_35261_ == null) { this.f_35261_ = new MerchantOffers(); this.m_7604_(); }
        return this.f_35261_;
    }

    @Override public void m_6255_(@Nullable MerchantOffers offers) {}
    @Override public void m_6621_(int xp) {}
    @Override public int m_7809_() { return 0; }
    @Override public boolean m_7826_() { return true; }
    /**
     * This is empty in this stub, while Minecraft plays a trade-update sound on the server.
     */
    @Override public void m_7713_(ItemStack stack) {}
    @Override public SoundEvent m_7596_() { return SoundEvents.f_12509_; }
    @Override public boolean m_183595_() { return this.m_9236_().f_46443_; }

    /**
     * Minecraft also triggers the trade advancement for a server player; this stub only counts the
     * use and rewards xp.
     */
    @Override
    public void m_6996_(MerchantOffer offer) {                  // notifyTrade
        offer.m_45374_();
        this.m_8058_(offer);
    }

    protected abstract void m_8058_(MerchantOffer offer);       // rewardTradeXp
    protected abstract void m_7604_();                          // updateTrades

    /** Opens the trade screen for a player when there is something to trade. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!this.m_6084_() || this.m_35306_()) return super.m_6071_(player, hand);
        boolean client = this.m_9236_().f_46443_;
        if (!this.m_6616_().isEmpty() && !client) {
            this.m_7189_(player);
            this.m_45301_(player, this.m_5446_(), 1);
        }
        return InteractionResult.m_19078_(client);
    }
}
