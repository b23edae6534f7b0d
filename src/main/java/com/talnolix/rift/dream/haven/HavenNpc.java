/*
 * Runs a fixed-role shop entity that players trade with through the wallet menu. A main-hand
 * interaction sends a rumor chat line when the player's m_6144_ is true; otherwise, on the server,
 * it opens WalletMerchantMenu through the m_45301_ override. m_6616_ builds the offer list lazily
 * from HavenStock.BY_ROLE under the role's key. It rebuilds that list whenever the level's
 * m_46468_ value divided by 24000 changes, so offerDay and f_35261_ together act as a per-day
 * cache. stack turns each trade id into an ItemStack, and GeckoLib loops a single idle animation.
 */
package com.talnolix.rift.dream.haven;

import com.talnolix.economy.Currency;
import com.talnolix.economy.WalletMerchantMenu;
import com.talnolix.rift.RiftConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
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
 * A Haven local — a persistent, immobile {@link WanderingTrader} that sells its role's
 * stock from {@link HavenStock} through the wallet shop. A plain right-click opens the
 * shop, a sneak-interact tells a rumor. Offers are rebuilt once per in-game day.
 */
public class HavenNpc extends WanderingTrader implements GeoEntity {

    /**
     * Built once and shared by every instance; the controller sets it again on each animation
     * update.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Tied to this entity at construction and handed to GeckoLib through
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Fixed at construction; its key selects the stock list in m_6616_.
     */
    private final Role role;
    /**
     * Day number that f_35261_ was built for. The starting value of -1 differs from any day
     * computed from a non-negative time, so the first server call to m_6616_ builds offers.
     */
    private long offerDay = -1L;

    /**
     * The role comes in as a constructor argument, so whatever creates this entity type must
     * supply one.
     */
    public HavenNpc(EntityType<? extends HavenNpc> type, Level level, Role role) {
        super(type, level);
        this.role = role;
        m_21530_();
    }

    public Role role() {
        return role;
    }

