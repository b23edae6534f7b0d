// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import com.google.common.collect.Multimap;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.*;

/**
 * Health and max health through attributes, absorption, effects, equipment per slot, and
 * hurt/heal/die with Forge's living events posted on the game bus.
 */
public abstract class LivingEntity extends net.minecraft.world.entity.Entity {
    private static final TagKey<DamageType> BYPASSES_ARMOR = tag("bypasses_armor");
    private static final TagKey<DamageType> BYPASSES_EFFECTS = tag("bypasses_effects");
    private static final TagKey<DamageType> BYPASSES_RESISTANCE = tag("bypasses_resistance");
    private static final TagKey<DamageType> BYPASSES_COOLDOWN = tag("bypasses_cooldown");
    private static final TagKey<DamageType> NO_IMPACT = tag("no_impact");

    private static TagKey<DamageType> tag(String id) { return TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation(id)); }

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;

    public float f_20883_, f_20884_;                                             // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_;                                             // yHeadRot, yHeadRotO
    protected boolean f_20899_;                                                  // jumping
    public float f_20900_, f_20901_, f_20902_;                                   // xxa, yya, zza
    public boolean f_20911_;                                                     // swinging
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;                 // swingingArm
    public int f_20913_;                                                         // swingTime
    public int f_20916_, f_20917_;                                               // hurtTime, hurtDuration
    public int f_20919_;                                                         // deathTime
    public float f_20920_, f_20921_;                                             // oAttackAnim, attackAnim
    public final WalkAnimationState f_267362_ = new WalkAnimationState();        // walkAnimation
    protected boolean f_20890_;                                                  // dead

    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable private Player lastHurtByPlayer;
    private int lastHurtByPlayerTime;
    private float lastHurt;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usingHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private boolean fallFlying;
    private int noJumpDelay;                                                     // ticks until the next jump from the ground
    private float speed;
    @Nullable private net.minecraft.core.BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        // A type with no default attributes falls back to the plain living set here; Minecraft has
        // no such fallback for a living type without registered attributes.
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        this.health = this.m_21233_();
        this.f_20885_ = this.m_146908_();
        this.m_274367_(0.6F);                                                   // maxUpStep, as every living entity's
    }

    /** The attributes every living entity has (Forge adds its own where registered). */
    public static AttributeSupplier.Builder m_21183_() {                        // createLivingAttributes
        AttributeSupplier.Builder b = AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
        return b.m_22266_(ForgeMod.SWIM_SPEED.get()).m_22266_(ForgeMod.NAMETAG_DISTANCE.get())
                .m_22266_(ForgeMod.ENTITY_GRAVITY.get()).m_22266_(ForgeMod.STEP_HEIGHT_ADDITION.get());
    }

    // ---------------------------------------------------------------- attributes and health

    public AttributeMap m_21204_() { return attributes; }                        // getAttributes
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); } // getAttribute
    @Nullable public AttributeInstance getAttribute(Attribute attribute) { return m_21051_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); } // getAttributeValue
    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); } // getAttributeBaseValue

    public float m_21223_() { return health; }                                   // getHealth
    public float getHealth() { return m_21223_(); }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(m_21233_(), health)); } // setHealth
    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); } // getMaxHealth
    public final float getMaxHealth() { return m_21233_(); }
    public boolean m_21224_() { return health <= 0.0F; }                         // isDeadOrDying
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; } // isAlive
    public float m_6103_() { return absorption; }                                // getAbsorptionAmount
    public float getAbsorptionAmount() { return m_6103_(); }
    public void m_7911_(float amount) { absorption = Math.max(0.0F, amount); }   // setAbsorptionAmount
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); } // getArmorValue

    public void m_5634_(float amount) {                                          // heal, as Forge: LivingHealEvent
        LivingHealEvent ev = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        amount = ev.getAmount();
        if (amount <= 0.0F) return;
        if (health > 0.0F) m_21153_(health + amount);
    }
    public void heal(float amount) { m_5634_(amount); }
    public void setHealth(float health) { m_21153_(health); }

    @Override
    public void m_20361_(Entity other) {                                         // restoreFrom
        super.m_20361_(other);
        if (!(other instanceof LivingEntity living)) return;
        attributes.m_22159_(living.attributes);
        activeEffects.clear();
        activeEffects.putAll(living.activeEffects);
        health = living.health;
        absorption = living.absorption;
    }

    /** What the game saves of a living thing: health, absorption, death time, fall flying, attributes and effects. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {                  // addAdditionalSaveData
        // Minecraft also saves HurtTime, HurtByTimestamp, the sleeping position and the brain
        // here; this stub does not write them.
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128379_("FallFlying", fallFlying);
        tag.m_128365_("Attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.m_19555_(new net.minecraft.nbt.CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
    }
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {                  // readAdditionalSaveData
        absorption = Math.max(0.0F, tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9)) attributes.load(tag.m_128437_("Attributes", 10));
        net.minecraft.nbt.ListTag effects = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance e = MobEffectInstance.m_19560_(effects.m_128728_(i));
            if (e != null) activeEffects.put(e.m_19544_(), e);
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20919_ = tag.m_128448_("DeathTime");
        fallFlying = tag.m_128471_("FallFlying");
    }

    // ---------------------------------------------------------------- hurt, as Forge's hooks do

    @Override
    public boolean m_6469_(DamageSource source, float amount) {                  // hurt
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        if (m_5803_()) m_5796_();
        boolean blocked = false;
        if (amount > 0.0F && m_21275_(source)) { // a raised shield takes the hit, as Forge's ShieldBlockEvent lets it
            ShieldBlockEvent block = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                if (block.shieldTakesDamage() && this instanceof Player && amount >= 3.0F) useItem.m_41622_(1 + (int) amount, this, e -> e.m_21190_(usingHand));
                amount -= block.getBlockedDamage();
                blocked = true;
            }
        }
        boolean fresh = true;
        if (f_19802_ > 10 && !source.m_269533_(BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living && !source.m_269533_(tag("no_anger"))) m_6703_(living);
        // Minecraft also credits the owner of a tamed animal that deals the damage as the player
        // who last hurt the entity; this stub does not.
        if (attacker instanceof Player player) { lastHurtByPlayerTime = 100; lastHurtByPlayer = player; }
        if (fresh) {
            m_5834_();
            // Knockback here comes from the direct entity and is skipped for no_impact sources;
            // Minecraft pushes away from the causing entity and skips only explosions.
            Entity direct = source.m_7640_();
            if (direct != null && !source.m_269533_(NO_IMPACT)) {
                double dx = direct.m_20185_() - m_20185_(), dz = direct.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
                m_147240_(0.4, dx, dz);
            }
        }
        // Minecraft first lets a totem of undying save the entity; no totem is checked here.
        if (m_21224_()) m_6667_(source);
        return !blocked || amount > 0.0F;
    }
    public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }

    // isDamageSourceBlocked: blocking with a shield, and the hit comes from in front.
    public boolean m_21275_(DamageSource source) {
        Vec3 from = source.m_7270_();
        // Minecraft lets arrows with a piercing level pass a raised shield; here they are blocked
        // like any other hit.
        if (from == null || !m_21254_() || source.m_269533_(tag("bypasses_shield"))) return false;
        Vec3 to = m_20182_().m_82546_(from).m_82541_();
        return new Vec3(to.f_82479_, 0.0, to.f_82481_).m_82526_(m_20252_(1.0F)) < 0.0;
    }

    // getVisibilityPercent: how much of the normal range another sees it from (sneaking, invisible under little armour),
    // then Forge's LivingVisibilityEvent.
    public double m_20968_(@Nullable Entity looker) {
        double v = m_6144_() ? 0.8 : 1.0;
        if (m_20145_()) {
            int worn = 0, slots = 0;
            for (ItemStack s : m_6168_()) { slots++; if (!s.m_41619_()) worn++; }
            // Minecraft also halves the value when the entity wears the head of the looker's kind
            // (skeleton, zombie, creeper, piglin); that step is absent here.
            v *= 0.7 * Math.max(slots == 0 ? 0 : (double) worn / slots, 0.1);
        }
        LivingEvent.LivingVisibilityEvent ev = new LivingEvent.LivingVisibilityEvent(this, looker, v);
        MinecraftForge.EVENT_BUS.post(ev);
        return Math.max(0.0, ev.getVisibilityModifier());
    }

    protected void m_6475_(DamageSource source, float amount) {                  // actuallyHurt
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float afterAbsorb = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorb));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorb);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        afterAbsorb = damage.getAmount();
        if (afterAbsorb > 0.0F) m_21153_(m_21223_() - afterAbsorb);
    }

    protected float m_21161_(DamageSource source, float amount) {                // getDamageAfterArmorAbsorb
        if (source.m_269533_(BYPASSES_ARMOR)) return amount;
        float armor = m_21230_(), toughness = (float) attributeOr(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float reduced = Math.max(armor * 0.2F, Math.min(armor - amount / f, 20.0F));
        return amount * (1.0F - reduced / 25.0F);
    }

    protected float m_6515_(DamageSource source, float amount) {                 // getDamageAfterMagicAbsorb
        if (source.m_269533_(BYPASSES_EFFECTS)) return amount;
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(BYPASSES_RESISTANCE)) {
            int level = (resistance.m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        // Protection enchantments do not lower the amount here; Minecraft applies them after
        // Resistance.
        return amount;
    }

    private double attributeOr(Attribute attribute) {
        AttributeInstance i = m_21051_(attribute);
        return i == null ? attribute.m_22082_() : i.m_22135_();
    }

    public void m_147240_(double strength, double x, double z) {                 // knockback, as Forge: LivingKnockBackEvent
        LivingKnockBackEvent ev = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        strength = ev.getStrength() * (1.0 - attributeOr(Attributes.f_22278_));
        if (strength <= 0.0) return;
        Vec3 v = m_20184_();
        Vec3 dir = new Vec3(ev.getRatioX(), 0.0, ev.getRatioZ()).m_82541_().m_82490_(strength);
        m_20334_(v.x / 2.0 - dir.x, m_20096_() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - dir.z);
    }

    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }           // getLastHurtByMob
    public int m_21213_() { return lastHurtByMobTimestamp; }                     // getLastHurtByMobTimestamp
    public void m_6703_(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = f_19797_; } // setLastHurtByMob
    public void m_6598_(@Nullable Player player) { lastHurtByPlayer = player; lastHurtByPlayerTime = f_19797_; } // setLastHurtByPlayer
    @Nullable public LivingEntity m_21214_() { return lastHurtMob; }             // getLastHurtMob
    public int m_21215_() { return lastHurtMobTimestamp; }                       // getLastHurtMobTimestamp
    public void m_21335_(Entity target) {                                        // setLastHurtMob
        lastHurtMob = target instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = f_19797_;
    }
    @Nullable public LivingEntity m_21232_() {                                   // getKillCredit
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public boolean hasLineOfSight(Entity other) { return m_142582_(other); }

    public boolean m_7327_(Entity target) { m_21335_(target); return false; }   // doHurtTarget
    /**
     * Minecraft refuses any player target on Peaceful difficulty; here only the target's own check
     * decides.
     */
    public boolean m_6779_(LivingEntity target) { return target.m_142066_(); }  // canAttack

    public boolean m_142582_(Entity other) {                                     // hasLineOfSight
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_()), to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ---------------------------------------------------------------- death, as Forge's hooks do

    public void m_6667_(DamageSource source) {                                   // die
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        LivingEntity killer = m_21232_();
        if (killer != null) killer.m_5993_(this, source);
        if (m_5803_()) m_5796_();
        // Minecraft drops loot only if the killing entity's killedEntity hook allows it, and may
        // then plant a wither rose; here drops follow on any server-side death.
        if (!m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
    }

    /** Something this entity killed. */
    public void m_5993_(Entity killed, DamageSource source) { }                  // awardKillScore

    protected void m_6668_(DamageSource source) {                                // dropAllDeathLoot, as Forge: LivingDropsEvent
        captureDrops(new ArrayList<>());
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        // Looting is always 0 here and the doMobLoot game rule is not read, unlike Minecraft.
        if (m_6125_()) { dropFromLootTable(recentlyHit); m_7472_(source, 0, recentlyHit); }
        m_5907_();
        m_21226_();
        Collection<ItemEntity> drops = captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, recentlyHit)))
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) { } // dropCustomDeathLoot

    /** Its type's table, entities/<type>, rolled with this entity, its position and the player who last hurt it. */
    protected void dropFromLootTable(boolean recentlyHit) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(m_6095_());
        if (type == null) return;
        // Minecraft also passes the damage source, the killing entities and the player's luck to
        // the roll; loot conditions on those see nothing here.
        Map<LootContextParam<?>, Object> params = new HashMap<>(Map.of(LootContextParams.f_81455_, this, LootContextParams.f_81460_, m_20182_()));
        if (recentlyHit && lastHurtByPlayer != null) params.put(LootContextParams.f_81456_, lastHurtByPlayer);
        level.m_7654_().lootTable(new ResourceLocation(type.m_135827_(), "entities/" + type.m_135815_())).getRandomItems(level, m_217043_(), params).forEach(this::m_19983_);
    }
    protected void m_5907_() { }                                                 // dropEquipment

    /** Experience goes straight to the player who last hurt it (no orbs in the stand-in). */
    protected void m_21226_() {                                                  // dropExperience
        if (!(m_9236_() instanceof ServerLevel)) return;
        if (!(lastHurtByPlayerTime > 0 && m_6149_())) return;
        LivingExperienceDropEvent ev = new LivingExperienceDropEvent(this, lastHurtByPlayer, m_213860_());
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        if (lastHurtByPlayer != null && ev.getDroppedExperience() > 0) lastHurtByPlayer.m_6756_(ev.getDroppedExperience());
    }

    public int m_213860_() { return 0; }                                         // getExperienceReward
    public boolean m_6149_() { return !m_6162_(); }                              // shouldDropExperience
    protected boolean m_6125_() { return !m_6162_(); }                           // shouldDropLoot
    public boolean m_6162_() { return false; }                                   // isBaby

    protected void m_6153_() {                                                   // tickDeath
        ++f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); } // kill

    // ---------------------------------------------------------------- effects

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); } // hasEffect
    public boolean hasEffect(MobEffect effect) { return m_21023_(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); } // getEffect
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); } // getActiveEffects
    public Collection<MobEffectInstance> getActiveEffects() { return m_21220_(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; } // getActiveEffectsMap

    public final boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); } // addEffect
    public final boolean addEffect(MobEffectInstance instance) { return m_7292_(instance); }
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) { return m_147207_(instance, source); }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) { // addEffect
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            if (!m_9236_().f_46443_) instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
            return true;
        }
        if (old.m_19558_(instance)) {
            if (!m_9236_().f_46443_) {
                old.m_19544_().m_6386_(this, attributes, old.m_19564_());
                old.m_19544_().m_6385_(this, attributes, old.m_19564_());
            }
            return true;
        }
        return false;
    }

    public boolean m_7301_(MobEffectInstance instance) {                         // canBeAffected, as Forge: Applicable
        MobEffectEvent.Applicable ev = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(ev);
        if (ev.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) return ev.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        if (m_6336_() == MobType.f_21641_) {
            MobEffect e = instance.m_19544_();
            return e != MobEffects.f_19605_ && e != MobEffects.f_19614_;
        }
        return true;
    }

    public boolean m_21195_(MobEffect effect) {                                  // removeEffect
        // No MobEffectEvent.Remove is posted first, so Forge listeners cannot keep the effect;
        // removeAllEffects skips the event too.
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        if (!m_9236_().f_46443_) effect.m_6386_(this, attributes, removed.m_19564_());
        return true;
    }

    public boolean removeEffect(MobEffect effect) { return m_21195_(effect); }

    public boolean m_21219_() {                                                  // removeAllEffects
        if (m_9236_().f_46443_) return false;
        boolean any = false;
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) any |= m_21195_(effect);
        return any;
    }

    protected void m_21217_() {                                                  // tickEffects
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(instance.m_19544_()) != instance) continue;
            // When a hidden weaker instance takes over, Minecraft re-applies attribute modifiers
            // through this callback; the empty one here leaves the old modifiers in place.
            if (!instance.m_19552_(this, () -> { })) {
                if (!m_9236_().f_46443_ && !MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance))) {
                    activeEffects.remove(instance.m_19544_());
                    instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
                }
            }
        }
    }

    public MobType m_6336_() { return MobType.f_21640_; }                        // getMobType
    public boolean m_21222_() { return m_6336_() == MobType.f_21641_; }          // isInvertedHealAndHarm
    public boolean m_6040_() { return m_6336_() == MobType.f_21644_; }           // canBreatheUnderwater
    public boolean m_6126_() { return false; }                                   // isSensitiveToWater

    // ---------------------------------------------------------------- equipment

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); } // getItemBySlot
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); } // setItemSlot
    public Iterable<ItemStack> m_6168_() {                                       // getArmorSlots
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) out.add(m_6844_(slot));
        return out;
    }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); } // getItemInHand
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); } // setItemInHand
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }     // getMainHandItem
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }      // getOffhandItem
    public void m_21166_(EquipmentSlot slot) { }                                 // broadcastBreakEvent: animation only
    public void m_21190_(InteractionHand hand) { }                               // broadcastBreakEvent: animation only
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }                   // getMainArm
    public void m_7938_(Entity item, int count) { }                              // take: pickup animation only

    /** Items worn or held change their attribute modifiers on the entity. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.f_41583_), now = m_6844_(slot);
            // Forge posts LivingEquipmentChangeEvent for each changed slot; none is posted here.
            if (ItemStack.m_41728_(now, last)) continue;
            if (!last.m_41619_()) attributes.m_22161_(last.m_41638_(slot));
            if (!now.m_41619_()) attributes.m_22178_(now.m_41638_(slot));
            lastEquipment.put(slot, now.m_41777_());
        }
    }

    // ---------------------------------------------------------------- using items and swinging

    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }         // swing
    public void m_21011_(InteractionHand hand, boolean broadcast) {              // swing
        // This stub restarts the swing on every call and ignores broadcast; Minecraft restarts it
        // only once half the swing has passed (or it has not begun) and sends the animation from a
        // server.
        f_20913_ = -1;
        f_20911_ = true;
        f_20912_ = hand;
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }                     // isUsingItem
    public ItemStack m_21211_() { return useItem; }                              // getUseItem
    public int m_21212_() { return useItemRemaining; }                           // getUseItemRemainingTicks
    public InteractionHand m_7655_() { return usingHand; }                       // getUsedItemHand

    public void m_6672_(InteractionHand hand) {                                  // startUsingItem
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start ev = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        useItem = stack;
        usingHand = hand;
        // Forge abandons the use when the Start event leaves a duration of 0 or less; here that
        // duration is stored, so use still starts.
        useItemRemaining = ev.getDuration();
    }

    public void m_5810_() {                                                      // stopUsingItem
        // Minecraft posts Stop only from releaseUsingItem, which also lets the item act on release
        // (a bow firing); here every stop posts it and the item never acts.
        if (!useItem.m_41619_()) MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining));
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    public boolean m_21254_() {                                                  // isBlocking
        return m_6117_() && useItem.m_41780_() == UseAnim.BLOCK && useItem.m_41779_() - useItemRemaining >= 5;
    }

    private void updatingUsingItem() {
        if (!m_6117_()) return;
        if (!ItemStack.m_41728_(m_21120_(usingHand), useItem)) { m_5810_(); return; }
        LivingEntityUseItemEvent.Tick tick = new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
        useItemRemaining = MinecraftForge.EVENT_BUS.post(tick) ? -1 : tick.getDuration();
        if (useItemRemaining > 0) useItemRemaining--;
        // Unlike Minecraft, the item's per-tick use hook is never called, and an item that acts on
        // release, such as a crossbow, is still finished when the count reaches 0.
        if (useItemRemaining == 0 && !m_9236_().f_46443_) {
            ItemStack copy = useItem.m_41777_();
            ItemStack result = useItem.m_41671_(m_9236_(), this);
            LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, copy, 0, result);
            MinecraftForge.EVENT_BUS.post(finish);
            if (finish.getResultStack() != useItem) m_21008_(usingHand, finish.getResultStack());
            useItem = ItemStack.f_41583_;
            useItemRemaining = 0;
        } else if (useItemRemaining < 0) {
            m_5810_();
        }
    }

    /** Eating: the food's effects apply and one item is used up. */
    public ItemStack m_5584_(Level level, ItemStack food) {                      // eat
        net.minecraft.world.food.FoodProperties props = food.getFoodProperties(this);
        if (props != null && !level.f_46443_)
            for (com.mojang.datafixers.util.Pair<MobEffectInstance, Float> e : props.m_38749_())
                if (e.getFirst() != null && level.f_46441_.m_188501_() < e.getSecond()) m_7292_(new MobEffectInstance(e.getFirst()));
        // A stack that is not edible still loses one item here; Minecraft eats and shrinks only an
        // edible stack.
        if (!(this instanceof Player p && p.m_150110_().f_35937_)) food.m_41774_(1);
        return food;
    }

    // ---------------------------------------------------------------- sounds: none in the stand-in

    @Nullable protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) { return null; } // getHurtSound
    @Nullable protected net.minecraft.sounds.SoundEvent m_5592_() { return null; } // getDeathSound
    protected float m_6121_() { return 1.0F; }                                   // getSoundVolume
    public float m_6100_() {                                                     // getVoicePitch
        return (m_217043_().m_188501_() - m_217043_().m_188501_()) * 0.2F + (m_6162_() ? 1.5F : 1.0F);
    }

    // ---------------------------------------------------------------- flying, sleeping, climbing

    public boolean m_21255_() { return fallFlying; }                             // isFallFlying
    protected void setFallFlying(boolean v) { fallFlying = v; }
    public boolean m_5803_() { return sleepingPos != null; }                     // isSleeping
    public Optional<net.minecraft.core.BlockPos> m_21257_() { return Optional.ofNullable(sleepingPos); } // getSleepingPos
    public void m_5802_(net.minecraft.core.BlockPos pos) {                       // startSleeping
        // Minecraft also dismounts the sleeper, marks the bed occupied and stops its motion; this
        // stub only sets the pose, the sleeping position and the place.
        m_20124_(Pose.SLEEPING);
        sleepingPos = pos;
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5);
    }
    public void m_5796_() { sleepingPos = null; m_20124_(Pose.STANDING); }       // stopSleeping
    private static final TagKey<net.minecraft.world.level.block.Block> CLIMBABLE = TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("climbable"));
    public boolean m_6147_() { return !m_5833_() && m_9236_().m_8055_(m_20183_()).m_204336_(CLIMBABLE); } // onClimbable: the block at the feet is #minecraft:climbable

    // ---------------------------------------------------------------- rotation

    @Override public float m_6080_() { return f_20885_; }                        // getYHeadRot
    @Override public void m_5616_(float rot) { f_20885_ = rot; }                 // setYHeadRot
    @Override public void m_5618_(float rot) { f_20883_ = rot; }                 // setYBodyRot
    public void m_6862_(boolean jumping) { f_20899_ = jumping; }                 // setJumping

    /** A jump from the ground: up at 0.42 (more with Jump Boost), forward by 0.2 more while sprinting. */
    protected void m_6135_() {                                                   // jumpFromGround
        MobEffectInstance boost = m_21124_(MobEffects.f_19603_);
        Vec3 v = m_20184_();
        // The block jump factor (0.5 on honey) is not applied and Forge's LivingJumpEvent is not
        // posted, unlike Minecraft.
        m_20334_(v.x, 0.42 + (boost == null ? 0.0 : 0.1 * (boost.m_19564_() + 1)), v.z);
        if (m_20142_()) {
            double yaw = m_146908_() * Math.PI / 180.0;
            m_20256_(m_20184_().m_82520_(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
        f_19812_ = true;                                                         // hasImpulse
    }

    /** A jump in water or lava lifts by 0.04 (times Forge's swim speed). */
    protected void m_206360_(TagKey<net.minecraft.world.level.material.Fluid> fluid) { // jumpInLiquid, as Forge's jumpInFluid
        m_20256_(m_20184_().m_82520_(0.0, 0.04 * attributeOr(ForgeMod.SWIM_SPEED.get()), 0.0));
    }

    // ---------------------------------------------------------------- falling and teleporting

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { // causeFallDamage, as Forge: LivingFallEvent
        LivingFallEvent ev = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(ev)) return false;
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        // Types in #fall_damage_immune still take damage here; Minecraft gives them none.
        int damage = (int) Math.ceil((ev.getDistance() - 3.0F - (jump == null ? 0.0F : jump.m_19564_() + 1)) * ev.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    /** Moves to the place; the stand-in knows no blocks that could be in the way. */
    public boolean m_20984_(double x, double y, double z, boolean particles) {   // randomTeleport
        m_6021_(x, y, z);
        return true;
    }

    // ---------------------------------------------------------------- ticking

    public boolean m_21515_() { return !m_9236_().f_46443_; }                    // isEffectiveAi
    public float m_6113_() { return speed; }                                     // getSpeed
    public void m_7910_(float speed) { this.speed = speed; }                     // setSpeed
    protected void m_6140_() { }                                                 // serverAiStep
    @Override public boolean m_6094_() { return m_6084_() && !m_5833_() && !m_6147_(); } // isPushable: alive, not a spectator, not on a ladder
    protected void m_6138_() {                                                   // pushEntities: pushes apart from each pushable entity its box meets
        // Minecraft also applies the maxEntityCramming rule and team collision rules when pushing;
        // neither is checked here.
        for (Entity e : m_9236_().m_6249_(this, m_20191_(), e -> e.m_6094_())) m_7324_(e);
    }
    protected void m_7324_(Entity other) { other.m_7334_(this); }               // doPush

    @Override
    public void m_8119_() {                                                      // tick, as Forge: LivingTickEvent first
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        updatingUsingItem();
        // Minecraft runs aiStep until the entity is removed, so a dying mob still moves; here
        // aiStep stops once health reaches 0.
        if (!m_21224_()) m_8107_();
        if (!m_9236_().f_46443_) detectEquipmentUpdates();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        // The swing always lasts 6 ticks here; Minecraft shortens it with Haste and lengthens it
        // with Mining Fatigue.
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        f_20920_ = f_20921_;
        f_20921_ = f_20911_ ? f_20913_ / 6.0F : 0.0F;
        for (Entity passenger : m_20197_()) m_7332_(passenger);                  // its riders where it now carries them, as after a vehicle's tick
    }

    @Override
    public void m_6075_() {                                                      // baseTick
        super.m_6075_();
        if (m_6084_() && !m_9236_().f_46443_) {
            boolean canBreathe = !m_5842_() || m_6040_() || m_21023_(MobEffects.f_19608_);
            LivingBreatheEvent ev = new LivingBreatheEvent(this, canBreathe, 1, 4);
            MinecraftForge.EVENT_BUS.post(ev);
            if (!ev.canBreathe()) {
                m_20301_(m_20146_() - ev.getConsumeAirAmount());
                if (m_20146_() <= -20) { m_20301_(0); m_6469_(m_269291_().m_269063_(), 2.0F); }
            } else if (m_20146_() < m_6062_()) {
                m_20301_(Math.min(m_6062_(), m_20146_() + ev.getRefillAirAmount()));
            }
        }
        if (m_21224_()) m_6153_();
        if (f_20916_ > 0) --f_20916_;
        if (f_19802_ > 0) --f_19802_;
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        m_21217_();
    }

    @Override protected void belowWorld() { m_6469_(m_269291_().m_269341_(), 4.0F); } // onBelowWorld: the void hurts

    public void m_8107_() {                                                      // aiStep
        if (noJumpDelay > 0) noJumpDelay--;
        if (m_21515_()) m_6140_();
        // jumping: in water (deeper than a touch, not standing in shallows) or lava it swims up, else from the ground
        if (f_20899_ && !(this instanceof Player p && p.m_150110_().f_35935_)) { // isAffectedByFluids: not a player flying
            double depth = m_20077_() ? m_204036_(FluidTags.f_13132_) : m_204036_(FluidTags.f_13131_);
            boolean deep = m_20069_() && depth > 0.0, shallow = m_20096_() && depth <= m_20204_();
            if (deep && !shallow) m_206360_(FluidTags.f_13131_);
            else if (m_20077_() && !shallow) m_206360_(FluidTags.f_13132_);
            else if (m_20096_() && noJumpDelay == 0) { m_6135_(); noJumpDelay = 10; }
        } else noJumpDelay = 0;
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        if (!m_9236_().f_46443_) {
            if (m_146890_() && m_142079_() && f_19797_ % 40 == 0) m_6469_(m_269291_().m_269109_(), 1.0F);
            m_6138_();
        }
    }

    /**
     * Applies the motion of this tick (a move every tick, even a still one), then drag spends it. What has gravity and
     * is off the ground after the move falls, as in the game: its vertical motion loses Forge's entity gravity (0.08;
     * 0.01 falling with slow falling, which keeps no fall distance) and air drag (0.98) slows it; in water or lava it
     * sinks slowly; levitation lifts it instead. Where another side moves the entity (a player, on the server), its
     * motion is spent alike once it has gone there.
     */
    public void m_7023_(Vec3 input) {                                            // travel
        // The input argument is ignored, so xxa, yya, zza and speed never push the entity;
        // Minecraft turns them into acceleration before moving. Horizontal motion keeps 0.6 a tick
        // here, where Minecraft keeps block friction times 0.91 on the ground (0.546 on most
        // blocks) and 0.91 in the air.
        if (m_20159_()) { m_20256_(Vec3.f_82478_); return; }                     // a passenger goes where its vehicle puts it (rideTick)
        if (m_6109_()) {
            Vec3 v = m_20184_();
            m_6478_(MoverType.SELF, v.m_82556_() < 1.0E-7 ? Vec3.f_82478_ : v);
        } else if (f_19864_) return;                                             // hurtMarked: not yet sent to the client
        Vec3 v = m_20184_();
        double y = v.y * 0.6;
        MobEffectInstance lift = m_21124_(MobEffects.f_19620_);
        if (falls() && lift != null) y = (v.y + (0.05 * (lift.m_19564_() + 1) - v.y) * 0.2) * 0.98;
        else if (falls() && !m_20096_()) {
            boolean slow = v.y <= 0.0 && m_21023_(MobEffects.f_19591_);
            if (slow) m_183634_();
            double g = attributeOr(ForgeMod.ENTITY_GRAVITY.get()) - (slow ? 0.07 : 0.0);
            y = m_20069_() || m_20077_() ? v.y * 0.8 - g / 16.0 : (v.y - g) * 0.98;
        }
        Vec3 slowed = new Vec3(v.x * 0.6, y, v.z * 0.6);
        m_20256_(slowed.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : slowed);
    }

    /** Has gravity: not isNoGravity, not a flying mob (a FlyingMob, one with a flying move control), not a player flying. */
    private boolean falls() {
        return !m_20068_() && !(this instanceof FlyingMob) && !(this instanceof Mob m && m.f_21342_ instanceof net.minecraft.world.entity.ai.control.FlyingMoveControl)
                && !(this instanceof Player p && p.m_150110_().f_35935_);
    }
}
