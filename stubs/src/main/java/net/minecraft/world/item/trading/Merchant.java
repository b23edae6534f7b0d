// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.trading;

import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void m_7189_(@Nullable Player player);                      // setTradingPlayer
    @Nullable Player m_7962_();                                 // getTradingPlayer
    MerchantOffers m_6616_();                                   // getOffers
    void m_6255_(@Nullable MerchantOffers offers);              // overrideOffers
    void m_6996_(MerchantOffer offer);                          // notifyTrade
    void m_7713_(ItemStack stack);                              // notifyTradeUpdated
    int m_7809_();                                              // getVillagerXp
    void m_6621_(int xp);                                       // overrideXp
    boolean m_7826_();                                          // showProgressBar
    SoundEvent m_7596_();                                       // getNotifyTradeSound
    boolean m_183595_();                                        // isClientSide
    default boolean m_7862_() { return false; }                 // canRestock

    /** Opens a merchant menu for the player and sends it the offers. */
    default void m_45301_(Player player, Component title, int level) { // openTradingScreen
        OptionalInt id = player.m_5893_(new SimpleMenuProvider((i, inv, p) -> new MerchantMenu(i, inv, this), title));
        if (id.isPresent()) {
            MerchantOffers offers = this.m_6616_();
            if (!offers.isEmpty()) player.m_7662_(id.getAsInt(), offers, level, this.m_7809_(), this.m_7826_(), this.m_7862_());
        }
    }
}
