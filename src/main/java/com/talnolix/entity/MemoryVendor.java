/*
 * Runs a vendor entity that sells memory writs for coins and buys memories back from players. A
 * main-hand interaction by a server player either starts the two-click sale path (when sneaking)
 * or rebuilds that player's offer list and then defers to the inherited handler. Offers are rolled
 * from VendorStock with a seed built from the current time window, and each offer's used count
 * comes from that player's purchases recorded in VendorLevels. Completed trades and sales bank XP
 * in the same VendorLevels store, which also supplies the level the trade menu opens at. Pending
 * sale quotes are kept per entity in a map keyed by player UUID.
 */
package com.talnolix.entity;

import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryLoader;
import com.talnolix.memory.MemoryTrading;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModItems;
import com.talnolix.spell.Spell;
import com.talnolix.vendor.VendorLevels;
import com.talnolix.vendor.VendorStock;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A stationary, invulnerable memory vendor built on the wandering trader.
 *
 * <p>Offers come from {@link VendorStock}, rolled per time window and vendor
 * level; each offer sells a memory writ for coins and optional shards. Use counts
 * track what the player has already bought in the current window. Sneaking with
 * a held memory sells it: the first click quotes a price, a second click within
 * the confirmation time accepts it.</p>
 */
public class MemoryVendor extends WanderingTrader implements GeoEntity {

    /**
     * IDLE loops on the "move" controller; GREET plays once, only when triggered by name on the
     * "action" controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation GREET = RawAnimation.begin().thenPlay("greet");

    /**
     * Returned from getAnimatableInstanceCache so GeckoLib keeps animation state for this
     * instance.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public MemoryVendor(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
        m_20331_(true);
        m_21530_();
        m_6593_(Component.m_237115_("entity.shadowslave.memory_vendor"));
        m_20340_(true);
    }

    public static AttributeSupplier.Builder createVendorAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5);
    }

    @Override
    protected void m_8099_() {
        // Trading and looking at the trading player share priority 1 and outrank the idle look
        // goals at 5 and 6.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(1, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    /** Offers refresh every {@code refreshDays} full days. */
    public static long window(Level level) {
        // The window length is 24000 * refreshDays; for example, with refreshDays 3 the length is
        // 72000, and game time 150000 gives window 2. floorDiv keeps negative times in negative
        // windows rather than rounding toward 0.
        return Math.floorDiv(level.m_46467_(), 24000L * VendorStock.table().refreshDays());
    }

    private VendorLevels levels() {
        // Casts to ServerLevel, so this may only run server side; the interaction and menu paths
        // reach it only after their client checks.
        return VendorLevels.get(((ServerLevel) m_9236_()).m_7654_());
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A vendor failing the first flag check, a vendor passing the second, or any off-hand use
        // falls through to the inherited handling unchanged.
        if (!m_6084_() || m_35306_() || hand != InteractionHand.MAIN_HAND) {
            return super.m_6071_(player, hand);
        }
        if (!(player instanceof ServerPlayer sp)) {
            // Non-server players get a result chosen from the level's side flag, without touching
            // server-only state such as VendorLevels.
            return InteractionResult.m_19078_(m_9236_().m_5776_());
        }
        this.triggerAnim("action", "greet");
        // Sneaking routes the held item to the sale path and consumes the interaction, so no trade
        // menu opens.
        if (sp.m_6144_()) {
            offerToBuy(sp, sp.m_21205_());
            return InteractionResult.CONSUME;
        }
        // Offers are replaced on every interaction before the inherited handler runs, so the menu
        // shows this player's used counts; this is why m_7604_ is left empty.
        this.f_35261_ = buildOffers(sp);
        return super.m_6071_(player, hand);
    }