    /**
     * Starts from WanderingTrader's attribute builder and overrides four values, one of them set
     * to 0.
     */
    public static AttributeSupplier.Builder attributes() {
        return WanderingTrader.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 16.0D);
    }

    /**
     * Priorities 0 to 4 hold only float, trade and look goals. No goal here moves the entity to a
     * destination.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(2, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand use and any of the three state checks give PASS, leaving the interaction to
        // other handlers.
        if (hand != InteractionHand.MAIN_HAND || !m_6084_() || m_35306_() || m_6162_()) return InteractionResult.PASS;
        // Checked before the offers check, so a sneak-interact gives a rumor even when the role
        // has no stock.
        if (player.m_6144_()) {
            // The rumor is sent only on the server. Both sides still return m_19078_ of the client
            // flag, so they agree on the result.
            if (!m_9236_().f_46443_) rumor(player);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (!m_9236_().f_46443_) {
            // An empty list, for example from a role key missing in BY_ROLE, consumes the click
            // without opening any menu.
            if (m_6616_().isEmpty()) return InteractionResult.CONSUME;
            m_7189_(player);
            // This call goes through the override below, so the wallet menu opens with the display
            // name as title and level 1.
            m_45301_(player, m_5446_(), 1);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** Shift-interact: a rumor naming a random gate and its configured coordinates. */
    private void rumor(Player player) {
        // Rows line up with keys, so one index picks both the translation suffix and its x/z pair.
        // Both arrays must keep the same order and length, which is 12. Config values are read
        // anew on each rumor.
        int[][] xz = {
            {RiftConfig.IRONFALL_GATE_X.get(), RiftConfig.IRONFALL_GATE_Z.get()},
            {RiftConfig.RIFT_GATE_X.get(), RiftConfig.RIFT_GATE_Z.get()},
            {RiftConfig.HIVE_GATE_X.get(), RiftConfig.HIVE_GATE_Z.get()},
            {RiftConfig.WILDHUNT_GATE_X.get(), RiftConfig.WILDHUNT_GATE_Z.get()},
            {RiftConfig.WORMWOOD_GATE_X.get(), RiftConfig.WORMWOOD_GATE_Z.get()},
            {RiftConfig.DRAGON_GATE_X.get(), RiftConfig.DRAGON_GATE_Z.get()},
            {RiftConfig.WILD_GATE_X.get(), RiftConfig.WILD_GATE_Z.get()},
            {RiftConfig.CRYSTAL_GATE_X.get(), RiftConfig.CRYSTAL_GATE_Z.get()},
            {RiftConfig.STONE_GATE_X.get(), RiftConfig.STONE_GATE_Z.get()},
            {RiftConfig.THRONE_GATE_X.get(), RiftConfig.THRONE_GATE_Z.get()},
            {RiftConfig.OASIS_GATE_X.get(), RiftConfig.OASIS_GATE_Z.get()},
            {RiftConfig.CARAPACE_GATE_X.get(), RiftConfig.CARAPACE_GATE_Z.get()}
        };
        String[] keys = {"ironfall", "rift", "hive", "wildhunt", "wormwood", "dragon", "wild", "crystal",
            "stone", "throne", "oasis", "carapace"};
        // Uniform index in [0, 12). For example, 2 gives the "hive" line filled with HIVE_GATE_X
        // and HIVE_GATE_Z.
        int i = f_19796_.m_188503_(keys.length);
        // Builds a gold prefix and a space, then a gray italic translated line that takes x and z
        // as its two arguments.
        player.m_213846_(Component.m_237115_("ssriftbound.haven.rumor.prefix")
                .m_130940_(ChatFormatting.GOLD).m_130946_(" ")
                .m_7220_(Component.m_237110_("ssriftbound.haven.rumor." + keys[i], xz[i][0], xz[i][1])
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
    }

    @Override
    public void m_45301_(Player player, Component title, int level) {
        // Arguments pass through unchanged; the wallet menu replaces the merchant screen that
        // would otherwise open.
        WalletMerchantMenu.open(this, player, title, level);
    }

    @Override
    public MerchantOffers m_6616_() {
        // Clients return whatever super holds and never build; only the server resolves stock.
        if (m_9236_().f_46443_) return super.m_6616_();
        // For example, a time of 50000 gives day 2, and the list is kept until the time reaches
        // 72000.
        long day = m_9236_().m_46468_() / 24000L;
        // A rebuild replaces the whole list, so every offer starts again at 0 uses with t.uses()
        // as its maximum, 0 experience and a 0 price multiplier.
        if (this.f_35261_ == null || day != offerDay) {
            offerDay = day;
            MerchantOffers out = new MerchantOffers();
            for (HavenStock.Trade t : HavenStock.BY_ROLE.getOrDefault(role.key, List.of())) {
                ItemStack a = stack(t.a(), t.na());
                // A null b leaves the second slot empty and nb is ignored. An unresolvable b also
                // yields an empty stack, but the trade is still added.
                ItemStack b = t.b() == null ? ItemStack.f_41583_ : stack(t.b(), t.nb());
                ItemStack result = stack(t.result(), t.nr());
                // A first input or result that does not resolve drops just that trade; the rest of
                // the role's list is still built.
                if (a.m_41619_() || result.m_41619_()) continue;
                out.add(new MerchantOffer(a, b, result, 0, t.uses(), 0, 0.0F));
            }
            this.f_35261_ = out;
        }
        return this.f_35261_;
    }

    /** Item by registry id — or, with a {@code #thread} suffix, that item tagged with the thread. */
    private static ItemStack stack(String id, int n) {
        // Only a '#' after position 0 splits the id. An id with no '#' or a leading '#' takes the
        // plain registry path.
        int hash = id.indexOf('#');
        if (hash > 0) {
            // Splits at the first '#'. For example, "ssriftbound:thread_scroll#elem_fire" resolves
            // thread_scroll and stores "elem_fire" under the "Thread" tag key. Text after any
            // further '#' stays part of the thread string.
            ItemStack base = stack(id.substring(0, hash), n);
            if (!base.m_41619_()) base.m_41784_().m_128359_("Thread", id.substring(hash + 1));
            return base;
        }
        // The literal "coins" maps to the currency item rather than a registry lookup.
        Item item = id.equals("coins") ? Currency.COINS.item()
                : ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // An unknown id gives either null or Items.f_41852_ from the registry, and both become the
        // empty stack.
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        // The count is clipped to the item's max stack size, so a trade amount above that size is
        // silently reduced.
        return new ItemStack(item, Math.min(n, item.m_41459_()));
    }

    @Override
    protected void m_7604_() {
        // Offers are built in m_6616_ instead.
    }

    @Override
    protected void m_8058_(MerchantOffer offer) {
        // No experience reward for trades.
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Returns true, meaning immune, for every source outside the f_268738_ tag; only sources
        // in that tag can harm it.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6094_() {
        // Constant false, whatever the state.
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        // The distance is ignored; the answer is always false.
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        // Constant false for every player.
        return false;
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // Never pushed off its spot by collisions.
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "main" with a 0-tick transition that always plays and continues
        // IDLE.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
