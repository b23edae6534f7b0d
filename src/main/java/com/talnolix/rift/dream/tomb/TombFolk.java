/*
 * Tomb traders built on the vanilla wandering trader with a GeckoLib model. The kind passed to the
 * constructor is fixed per entity and drives everything that differs between folk: whether a
 * stroll goal and movement speed are given, whether they despawn, can be pushed or leashed, and
 * which entries of TombStock become their offers. On a main-hand interaction the server either
 * opens the wallet trade menu or, when the day's offer list came out empty, sends the player a
 * random spoken line.
 */
package com.talnolix.rift.dream.tomb;

import com.talnolix.economy.WalletMerchantMenu;
import com.talnolix.rift.dream.haven.HavenStock;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Folk of the tomb. One class for every {@link TombKind}: the kind decides whether
 * they wander and what they sell. Folk without stock answer with a spoken line
 * instead of opening a trade.
 */
public class TombFolk extends WanderingTrader implements GeoEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");

    private final TombKind kind;

    public TombFolk(EntityType<? extends TombFolk> type, Level level, TombKind kind) {
        super(type, level);
        this.kind = kind;
        if (kind.wanders) {
            // Priority 3 sits between the look-at-trader goal (2) and the look-at-player goal (4)
            // added in m_8099_, so only wandering kinds ever stroll.
            this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        } else {
            this.m_21530_(); // posted folk never despawn
        }
    }

    public TombKind kind() { return kind; }

    public static AttributeSupplier.Builder attributes(TombKind kind) {
        // Posted kinds get a movement speed of 0, which keeps them at their post alongside the
        // missing stroll goal.
        return WanderingTrader.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, kind.wanders ? 0.22D : 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 16.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(2, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand clicks, dead folk and folk already trading with someone fall through with PASS.
        if (hand != InteractionHand.MAIN_HAND || !this.m_6084_() || this.m_35306_()) {
            return InteractionResult.PASS;
        }
        if (!this.m_9236_().f_46443_) {
            // An empty offer list covers both kinds with no TombStock entry (such as the
            // attendant) and kinds whose every entry was skipped for unknown items.
            if (this.m_6616_().isEmpty()) {
                // The variant is 1 to 5, so a seneschal might say the line under key
                // ssriftbound.tomb.seneschal.3.
                int variant = 1 + this.f_19796_.m_188503_(5);
                player.m_213846_(Component.m_237115_("entity.ssriftbound." + kind.entityName())
                        .m_130946_(": ")
                        .m_7220_(Component.m_237115_("ssriftbound.tomb." + kind.key + "." + variant)));
            } else {
                this.m_7189_(player);
                this.m_45301_(player, this.m_5446_(), 1);
            }
        }
        // Both sides report success, with the client-side flag choosing which success result is
        // returned.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public void m_45301_(Player player, Component title, int level) {
        // All trade screens go through WalletMerchantMenu instead of the vanilla merchant screen.
        WalletMerchantMenu.open(this, player, title, level);
    }

    // ----- stock ---------------------------------------------------------

    private long offerDay = -1L;

    /**
     * Builds the stock from {@link TombStock} on the server side, afresh once per
     * in-game day. Entries whose items are unknown are skipped.
     */
    @Override
    public net.minecraft.world.item.trading.MerchantOffers m_6616_() {
        // Clients never build offers; they return whatever the superclass holds.
        if (this.m_9236_().f_46443_) return super.m_6616_();
        // Whole days of world time: a day time of 50000 gives day 2, so the list is rebuilt the
        // first time it is read on day 3.
        long day = this.m_9236_().m_46468_() / 24000L;
        if (this.f_35261_ == null || day != offerDay) {
            offerDay = day;
            this.f_35261_ = new net.minecraft.world.item.trading.MerchantOffers();
            // Rebuilding also resets every offer's use count to zero, so each trade's uses limit
            // is a per-day limit.
            for (HavenStock.Trade t : TombStock.BY_KIND.getOrDefault(kind.key, java.util.List.of())) {
                net.minecraft.world.item.ItemStack a = stack(t.a(), t.na());
                net.minecraft.world.item.ItemStack b = t.b() == null
                        ? net.minecraft.world.item.ItemStack.f_41583_ : stack(t.b(), t.nb());
                net.minecraft.world.item.ItemStack res = stack(t.result(), t.nr());
                // A missing second item is allowed (it becomes the empty stack), but a missing
                // first item or result drops the whole trade.
                if (a.m_41619_() || res.m_41619_()) continue;
                // Offers start with no uses, give no experience and have a price multiplier of 0.
                this.f_35261_.add(new net.minecraft.world.item.trading.MerchantOffer(a, b, res, 0, t.uses(), 0, 0f));
            }
        }
        return this.f_35261_;
    }

    private static net.minecraft.world.item.ItemStack stack(String id, int n) {
        // The id "coins" is the one special name, mapped to the currency item; anything else is
        // looked up in the Forge item registry.
        net.minecraft.world.item.Item item = id.equals("coins")
                ? com.talnolix.economy.Currency.COINS.item()
                : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                        new net.minecraft.resources.ResourceLocation(id));
        // Unknown ids come back as null or as air, and both yield the empty stack that the caller
        // tests for.
        if (item == null || item == net.minecraft.world.item.Items.f_41852_) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
        // Counts are clamped to the item's stack size, so a request for 16 of an item that stacks
        // to 1 gives a single item.
        return new net.minecraft.world.item.ItemStack(item, Math.min(n, item.m_41459_()));
    }

    @Override protected void m_7604_() { /* stock comes from TombStock only */ }
    @Override protected void m_8058_(net.minecraft.world.item.trading.MerchantOffer offer) { /* no reward for trading */ }

    // ----- damage and despawning -----------------------------------------

    @Override
    public boolean m_6673_(DamageSource source) {
        // Every damage source is refused except those carrying the tested tag.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    /**
     * Only wandering kinds can be pushed or despawn when far away; posted folk return false for
     * both.
     */
    @Override
    public boolean m_6094_() { return kind.wanders; }

    @Override
    public boolean m_6785_(double dist) { return kind.wanders; }

    @Override
    public boolean m_6573_(Player player) { return false; }

    // ----- animation -----------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller blends over 3 ticks between the looping walk and idle animations,
        // depending on whether the entity is moving.
        controllers.add(new AnimationController<>(this, "main", 3,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