    /** This window's offers from the loot roll, each offer's used count
     *  set from the player's purchases this window. */
    private MerchantOffers buildOffers(ServerPlayer sp) {
        MerchantOffers out = new MerchantOffers();
        VendorStock.Table t = VendorStock.table();
        VendorLevels levels = levels();
        long window = window(m_9236_());
        // The seed depends only on the window and a value read from the server level, never on the
        // player, so players differ only in their used counts.
        long seed = window * -7046029254386353131L ^ ((ServerLevel) m_9236_()).m_7328_();
        for (VendorStock.Entry e : t.window(seed, levels.level())) {
            // Entries whose memory is not loaded or not tradeable are skipped, so the list can be
            // shorter than the roll.
            if (MemoryLoader.get(e.memory()) == null || !MemoryTrading.tradeable(e.memory())) continue;
            // Stack sizes are capped at 64; a roll of 100 coins costs 64. A null shard or a
            // non-positive shard count leaves the second cost empty.
            ItemStack marks = new ItemStack(ModItems.FATE_WEAVE_COIN.get(), Math.min(64, e.coins()));
            ItemStack shards = (e.shard() == null || e.shards() <= 0)
                    ? ItemStack.f_41583_ : new ItemStack(e.shard(), Math.min(64, e.shards()));
            ItemStack writ = com.talnolix.item.MemoryWritItem.writFor(e.memory());
            // Only writs above tier 1 get Tier and Level tags; tier 10 is stored as 8.
            if (e.tier() > 1) {
                writ.m_41784_().m_128405_("Tier", Math.min(8, e.tier()));
                writ.m_41784_().m_128405_("Level", 1);
            }
            // Purchases are keyed by memory and tier, and the count is clamped to the maximum
            // uses, so an offer shows as exhausted once bought that many times this window.
            int used = Math.min(t.uses(), levels.bought(
                    sp.m_20148_(), window, VendorLevels.offerKey(e.memory(), e.tier())));
            out.add(new MerchantOffer(marks, shards, writ, used,
                    t.uses(), tradeXp(e), 0f));
        }
        return out;
    }

    /** Trade XP by grade, plus 3 per tier above the first. */
    private static int tradeXp(VendorStock.Entry e) {
        int[] byGrade = {2, 4, 7, 11, 16};
        // The grade is clamped to 1..5 before indexing. For example, grade 3 at tier 2 gives 7 + 3
        // = 10, grade 0 gives 2, and grade 9 at tier 1 gives 16.
        return byGrade[Math.max(1, Math.min(5, e.grade())) - 1] + 3 * (e.tier() - 1);
    }

    @Override
    public void m_6996_(MerchantOffer offer) {
        // After the inherited handling, the purchase is recorded for the trading player only when
        // that player is a ServerPlayer.
        super.m_6996_(offer);
        if (m_7962_() instanceof ServerPlayer sp) {
            net.minecraft.resources.ResourceLocation memory = com.talnolix.item.MemoryWritItem
                    .memoryOf(offer.m_45368_());
            if (memory != null) {
                // The window is taken at trade time, so a menu left open across a rollover records
                // into the new window. A writ with no memory records nothing but still grants XP.
                levels().recordPurchase(sp.m_20148_(), window(m_9236_()),
                        VendorLevels.offerKey(memory,
                                com.talnolix.item.MemoryWritItem.tierOf(offer.m_45368_())));
            }
            gainXp(sp, offer.m_45379_());
        }
    }

