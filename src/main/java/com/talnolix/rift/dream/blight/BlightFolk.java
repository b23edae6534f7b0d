/*
 * Defines a Blight camp trader that is animated, trades only, and cannot be harmed except by
 * damage carrying the f_268738_ tag. When a player interacts on the server, it either says one of
 * five lines (if it has no offers) or opens a wallet trade menu. Its offer list is rebuilt from
 * BlightStock on the first request of each game day. Each trade's item ids become stacks through
 * stack(), and trades whose cost or result cannot be resolved are left out.
 */
package com.talnolix.rift.dream.blight;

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
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A human survivor of the Blight. Stands at a camp post and sells a daily stock; takes no
 *  harm except from damage that bypasses invulnerability. */
public class BlightFolk extends WanderingTrader implements GeoEntity {
    /**
     * Both loops are chosen each frame by the controller built in registerControllers.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private final BlightKind kind;
    /** game day the offer list was stocked; re-stocks each new day so the trades are daily */
    private long offerDay = -1L;

    public BlightFolk(EntityType<? extends BlightFolk> type, Level level, BlightKind kind) {
        super(type, level);
        this.kind = kind;
        m_21530_();
    }

    public BlightKind kind() { return kind; }

    /**
     * Starts from the wandering trader's attribute set and overrides four values. Only the
     * f_22279_ value depends on the kind: 0.4 if it wanders, else 0.0.
     */
    public static AttributeSupplier.Builder attributes(BlightKind kind) {
        // Wandering kinds move; the camp folk stand still.
        return WanderingTrader.m_21552_().m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, kind.wanders ? 0.4 : 0.0)
                .m_22268_(Attributes.f_22278_, 1.0).m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    protected void m_8099_() {
        // Trade-only AI: no stroll goals.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Trading outranks looking at players, and floating outranks both.
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(2, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    @Override
    public net.minecraft.world.InteractionResult m_6071_(
            Player player, net.minecraft.world.InteractionHand hand) {
        // Folk with nothing to sell answer with one of five barks; the rest open the wallet
        // trade screen.
        if (hand != InteractionHand.MAIN_HAND || !m_6084_() || m_35306_()) {
            return InteractionResult.PASS;
        }
        // Offers, messages and menus are handled on the server only; the client still gets the
        // sided result below.
        if (!m_9236_().f_46443_) {
            if (this.m_6616_().isEmpty()) {
                // m_188503_(5) gives 0 to 4, so pick runs from 1 to 5 and picks the translation
                // key suffix, e.g. a roll of 2 gives "....3".
                int pick = 1 + this.f_19796_.m_188503_(5);
                player.m_213846_(Component.m_237115_(
                        "entity.ssriftbound." + kind.entityName()).m_130946_(": ").m_7220_(
                        Component.m_237115_("ssriftbound.blight_folk." + kind.key + "." + pick)));
            } else {
                // The trading player is set before the menu opens, so the busy check above turns
                // away other players meanwhile.
                this.m_7189_(player);
                this.m_45301_(player, this.m_5446_(), 1);
            }
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public void m_45301_(Player player, net.minecraft.network.chat.Component title, int level) {
        // Routes every trade screen through the wallet menu rather than the parent's screen.
        WalletMerchantMenu.open(this, player, title, level);
    }

    @Override
    public net.minecraft.world.item.trading.MerchantOffers m_6616_() {
        // The client keeps whatever list the parent holds, since daily stocking happens only on
        // the server.
        if (m_9236_().f_46443_) return super.m_6616_();
        // Level time divided by 24000 ticks gives the day index, e.g. time 50000 gives day 2.
        long day = m_9236_().m_46468_() / 24000L;
        if (f_35261_ == null || day != offerDay) {
            offerDay = day;
            f_35261_ = new net.minecraft.world.item.trading.MerchantOffers();
            // A kind with no entry in BY_KIND gets an empty list, which makes the interaction
            // handler bark instead of trade.
            for (HavenStock.Trade t : BlightStock.BY_KIND.getOrDefault(kind.key, java.util.List.of())) {
                var a = stack(t.a(), t.na());
                var b = t.b() == null
                        ? net.minecraft.world.item.ItemStack.f_41583_ : stack(t.b(), t.nb());
                var r = stack(t.result(), t.nr());
                // The second cost may be empty, but a trade whose first cost or result is empty is
                // dropped.
                if (!a.m_41619_() && !r.m_41619_())
                    f_35261_.add(new net.minecraft.world.item.trading.MerchantOffer(
                            a, b, r, 0, t.uses(), 0, 0f));
            }
        }
        return f_35261_;
    }

    /** The currency pseudo-id maps to the coin item; everything else resolves by id, and an
     *  unknown id gives an empty stack. */
    private static net.minecraft.world.item.ItemStack stack(String id, int n) {
        net.minecraft.world.item.Item item = id.equals("coins")
                ? com.talnolix.economy.Currency.COINS.item()
                : ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(id));
        // Both a null lookup and the f_41852_ item count as unknown.
        if (item == null || item == net.minecraft.world.item.Items.f_41852_)
            return net.minecraft.world.item.ItemStack.f_41583_;
        // The count is capped at the item's m_41459_ limit, e.g. 100 of a 64-limit item gives 64.
        return new net.minecraft.world.item.ItemStack(item, Math.min(n, item.m_41459_()));
    }

    // Offers are built in m_6616_; trading grants nothing extra.
    @Override protected void m_7604_() {}
    @Override protected void m_8058_(net.minecraft.world.item.trading.MerchantOffer offer) {}

    /**
     * Returns invulnerable for every source that lacks the f_268738_ tag.
     */
    @Override public boolean m_6673_(DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }
    /**
     * This override and the one below both follow the kind's wanders flag.
     */
    @Override public boolean m_6094_() { return kind.wanders; }
    @Override public boolean m_6785_(double distance) { return kind.wanders; }
    @Override public boolean m_6573_(Player player) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A controller with a 3-tick transition plays WALK while moving and IDLE otherwise.
        controllers.add(new AnimationController<>(this, "main", 3,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
