// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

/** Inventory, abilities, experience, food, cooldowns and the attack of a player. */
public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    /** Forge: the persistent-data key whose contents survive death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;                                         // inventoryMenu
    public AbstractContainerMenu f_36096_;                                       // containerMenu
    public int f_36078_;                                                         // experienceLevel
    public int f_36079_;                                                         // totalExperience
    public float f_36080_;                                                       // experienceProgress
    protected int f_36110_;                                                      // sleepCounter
    private int attackStrengthTicker;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    @Nullable private Component displayname;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = this.f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {                        // createAttributes
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_)
                .m_22266_(ForgeMod.BLOCK_REACH.get()).m_22266_(ForgeMod.ENTITY_REACH.get());
    }

    /** What the game saves of a player beyond a living thing: inventory, selected slot, experience, food and abilities. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {                  // addAdditionalSaveData
        // Minecraft also saves the sleep timer, score, ender chest items, experience seed and walk
        // speed, which this stub leaves out.
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128350_("XpP", f_36080_);
        foodData.m_38719_(tag);
        net.minecraft.nbt.CompoundTag a = new net.minecraft.nbt.CompoundTag();
        a.m_128379_("invulnerable", abilities.f_35934_); a.m_128379_("flying", abilities.f_35935_);
        a.m_128379_("mayfly", abilities.f_35936_); a.m_128379_("instabuild", abilities.f_35937_);
        a.m_128379_("mayBuild", abilities.f_35938_); a.m_128350_("flySpeed", abilities.m_35942_());
        tag.m_128365_("abilities", a);
    }
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {                  // readAdditionalSaveData
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36080_ = tag.m_128457_("XpP");
        foodData.m_38715_(tag);
        // Minecraft reads the speeds only when a numeric flySpeed key exists; here an abilities
        // tag without one leaves the fly speed at 0.
        if (tag.m_128425_("abilities", 10)) {
            net.minecraft.nbt.CompoundTag a = tag.m_128469_("abilities");
            abilities.f_35934_ = a.m_128471_("invulnerable"); abilities.f_35935_ = a.m_128471_("flying");
            abilities.f_35936_ = a.m_128471_("mayfly"); abilities.f_35937_ = a.m_128471_("instabuild");
            abilities.f_35938_ = a.m_128471_("mayBuild"); abilities.m_35943_(a.m_128457_("flySpeed"));
        }
    }

    public Inventory m_150109_() { return inventory; }                           // getInventory
    public Inventory getInventory() { return m_150109_(); }
    public Abilities m_150110_() { return abilities; }                           // getAbilities
    public FoodData m_36324_() { return foodData; }                              // getFoodData
    public FoodData getFoodData() { return m_36324_(); }
    public ItemCooldowns m_36335_() { return cooldowns; }                        // getCooldowns
    public GameProfile m_36316_() { return gameProfile; }                        // getGameProfile
    public GameProfile getGameProfile() { return m_36316_(); }

    /**
     * Fixed false here; in Minecraft each player class reports its own game mode.
     */
    public boolean m_7500_() { return false; }                                   // isCreative
    @Override public HumanoidArm m_5737_() { return mainArm; }                   // getMainArm
    @Override protected float m_6380_(Pose pose, EntityDimensions dims) {        // getEyeHeight(pose, dims)
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }
    /** isControlledByLocalInstance: a player's client moves it, so the server moves only a player with no client here (a joined one). */
    @Override public boolean m_6109_() {
        return !m_9236_().f_46443_ && net.minecraftforge.network.simple.SimpleChannel.clientPlayer.get() != this;
    }

    // ---------------------------------------------------------------- names

    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); } // getName

    @Override
    public Component m_5446_() {                                                 // getDisplayName
        // Minecraft also wraps the name in team formatting, prefixes, suffixes and hover text;
        // this stub returns the event's name bare.
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    /** Forge: asks PlayerEvent.NameFormat for the name shown for this player. */
    public void refreshDisplayName() {
        PlayerEvent.NameFormat ev = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(ev);
        displayname = ev.getDisplayname();
    }

    @Override public String m_6302_() { return gameProfile.getName(); }          // getScoreboardName

    @Override public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.PLAYERS; } // getSoundSource
    public void m_5661_(Component message, boolean actionBar) { }                // displayClientMessage
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { } // playNotifySound
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { m_6330_(sound, source, volume, pitch); }

    // ---------------------------------------------------------------- equipment through the inventory

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {                               // getItemBySlot
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {                   // setItemSlot
        // Minecraft also runs its equip handling, which can play the equip sound; this stub only
        // stores the stack.
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    @Override public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; } // getArmorSlots

    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); } // addItem

    @Nullable public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) { // drop, as Forge: ItemTossEvent (cancelled: nothing lands, the stack is gone)
        captureDrops(new java.util.ArrayList<>());
        ItemEntity item = m_7197_(stack, false, includeThrower);
        captureDrops(null);
        if (item == null || MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.item.ItemTossEvent(item, this))) return null;
        if (!m_9236_().f_46443_) m_9236_().m_7967_(item);
        return item;
    }
    @Nullable public ItemEntity drop(ItemStack stack, boolean includeThrower) { return m_36176_(stack, includeThrower); }

    @Nullable
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrower) { // drop
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        // includeThrower is ignored; Minecraft records the player as the item's thrower when it is
        // true.
        item.m_32010_(40);
        if (dropAround) {
            float f = m_217043_().m_188501_() * 0.5F, a = m_217043_().m_188501_() * (float) (Math.PI * 2);
            item.m_20334_(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            net.minecraft.world.phys.Vec3 look = m_20154_();
            // Minecraft adds a small random spread to this throw; here the motion is the bare look
            // direction.
            item.m_20334_(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        if (captureDrops() != null) captureDrops().add(item);
        else m_9236_().m_7967_(item);
        return item;
    }

    /**
     * Minecraft drops the inventory only when the keepInventory game rule is off, removing
     * vanishing-cursed items first; there is no such check here.
     */
    @Override protected void m_5907_() { inventory.m_36071_(); }                 // dropEquipment

    /** A right click on an entity, as Forge: EntityInteract first, then the entity's interact, else the held item's. */
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, InteractionHand hand) { // interactOn
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (m_5833_()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_()) return result;
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || !(entity instanceof LivingEntity living)) return net.minecraft.world.InteractionResult.PASS;
        result = stack.m_41720_().m_6880_(stack, this, living, hand);
        if (result.m_19077_() && stack.m_41619_()) m_21008_(hand, ItemStack.f_41583_);
        return result;
    }

    // ---------------------------------------------------------------- hunger, experience, abilities

    /** causeFoodExhaustion; Tough As Nails (present here) counts the same exhaustion toward thirst. */
    public void m_36399_(float exhaustion) {
        if (abilities.f_35934_ || m_9236_().f_46443_) return;
        foodData.m_38703_(exhaustion);
        toughasnails.api.thirst.ThirstHelper.addExhaustion(this, exhaustion);
    }
    public boolean m_36391_(boolean canAlwaysEat) { return abilities.f_35934_ || canAlwaysEat || foodData.m_38721_(); } // canEat
    public void m_6885_() { }                                                    // onUpdateAbilities: only tells the client

    public int m_36323_() {                                                      // getXpNeededForNextLevel
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    public void m_6756_(int points) {                                            // giveExperiencePoints, as Forge: XpChange
        PlayerXpEvent.XpChange ev = new PlayerXpEvent.XpChange(this, points);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        points = ev.getAmount();
        f_36080_ += (float) points / m_36323_();
        f_36079_ = Math.max(0, Math.min(Integer.MAX_VALUE, f_36079_ + points));
        while (f_36080_ < 0.0F) {
            float have = f_36080_ * m_36323_();
            if (f_36078_ > 0) { m_6749_(-1); f_36080_ = 1.0F + have / m_36323_(); }
            else { m_6749_(-1); f_36080_ = 0.0F; }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    public void m_6749_(int levels) {                                            // giveExperienceLevels, as Forge: LevelChange
        PlayerXpEvent.LevelChange ev = new PlayerXpEvent.LevelChange(this, levels);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        // Minecraft plays a level-up sound when a gain lands on a multiple of 5; this stub plays
        // none.
        f_36078_ += ev.getLevels();
        if (f_36078_ < 0) { f_36078_ = 0; f_36080_ = 0.0F; f_36079_ = 0; }
    }

    // ---------------------------------------------------------------- flying, sleeping

    public void m_36320_() { setFallFlying(true); }                              // startFallFlying
    public void m_36321_() { setFallFlying(false); }                             // stopFallFlying
    public int m_36318_() { return f_36110_; }                                   // getSleepTimer

    public void m_6145_(boolean wakeImmediately, boolean updateLevelForSleeping) { // stopSleepInBed
        // updateLevelForSleeping is ignored; Minecraft uses it on the server to update the level's
        // list of sleeping players.
        m_5796_();
        f_36110_ = wakeImmediately ? 0 : 100;
    }

    // ---------------------------------------------------------------- menus

    public OptionalInt m_5893_(@Nullable MenuProvider provider) { return OptionalInt.empty(); } // openMenu
    public void m_7662_(int id, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) { } // sendMerchantOffers
    public void m_6915_() { f_36096_ = f_36095_; }                               // closeContainer

    // ---------------------------------------------------------------- attacking and hurting

    public float m_36333_() { return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0); } // getCurrentItemAttackStrengthDelay
    public float m_36403_(float partial) { return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partial) / m_36333_())); } // getAttackStrengthScale
    public void m_36334_() { attackStrengthTicker = 0; }                         // resetAttackStrengthTicker

    /** A melee hit with the attack damage, scaled by how charged the attack is; one that lands calls the held stack's hurtEnemy. */
    public void m_5706_(Entity target) {                                         // attack
        // Unlike Minecraft with Forge, there is no AttackEntityEvent, critical hit, sweep,
        // enchantment bonus or fire aspect, and a sprint knockback neither ends the sprint nor
        // slows the player.
        if (!target.m_6097_()) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        float scale = m_36403_(0.5F);
        damage *= 0.2F + scale * scale * 0.8F;
        m_36334_();
        if (damage <= 0.0F) return;
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) {
            if (target instanceof LivingEntity living) {
                double knock = m_20142_() && scale > 0.9F ? 1.0 : 0.0;
                if (knock > 0.0) living.m_147240_(knock * 0.5, Math.sin(m_146908_() * Math.PI / 180.0), -Math.cos(m_146908_() * Math.PI / 180.0));
            }
            m_21335_(target);
            ItemStack held = m_21205_();
            if (!m_9236_().f_46443_ && !held.m_41619_() && target instanceof LivingEntity living) {
                held.m_41640_(living, this);
                if (held.m_41619_()) m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);   // worn out
            }
            m_36399_(0.1F);
        }
    }

    public void m_36384_(boolean sprinting) {                                    // disableShield
        // Always disables the shield; Minecraft does so only by chance, likelier when sprinting,
        // so sprinting is ignored here.
        m_36335_().m_41524_(m_21211_().m_41720_(), 100);
        m_5810_();
    }

    /** actuallyHurt: a hit that takes health also tires the player by its damage type's exhaustion. */
    @Override
    protected void m_6475_(DamageSource source, float amount) {
        float health = m_21223_();
        super.m_6475_(source, amount);
        if (m_21223_() < health && source.m_269150_() != null) m_36399_(source.m_269150_().exhaustion());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {                  // hurt
        // Minecraft also scales difficulty-dependent damage by the difficulty, down to nothing on
        // peaceful; here the amount passes on unchanged.
        if (abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;
        if (m_21224_()) return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { // causeFallDamage: none for a player that may fly
        return !abilities.f_35936_ && super.m_142535_(distance, multiplier, source);
    }

    public float m_36281_(BlockState state) { return getDigSpeed(state, null); } // getDestroySpeed

    /** Forge: the dig speed for a block, from the held item and the player's state. */
    public float getDigSpeed(BlockState state, @Nullable BlockPos pos) {
        // Minecraft with Forge also applies efficiency, haste, mining fatigue and aqua affinity
        // and posts PlayerEvent.BreakSpeed; none of that happens here, and pos is unused.
        float speed = inventory.m_36056_().m_41691_(state);
        if (m_20069_()) speed /= 5.0F;
        if (!m_20096_()) speed /= 5.0F;
        return speed;
    }

    public boolean m_36298_(BlockState state) {                                  // hasCorrectToolForDrops, as Forge: HarvestCheck
        boolean ok = !state.m_60834_() || inventory.m_36056_().m_41735_(state);
        PlayerEvent.HarvestCheck ev = new PlayerEvent.HarvestCheck(this, state, ok);
        MinecraftForge.EVENT_BUS.post(ev);
        return ev.canHarvest();
    }
    public boolean hasCorrectToolForDrops(BlockState state) { return m_36298_(state); }

    @Override
    public ItemStack m_5584_(Level level, ItemStack food) {                      // eat
        foodData.m_38712_(food.m_41720_(), food, this);
        return super.m_5584_(level, food);
    }

    // ---------------------------------------------------------------- ticking

    @Override
    public void m_8119_() {                                                      // tick, as Forge: PlayerTickEvent START and END around it
        // rideTick first, as the level runs it before the player's own tick: on the server a sneaking rider tries to stop riding (wantsToStopRiding)
        if (!m_9236_().f_46443_ && m_6144_() && m_20159_()) { m_8127_(); m_20260_(false); }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        super.m_8119_();
        attackStrengthTicker++;
        cooldowns.m_41518_();
        if (m_5803_()) { if (f_36110_ < 100) f_36110_++; }
        else if (f_36110_ > 0 && ++f_36110_ >= 110) f_36110_ = 0;
        if (!m_9236_().f_46443_) foodData.m_38710_(this);
        // inventory.tick(): every carried stack gets its inventoryTick
        for (int i = 0; i < inventory.f_35974_.size(); i++) inventory.f_35974_.get(i).m_41666_(m_9236_(), this, i, inventory.f_35977_ == i);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    /** aiStep, then the entities within reach (its box grown 1 across, 0.5 up and down) are touched: item pickup. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        // While riding, Minecraft also includes the vehicle's grown box; this stub uses only the
        // player's own box.
        if (m_21223_() > 0.0F && !m_5833_())
            for (net.minecraft.world.entity.Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), e -> true)) if (!e.m_213877_()) e.m_6123_(this);
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE;
    }
}
