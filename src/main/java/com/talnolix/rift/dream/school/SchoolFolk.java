package com.talnolix.rift.dream.school;

import com.talnolix.economy.Currency;
import com.talnolix.economy.WalletMerchantMenu;
import com.talnolix.rift.dream.haven.HavenStock;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * School personnel — NPCs placed by {@link SchoolKeeper}. Only students and prefects wander; the
 * staff stay at their posts.
 *
 * <p>They are wandering traders under the skin: right-click opens a {@link WalletMerchantMenu} with
 * the school's stock ({@link SchoolStock}), rebuilt once per in-game day, or a spoken line when the
 * kind has nothing to trade. The vanilla trade hooks are disabled.
 */
public class SchoolFolk extends WanderingTrader implements GeoEntity {

    /**
     * Both animations loop; the controller below picks one by whether the entity is moving.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private final SchoolKind kind;
    /**
     * Starting at -1 matches no real day, so the first request always builds offers.
     */
    private long offerDay = -1;      // the in-game day the offers were last built for

    public SchoolFolk(EntityType<? extends SchoolFolk> type, Level level, SchoolKind kind) {
        super(type, level);
        this.kind = kind;
        // Strolling takes priority slot 3, between the look-at-trader and look-at-player goals set
        // in m_8099_.
        if (kind.wanders) this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.6));
        else this.m_21530_();   // posted staff are kept persistent
    }

    public SchoolKind kind() { return kind; }

    public static AttributeSupplier.Builder attributes(SchoolKind kind) {
        // Movement speed is zero for posted kinds, so they cannot walk off even if pushed or led.
        return WanderingTrader.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, kind.wanders ? 0.22 : 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    /**
     * Replaces the wandering trader's goal set entirely.
     */
    @Override
    protected void m_8099_() {
        // A trimmed goal set; strolling is added per kind in the constructor.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(2, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    // ---- trading: the school's own stock, redeemed with the purse ------------------------------

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the main hand handles clicks, and nothing happens for a dead entity or one already
        // in a trade.
        if (hand != InteractionHand.MAIN_HAND || !this.m_6084_() || this.m_35306_()) {
            return InteractionResult.PASS;
        }
        // All work runs on the server only; the client just reports success so the arm swings.
        if (!this.m_9236_().f_46443_) {
            if (this.m_6616_().isEmpty()) {
                // No stock -> they have nothing to trade, so they talk instead of opening an empty
                // offer screen. Five rotating lines a kind, picked per click.
                int line = 1 + this.f_19796_.m_188503_(5);
                player.m_213846_(Component.m_237115_("entity.ssriftbound." + this.kind.entityName())
                        .m_130946_(": ")
                        .m_7220_(Component.m_237115_("ssriftbound.school." + this.kind.key + "." + line)));
            } else {
                // Sets the trading player before the screen opens, which the trade goal and the
                // menu rely on.
                this.m_7189_(player);   // arm the trading session the purse-aware screen hangs off
                this.m_45301_(player, this.m_5446_(), 1);
            }
        }
        // Success on the client, consume on the server.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public void m_45301_(Player player, Component title, int level) {
        // Opens the purse-aware menu instead of the vanilla merchant screen.
        WalletMerchantMenu.open(this, player, title, level);
    }

    @Override
    public MerchantOffers m_6616_() {
        // On the client the offers come from the opening packet, so the stock table is never read
        // there.
        if (this.m_9236_().f_46443_) return super.m_6616_();   // client-cached from the open packet
        // Game time divided by 24000 ticks gives whole in-game days; for example tick 50000 falls
        // on day 2.
        long day = this.m_9236_().m_46468_() / 24000L;
        // Rebuilds when no offers exist yet or the day changed, which resets uses and drops any
        // partly used offers.
        if (this.f_35261_ == null || day != offerDay) {
            offerDay = day;
            MerchantOffers fresh = new MerchantOffers();
            // Kinds with no entry get an empty list, so students and prefects always talk instead
            // of trading.
            for (HavenStock.Trade t : SchoolStock.BY_KIND.getOrDefault(kind.key, List.of())) {
                ItemStack a = stack(t.a(), t.na());
                ItemStack b = t.b() == null ? ItemStack.f_41583_ : stack(t.b(), t.nb());
                ItemStack r = stack(t.result(), t.nr());
                // Trades whose cost or result item fails to resolve are left out, not shown as
                // blank offers.
                if (!a.m_41619_() && !r.m_41619_()) fresh.add(new MerchantOffer(a, b, r, 0, t.uses(), 0, 0f));
            }
            // The vanilla offers field is replaced wholesale, not merged.
            this.f_35261_ = fresh;
        }
        return this.f_35261_;
    }

    private static ItemStack stack(String id, int n) {
        // The id "coins" maps to the mod's currency item; anything else is looked up as a registry
        // id.
        Item item = id.equals("coins") ? Currency.COINS.item() : ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // Unknown ids resolve to null or air; both give an empty stack, which drops the trade.
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        // Counts are capped at the item's stack size, so a listed count above it is reduced.
        return new ItemStack(item, Math.min(n, item.m_41459_()));
    }

    // ---- vanilla trade hooks disabled ----------------------------------------------------------

    @Override
    protected void m_7604_() {}

    /**
     * No trade rewards or experience handling after a trade.
     */
    @Override
    protected void m_8058_(MerchantOffer offer) {}

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to every damage source except ones carrying that tag.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    /**
     * Posted staff cannot be pushed.
     */
    @Override
    public boolean m_6094_() { return kind.wanders; }

    /**
     * Only wanderers may despawn when far off; staff stay and are persistent as well.
     */
    @Override
    public boolean m_6785_(double distance) { return kind.wanders; }

    /**
     * No player can leash them.
     */
    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Three-tick blend between the idle and walk animations.
        controllers.add(new AnimationController<>(this, "main", 3, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