    /** Bank trade XP; on a level-up, a chime and message. */
    private void gainXp(ServerPlayer sp, int amount) {
        // addXp reports a level-up; without one, nothing more happens.
        if (!levels().addXp(amount)) return;
        int lv = levels().level();
        sp.m_6330_(net.minecraft.sounds.SoundEvents.f_12504_,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
        // The message names the new level through the merchant.level.<level> translation key.
        sp.m_213846_(Component.m_237110_("entity.shadowslave.memory_vendor.level_up",
                new Object[]{Component.m_237115_("merchant.level." + lv)})
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
    }

    /** The client keeps the synced value; the server reports the vendor's stored XP. */
    @Override
    public int m_7809_() {
        return m_9236_().m_5776_() ? super.m_7809_() : levels().xp();
    }

    @Override
    public boolean m_7826_() {
        return true;
    }

    /** The "quote" half of haggling, pending acceptance. */
    private final java.util.Map<UUID, Quote> quotes = new java.util.HashMap<>();

    /**
     * until is an inclusive game-time deadline for accepting the quote.
     */
    private record Quote(net.minecraft.resources.ResourceLocation memory, long until) {}

    /**
     * A quote made at time 1000 can be accepted through time 1100.
     */
    private static final int CONFIRM_TICKS = 100;

    /** Sell the held memory for a price quoted by its tier and level. */
    private void offerToBuy(ServerPlayer sp, ItemStack held) {
        net.minecraft.resources.ResourceLocation id = MemoryDef.memoryId(held);
        com.talnolix.soul.SoulData data =
                com.talnolix.soul.SoulDataHelper.get(sp).orElse(null);
        // A sale needs a memory id on the item, soul data for the player, and the item's owner
        // equal to the player's UUID; anything else only gets the hold_one whisper.
        if (id == null || data == null || !sp.m_20148_().equals(MemoryDef.owner(held))) {
            Spell.whisper(sp, "entity.shadowslave.memory_vendor.hold_one");
            return;
        }
        com.talnolix.memory.MemoryEntry entry = data.findMemory(id);
        if (entry == null) return; // only an entry you hold may be sold
        VendorStock.Table t = VendorStock.table();
        // Crafted memories, untradeable ones and those on the neverBuys list are refused by name.
        if (entry.isCrafted() || !MemoryTrading.tradeable(id)
                || t.neverBuys().contains(id)) {
            Spell.whisper(sp, "entity.shadowslave.memory_vendor.wont_buy", entry.displayName());
            return;
        }
        VendorStock.Payment pay = t.payment(entry.tier);
        // A tier with no configured payment is ignored silently and no quote is made.
        if (pay == null) return;
        // Each level above 1 adds one item; a base count of 3 at level 4 pays 6.
        int count = pay.count() + (entry.level - 1);
        long now = m_9236_().m_46467_();
        Quote q = quotes.get(sp.m_20148_());
        // A second click on the same memory by the deadline completes the sale; a different memory
        // or an expired quote falls through and overwrites the quote.
        if (q != null && q.memory().equals(id) && now <= q.until()) {
            // The quote is cleared first, so a later click starts a new quote.
            quotes.remove(sp.m_20148_());
            // Dismiss the memory, then remove it from the soul data.
            int index = data.getMemories().indexOf(entry);
            // The index is taken before the removal below, since indexOf would give -1 afterwards.
            // removeIf then drops every memory with this id, not only this entry.
            com.talnolix.memory.Memories.dismiss(sp, index);
            com.talnolix.soul.SoulDataHelper.modify(sp,
                    d -> d.getMemories().removeIf(m -> m.id.equals(id)));
            com.talnolix.soul.SoulDataHelper.refresh(sp);
            // Payment is given only after the memory has been removed and the soul data refreshed.
            com.talnolix.economy.Wallet.give(sp, new ItemStack(pay.item(), count));
            sp.m_6330_(net.minecraft.sounds.SoundEvents.f_144242_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
            sp.m_213846_(Component.m_237110_("entity.shadowslave.memory_vendor.sold",
                    new Object[]{entry.displayName()}).m_130940_(net.minecraft.ChatFormatting.GRAY));
            Quests.event(sp, "memory_sold");
            // Sale XP is twice the tier plus the level; tier 2 at level 3 gives 7.
            gainXp(sp, 2 * entry.tier + entry.level);
            return;
        }
        // The first click only records the quote and shows the price and item; nothing is removed.
        quotes.put(sp.m_20148_(), new Quote(id, now + CONFIRM_TICKS));
        sp.m_213846_(Component.m_237110_("entity.shadowslave.memory_vendor.quote",
                new Object[]{entry.displayName(), count, pay.item().m_41466_()})
                .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    protected void m_7604_() {
        // Offers are built per player on interaction.
    }

    @Override
    public void m_45301_(Player player, Component name, int level) {
        // The wallet-backed trade menu, at the vendor's level on the server.
        com.talnolix.economy.WalletMerchantMenu.open(
                this, player, name, m_9236_().m_5776_() ? level : levels().level());
    }

    @Override
    protected void m_8058_(MerchantOffer offer) {
        // Trade XP is granted in {@link #m_6996_}.
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public void m_8107_() {
        // Keeps the despawn timer off so the vendor never leaves.
        super.m_8107_();
        // The reset runs after the inherited tick, so any countdown done there is undone each
        // tick.
        m_35891_(0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends into the idle loop over 5 ticks and keeps it playing at all times.
        controllers.add(new AnimationController<>(this, "move", 5, state -> state.setAndContinue(IDLE)));
        // Stays stopped unless the greet animation is triggered from an interaction, with no blend
        // time.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("greet", GREET));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
