/*
 * Runs a clan-bound trader whose offer list is rebuilt on each interaction rather than generated
 * once. setClan or m_7378_ stores the full clan id in a field and copies its path into a synced
 * string, which clanKey reads on either side. A non-sneaking use by a server player, or a direct
 * openTradesFor call, builds offers from ClanTrades.build at the player's reputation, lets
 * WritMarket append its offers and pay earnings, and opens the merchant screen through the
 * m_45301_ override into WalletMerchantMenu. Completed trades are reported back to WritMarket in
 * m_6996_.
 */
package com.talnolix.entity;

import com.talnolix.clan.WritMarket;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Clans;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

// A clan's trader: sells the bound clan's stock at the player's reputation with that clan,
// and takes writ listings and hunt orders on sneak-use.
public class Quartermaster extends WanderingTrader implements GeoEntity {

    /**
     * Synced string holding the clan path; its default is the empty string registered in m_8097_,
     * so an empty clanKey means no clan has been bound yet.
     */
    private static final EntityDataAccessor<String> DATA_CLAN =
            SynchedEntityData.m_135353_(Quartermaster.class, EntityDataSerializers.f_135030_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation GREET = RawAnimation.begin().thenPlay("greet");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Full clan id, assigned only by setClan and m_7378_; while it is null, m_6071_ falls back to
     * the superclass and openTradesFor returns at once.
     */
    private @Nullable ResourceLocation clan = null;

    public Quartermaster(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
        this.m_20331_(true);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createQuartermasterAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the default that clanKey returns until setClan or m_7378_ overwrites it.
        this.f_19804_.m_135372_(DATA_CLAN, "");
    }

    /** The bound clan's path, synced to the client. */
    public String clanKey() { return this.f_19804_.m_135370_(DATA_CLAN); }

    /**
     * Sets the field and the synced path together so they agree after this call, then renames the
     * entity using the clan's translation key.
     */
    public void setClan(ResourceLocation clanId) {
        this.clan = clanId;
        this.f_19804_.m_135381_(DATA_CLAN, clanId.m_135815_());
        this.m_6593_(Component.m_237110_("entity.shadowslave.quartermaster.of",
                new Object[]{Component.m_237115_(Clans.translationKey(clanId))}));
        this.m_20340_(true);
    }

    public @Nullable ResourceLocation getClan() { return this.clan; }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(1, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    /** Pays out writ earnings, then opens the clan's stock priced by the player's reputation. */
    public void openTradesFor(ServerPlayer player) {
        // Returns without effect when unbound, when m_6084_ is false, when m_35306_ is true, or
        // when m_20280_ to the player exceeds 64.0.
        if (clan == null || !this.m_6084_() || this.m_35306_() || this.m_20280_(player) > 64.0D) return;

        // A player with no soul data trades at reputation 0, since the empty Optional from
        // SoulDataHelper.get falls through to orElse.
        int rep = SoulDataHelper.get(player).map(d -> d.getReputation(clan)).orElse(0);
        // Replaces the whole offer list; m_6071_ repeats these same build, addOffers and payOut
        // steps, so a change to one path should be mirrored in the other.
        this.f_35261_ = com.talnolix.clan.ClanTrades.build(clan, rep);
        WritMarket.addOffers(player, clan, this.f_35261_); // standing writs, re-appended on every open
        WritMarket.payOut(player);
        this.m_7189_(player);
        // m_45301_ is overridden below, so this opens WalletMerchantMenu at level 1 instead of the
        // superclass menu.
        this.m_45301_(player, this.m_5446_(), 1);
    }

    // Client-side record of the last quartermaster clan talked to, and when.
    public static volatile String lastClientClan = "";
    /**
     * Milliseconds from System.currentTimeMillis, 0 until the first client-side use; both fields
     * are static, so one record is shared by every quartermaster, and volatile so another thread
     * reads the latest write.
     */
    public static volatile long lastClientTalk = 0L;

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Runs before the null check on the clan field, and depends only on the synced clanKey, so
        // it is recorded even when that field is null.
        if (this.m_9236_().m_5776_() && !clanKey().isEmpty()) {
            lastClientClan = clanKey();
            lastClientTalk = System.currentTimeMillis();
        }
        // Unbound, dead or m_35306_ cases get the plain superclass interaction with no offers
        // built.
        if (clan == null || !this.m_6084_() || this.m_35306_()) return super.m_6071_(player, hand);

        if (player.m_6144_()) {
            // Sneak-use lists a writ if it can, otherwise opens the clan's hunts screen.
            if (player instanceof ServerPlayer sp && !WritMarket.tryList(sp, this)) {
                com.talnolix.clan.Hunts.openScreen(sp, clan);
            }
            // Returns without calling the superclass, so a sneak-use never opens the trade screen.
            return InteractionResult.m_19078_(this.m_9236_().m_5776_());
        }

        if (player instanceof ServerPlayer sp) {
            // These names must match the "action" controller and its "greet" trigger in
            // registerControllers, or nothing plays.
            this.triggerAnim("action", "greet");
            int rep = SoulDataHelper.get(sp).map(d -> d.getReputation(clan)).orElse(0);
            this.f_35261_ = com.talnolix.clan.ClanTrades.build(clan, rep);
            WritMarket.addOffers(sp, clan, this.f_35261_);
            WritMarket.payOut(sp);
            // Runs on every non-sneaking server-side use of a bound quartermaster, before the
            // superclass handles the interaction.
            com.talnolix.clan.Recruitment.onQuartermaster(sp, clan);
        }
        return super.m_6071_(player, hand);
    }

    @Override
    protected void m_7604_() {
        // No vanilla trade generation: offers are built per interaction.
    }

    /** Opens the wallet merchant menu instead of the vanilla one. */
    @Override
    public void m_45301_(Player player, Component title, int level) {
        com.talnolix.economy.WalletMerchantMenu.open(this, player, title, level);
    }

    @Override
    public void m_6996_(MerchantOffer offer) {
        // The superclass runs first; WritMarket then gets the item from m_45368_, skipped whenever
        // m_20194_ returns null.
        super.m_6996_(offer);
        if (this.m_20194_() != null) {
            WritMarket.sold(this.m_20194_(), offer.m_45368_());
        }
    }

    @Override
    protected void m_8058_(MerchantOffer offer) {
    }

    @Override
    public boolean m_6785_(double dist) { return false; }

    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Writes the full id string and only when bound; DATA_CLAN itself is not written to the
        // tag.
        super.m_7380_(tag);
        if (clan != null) tag.m_128359_("Clan", clan.toString());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing "Clan" entry leaves the field unchanged; the path is pushed back into
        // DATA_CLAN from the field, and the display name is not set here.
        if (tag.m_128441_("Clan")) this.clan = ResourceLocation.m_135820_(tag.m_128461_("Clan"));
        if (this.clan != null) this.f_19804_.m_135381_(DATA_CLAN, this.clan.m_135815_());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks between the looping walk and idle animations depending on whether
        // the entity is moving.
        controllers.add(new AnimationController<>(this, "move", 5,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // Returns STOP, so this controller stays silent until triggerAnim fires its "greet"
        // animation.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("greet", GREET));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }
}
