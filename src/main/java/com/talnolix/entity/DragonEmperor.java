/*
 * Runs a world boss that fights through synced action states, halts at half health for a 200-tick
 * chant, and then turns into a larger, stronger calamity form. Each server tick refreshes the boss
 * bar and then hands control to exactly one branch: the chant, departure, starting the chant, or
 * attacks. Subclasses supply the attacks through tickPower, chooseAttack and tickAttack, while
 * this base owns the action countdown. The action byte and the calamity flag are synced entity
 * data, so the client animation controllers and the size calculation read the same state the
 * server sets.
 */
package com.talnolix.entity;

import com.talnolix.config.SoulConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base for the dragon emperor world bosses: a boss bar shown to nearby players,
 * the chant at half health that turns the boss into its calamity form, and
 * shared helpers for the attacks of each emperor.
 */
public abstract class DragonEmperor extends Monster implements GeoEntity, WorldBossEntity {

    public static final int ACTION_NONE = 0;
    public static final int ACTION_CAST = 1;
    public static final int ACTION_RUSH = 2;
    public static final int ACTION_INVOKE = 3;
    public static final int ACTION_CHANT = 4;

    /**
     * Holds one of the ACTION_ codes as a byte; synced so the "move" animation controller can pick
     * the matching loop.
     */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.m_135353_(DragonEmperor.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> DATA_CALAMITY =
            SynchedEntityData.m_135353_(DragonEmperor.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation CAL_IDLE = RawAnimation.begin().thenLoop("calamity_idle");
    private static final RawAnimation CAL_WALK = RawAnimation.begin().thenLoop("calamity_walk");
    private static final RawAnimation CAST = RawAnimation.begin().thenLoop("cast");
    private static final RawAnimation RUSH = RawAnimation.begin().thenLoop("rush");
    private static final RawAnimation INVOKE = RawAnimation.begin().thenLoop("invoke");
    private static final RawAnimation CHANT = RawAnimation.begin().thenLoop("chant");
    private static final RawAnimation SWING = RawAnimation.begin().thenPlay("swing");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("roar");

    public static final int CHANT_TICKS = 200;
    public static final int CHANT_LINES = 4;

    protected static final double BAR_RANGE = 72.0;
    protected static final double TELL_RANGE = 96.0;
    protected static final double BLAST_RANGE = 10.0;

    /**
     * Fixed modifier ids let boost detect a modifier that is already on the attribute, so the
     * calamity bonus is never stacked.
     */
    private static final UUID CALAMITY_SPEED = UUID.fromString("7b2f1d40-25a1-4c3e-9d11-0a5e5c1b2501");
    private static final UUID CALAMITY_DAMAGE = UUID.fromString("7b2f1d40-25a1-4c3e-9d11-0a5e5c1b2502");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    protected final ServerBossEvent bossBar;
    private final String key;
    private final BossEvent.BossBarColor color;

    /**
     * Server-side countdown for the current action; setAction sets it together with the synced
     * action byte.
     */
    protected int actionTicks = 0;
    private boolean chantDone = false;
    private long departAt = 0L;
    /**
     * Starts far in the past so the very first blocked hit during the chant always shows feedback.
     */
    private int lastBlockedTick = -100;

    protected DragonEmperor(EntityType<? extends Monster> type, Level level, String key, BossEvent.BossBarColor color) {
        super(type, level);
        this.key = key;
        this.color = color;
        // The bar starts with the plain name and this emperor's colour; updateBar retitles and
        // recolours it every 10 ticks.
        this.bossBar = new ServerBossEvent(
                Component.m_237115_("entity.shadowslave." + key), color, BossEvent.BossBarOverlay.NOTCHED_20);
        this.f_21364_ = 400;
        this.m_21530_();
    }

    public String key() {
        return key;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ACTION, (byte) ACTION_NONE);
        this.f_19804_.m_135372_(DATA_CALAMITY, false);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Melee may only start or continue while no special action runs, so pathing toward the
        // target never cuts into a cast, rush, invoke or chant.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            @Override
            public boolean m_8036_() {
                return DragonEmperor.this.getAction() == ACTION_NONE && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return DragonEmperor.this.getAction() == ACTION_NONE && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    public int getAction() {
        return this.f_19804_.m_135370_(DATA_ACTION);
    }

    /**
     * Always pair an action with its duration: the tick loop counts actionTicks down and resets to
     * ACTION_NONE when it reaches zero.
     */
    protected void setAction(int action, int ticks) {
        this.f_19804_.m_135381_(DATA_ACTION, (byte) action);
        this.actionTicks = ticks;
    }

    public boolean isCalamity() {
        return this.f_19804_.m_135370_(DATA_CALAMITY);
    }

    public boolean isChanting() {
        return getAction() == ACTION_CHANT;
    }

    @Override
    public void setDepartAt(long time) {
        this.departAt = time;
    }

    @Override
    public long getDepartAt() {
        return departAt;
    }

    @Override
    public void scaleForParty(int players) {
        // Health grows linearly with each player past the first and is capped at 1024. For
        // example, with a base of 300 and a party factor of 0.5, three players give 300 × (1 + 0.5
        // × 2) = 600. Zero or one player leaves the base unchanged. Current health is then filled
        // to the new maximum.
        double base = SoulConfig.WORLD_BOSS_HEALTH.get();
        double total = base * (1.0 + SoulConfig.WORLD_BOSS_PARTY_HEALTH.get() * Math.max(0, players - 1));
        this.m_21051_(Attributes.f_22276_).m_22100_(Math.min(1024.0, total));
        this.m_21153_(this.m_21233_());
    }

    // ---------- the overridable parts of each emperor ----------

    /** Runs every server tick while the boss is neither chanting nor leaving. */
    protected abstract void tickPower(ServerLevel level);

    /** Picks an attack against the living target at the given distance; only called while no action runs. */
    protected abstract void chooseAttack(ServerLevel level, LivingEntity target, double distance);

    /** Runs every tick while an action other than the chant is active. */
    protected abstract void tickAttack(ServerLevel level, int action);

    /** Called once after the transformation into the calamity form. */
    protected abstract void onCalamity(ServerLevel level);

    /** Particle used for the chant motes, the transformation and the departure. */
    protected abstract ParticleOptions mote();

    /** Boss bar name; wrapped in the calamity title once the boss has transformed. */
    protected MutableComponent barName() {
        MutableComponent base = Component.m_237115_("entity.shadowslave." + key);
        return isCalamity()
                ? Component.m_237110_("entity.shadowslave.emperor.calamity_name", base)
                : base;
    }

    /** Adjusts incoming damage before it is applied. */
    protected float incomingDamage(DamageSource source, float amount) {
        return amount;
    }

    /** Called after a successful hit with the health actually lost. */
    protected void damaged(ServerLevel level, float amount) {
    }

    // ---------- life ----------

    @Override
    protected void m_8024_() {
        // The branches below are exclusive and their order matters: a running chant ignores
        // departure, departure waits until no action is active, and the chant triggers only once,
        // the first tick health is at or below half.
        super.m_8024_();
        ServerLevel level = (ServerLevel) this.m_9236_();

        updateBar();

        if (isChanting()) {
            tickChant(level);
            return;
        }

        if (departAt > 0 && level.m_46467_() > departAt && getAction() == ACTION_NONE) {
            depart(level);
            return;
        }

        if (!chantDone && this.m_21223_() <= this.m_21233_() * 0.5F) {
            startChant(level);
            return;
        }

        tickPower(level);

        if (getAction() != ACTION_NONE) {
            // Rush actions keep their own movement and facing; every other action pins the boss in
            // place and turns it toward the target.
            if (getAction() != ACTION_RUSH) {
                this.m_21573_().m_26573_();
            }
            LivingEntity target = this.m_5448_();
            if (target != null && getAction() != ACTION_RUSH) {
                this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            }
            tickAttack(level, getAction());
            // The action ends after its tickAttack call on the last counted tick, so an action set
            // with 20 ticks gets 20 tickAttack calls.
            if (--actionTicks <= 0) {
                setAction(ACTION_NONE, 0);
            }
            return;
        }

        LivingEntity target = this.m_5448_();
        // A new attack is chosen only when idle and the target is alive; subclasses start one
        // through setAction.
        if (target != null && target.m_6084_()) {
            chooseAttack(level, target, this.m_20270_(target));
        }
    }

    // ---------- the chant ----------

    private void startChant(ServerLevel level) {
        // Navigation is stopped here and again on every chant tick, because the chant returns
        // early from the tick loop, before any goal logic is adjusted.
        setAction(ACTION_CHANT, CHANT_TICKS);
        this.m_21573_().m_26573_();
        this.m_5496_(SoundEvents.f_11736_, 4.0F, 0.5F);
        for (ServerPlayer p : players(level, TELL_RANGE)) {
            p.m_213846_(Component.m_237110_("entity.shadowslave.emperor.chant_begins",
                            Component.m_237115_("entity.shadowslave." + key))
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
    }

    private void tickChant(ServerLevel level) {
        this.m_21573_().m_26573_();
        // Horizontal motion is zeroed and only downward vertical motion is kept, so the boss can
        // fall but not drift or rise while chanting.
        this.m_20334_(0, Math.min(0, this.m_20184_().f_82480_), 0);

        // The ring of motes shrinks over the course of the chant.
        int elapsed = CHANT_TICKS - actionTicks;
        // The radius shrinks linearly from 6 toward 1.5: elapsed 0 gives 6.0, 100 gives 3.75, 199
        // gives about 1.52. The height offset cycles from 0 to 3.9 every 40 ticks, and the four
        // motes sit a quarter-turn apart and rotate with the tick count.
        double r = 6.0 - 4.5 * elapsed / CHANT_TICKS;
        for (int i = 0; i < 4; i++) {
            double a = f_19797_ * 0.35 + i * Math.PI / 2.0;
            level.m_8767_(mote(), m_20185_() + Math.cos(a) * r, m_20186_() + 0.5 + (elapsed % 40) / 10.0,
                    m_20189_() + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }

        if (elapsed % 50 == 0 && elapsed / 50 < CHANT_LINES) {
            int line = elapsed / 50 + 1;
            say(level, "entity.shadowslave." + key + ".chant." + line, false);
            m_5496_(SoundEvents.f_11739_, 3.0F, 0.5F + 0.15F * line);
        }

        // After 200 chant ticks the countdown hits zero; the action is cleared before transform so
        // attacks resume on the next tick.
        if (--actionTicks <= 0) {
            setAction(ACTION_NONE, 0);
            transform(level);
        }
    }

    /**
     * Each nearby player gets the line twice: a formatted chat message with the speaker's name and
     * the bare line as a second message. The final line is bold dark red, the others italic light
     * purple.
     */
    protected void say(ServerLevel level, String lineKey, boolean last) {
        MutableComponent speaker = Component.m_237115_("entity.shadowslave." + key);
        MutableComponent line = Component.m_237110_("entity.shadowslave.emperor.chant_line",
                speaker, Component.m_237115_(lineKey));
        line = last ? line.m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                : line.m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC);
        for (ServerPlayer p : players(level, TELL_RANGE)) {
            p.m_213846_(line);
            p.m_5661_(Component.m_237115_(lineKey).m_130940_(
                    last ? ChatFormatting.DARK_RED : ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /** Ends the chant: switches to the calamity form, boosts stats and blasts nearby entities away. */
    private void transform(ServerLevel level) {
        // chantDone is set first so the half-health check can never restart the chant, even though
        // health stays at or below half.
        chantDone = true;
        this.f_19804_.m_135381_(DATA_CALAMITY, true);
        // Setting the calamity flag changes the size m_6972_ reports, so it is recomputed right
        // away on the server.
        this.m_6210_();
        // MULTIPLY_TOTAL with 0.25 raises the final speed and attack damage by a quarter.
        boost(Attributes.f_22279_, CALAMITY_SPEED, 0.25);
        boost(Attributes.f_22281_, CALAMITY_DAMAGE, 0.25);

        say(level, "entity.shadowslave." + key + ".chant.final", true);
        triggerAnim("action", "roar");
        level.m_8767_(ParticleTypes.f_123747_, m_20185_(), m_20186_() + 2.0, m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 1.0, m_20189_(), 2, 1.5, 0.5, 1.5, 0);
        level.m_8767_(mote(), m_20185_(), m_20186_() + 2.0, m_20189_(), 250, 4.0, 3.0, 4.0, 0.3);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 5.0F, 0.6F);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 4.0F, 0.5F);

        // The box search is a cube; the distance check trims it to entities within 10 blocks. Each
        // entity hit takes 8 damage and is thrown outward 1.8 horizontally and 0.7 up, whatever
        // its height relative to the boss.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(10.0), this::canHit)) {
            if (e.m_20270_(this) > 10.0) continue;
            e.m_6469_(m_269291_().m_269333_(this), 8.0F);
            Vec3 push = e.m_20182_().m_82546_(m_20182_()).m_82541_().m_82490_(1.8);
            e.m_5997_(push.f_82479_, 0.7, push.f_82481_);
            e.f_19864_ = true;
        }

        onCalamity(level);
    }

    private void boost(Attribute attribute, UUID id, double amount) {
        AttributeInstance inst = this.m_21051_(attribute);
        // Returns early when the attribute is absent or a modifier with this id is already
        // present, such as one restored from saved attributes.
        if (inst == null || inst.m_22111_(id) != null) return;
        inst.m_22125_(new AttributeModifier(id, "Calamity", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    // ---------- special rules ----------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Client-side calls skip every special rule below.
        if (this.m_9236_().m_5776_()) return super.m_6469_(source, amount);

        // While chanting, only damage carrying the bypass tag gets through.
        if (isChanting() && !source.m_269533_(DamageTypeTags.f_268738_)) {
            // Feedback is throttled to one burst every 7 or more ticks, however many blocked hits
            // arrive; only a player who caused the hit gets the message.
            if (f_19797_ - lastBlockedTick > 6 && m_9236_() instanceof ServerLevel level) {
                lastBlockedTick = f_19797_;
                level.m_8767_(ParticleTypes.f_123808_, m_20185_(), m_20186_() + 2.0, m_20189_(), 20, 1.0, 1.5, 1.0, 0.3);
                m_5496_(SoundEvents.f_12346_, 2.0F, 0.6F);
                if (source.m_7639_() instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237115_("entity.shadowslave.emperor.untouchable")
                            .m_130940_(ChatFormatting.GRAY), true);
                }
            }
            return false;
        }

        // The subclass adjustment runs before the half-health floor, so the floor clamps the
        // adjusted amount.
        amount = incomingDamage(source, amount);

        // Before the chant has run, a hit cannot carry health past just below half.
        if (!chantDone && !source.m_269533_(DamageTypeTags.f_268738_)) {
            // Example with 400 maximum health: the floor is 200. At 250 health a hit of 80 would
            // land at 170, so the amount becomes 250 − 200 + 0.01 = 50.01, leaving 199.99. That is
            // at or below half, so the next tick starts the chant. A boss already at or below 200
            // is not clamped.
            float floor = this.m_21233_() * 0.5F;
            if (this.m_21223_() > floor && this.m_21223_() - amount < floor) {
                amount = this.m_21223_() - floor + 0.01F;
            }
        }

        // damaged receives the health actually lost, measured after super has applied its own
        // reductions, not the requested amount.
        float before = this.m_21223_();
        boolean hit = super.m_6469_(source, amount);
        if (hit && this.m_9236_() instanceof ServerLevel level) {
            damaged(level, before - this.m_21223_());
        }
        return hit;
    }

    @Override
    public boolean m_7327_(Entity target) {
        triggerAnim("action", "swing");
        return super.m_7327_(target);
    }

    protected boolean canHit(LivingEntity e) {
        // Excludes the boss itself, dead entities, every DragonEmperor, and players for whom
        // m_7500_ or m_5833_ is true.
        return e != this && e.m_6084_() && !(e instanceof DragonEmperor)
                && (!(e instanceof Player p) || !p.m_7500_() && !p.m_5833_());
    }

    protected List<ServerPlayer> players(ServerLevel level, double range) {
        // Compares squared distance with range squared, so no square root is taken per player.
        return level.m_8795_(p -> p.m_6084_() && !p.m_5833_() && p.m_20280_(this) <= range * range);
    }

    /** A point in front of the boss' chest. */
    protected Vec3 chest() {
        // Uses only the yaw, so the point is 1.2 blocks ahead horizontally at 65% of the boss's
        // height, whatever the pitch.
        Vec3 look = Vec3.m_82498_(0.0F, this.m_6080_());
        return this.m_20182_().m_82549_(look.m_82490_(1.2)).m_82520_(0.0, this.m_20206_() * 0.65, 0.0);
    }

    /** Spawns particles along a line from one point to another. */
    protected void beam(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle, double step) {
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        // Points closer than 0.01 apart would divide by almost zero when normalising, so no
        // particles are drawn. step must be positive or the loop never ends; a length of 5 with
        // step 0.5 gives about 11 particles.
        if (len < 0.01) return;
        Vec3 n = d.m_82490_(1.0 / len);
        for (double t = 0; t <= len; t += step) {
            Vec3 p = from.m_82549_(n.m_82490_(t));
            level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    private void depart(ServerLevel level) {
        // The departure notice goes to every player in the level, not only those in range.
        for (ServerPlayer p : level.m_6907_()) {
            p.m_213846_(Component.m_237115_("entity.shadowslave." + key + ".departs").m_130940_(ChatFormatting.GRAY));
        }
        level.m_8767_(mote(), m_20185_(), m_20186_() + 2.0, m_20189_(), 120, 2.0, 2.0, 2.0, 0.1);
        // The bar is cleared before the entity is removed so no player keeps a stale bar.
        bossBar.m_7706_();
        this.m_146870_();
    }

    private void updateBar() {
        // Viewer membership, progress, title and colour are refreshed only every 10 ticks.
        if (f_19797_ % 10 != 0) return;
        ServerLevel level = (ServerLevel) this.m_9236_();
        List<ServerPlayer> near = players(level, BAR_RANGE);
        // Iterates over a copy because players are removed from the same bar's player collection
        // inside the loop.
        for (ServerPlayer p : List.copyOf(bossBar.m_8324_())) {
            if (!near.contains(p)) bossBar.m_6539_(p);
        }
        for (ServerPlayer p : near) bossBar.m_6543_(p);
        bossBar.m_142711_(this.m_21223_() / this.m_21233_());
        bossBar.m_6456_(isChanting()
                ? Component.m_237110_("entity.shadowslave.emperor.chanting",
                        Component.m_237115_("entity.shadowslave." + key))
                : barName());
        // Purple overrides the emperor's own colour from the chant onward, since the calamity flag
        // stays set after the chant.
        bossBar.m_6451_(isChanting() || isCalamity() ? BossEvent.BossBarColor.PURPLE : color);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions d = super.m_6972_(pose);
        // The calamity form is 1.3 times the normal size in every pose.
        return isCalamity() ? d.m_20388_(1.3F) : d;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> data) {
        super.m_7350_(data);
        // The client learns of the calamity through this synced change, so it recomputes the size
        // here just as the server does in transform.
        if (DATA_CALAMITY.equals(data)) {
            this.m_6210_();
        }
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        // Drops this player from the boss bar together with the parent behaviour.
        this.bossBar.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears the bar for every removal reason, covering removals that do not go through
        // depart.
        bossBar.m_7706_();
        super.m_142687_(reason);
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
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Calamity, chant state and departure time are saved so a reloaded boss resumes in the
        // same phase.
        tag.m_128379_("Calamity", isCalamity());
        tag.m_128379_("ChantDone", chantDone);
        tag.m_128356_("DepartAt", departAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(DATA_CALAMITY, tag.m_128471_("Calamity"));
        // A saved calamity flag also counts as a finished chant, so a transformed boss never
        // chants again after loading. The attribute boosts are not reapplied here.
        this.chantDone = tag.m_128471_("ChantDone") || tag.m_128471_("Calamity");
        this.departAt = tag.m_128454_("DepartAt");
        this.m_6210_();
    }

    // ---------- animation ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Actions take priority; otherwise the loop depends on the calamity form and on movement,
        // with a 6-tick blend between loops.
        controllers.add(new AnimationController<>(this, "move", 6, state -> state.setAndContinue(
                switch (getAction()) {
                    case ACTION_CAST -> CAST;
                    case ACTION_RUSH -> RUSH;
                    case ACTION_INVOKE -> INVOKE;
                    case ACTION_CHANT -> CHANT;
                    default -> isCalamity()
                            ? (state.isMoving() ? CAL_WALK : CAL_IDLE)
                            : (state.isMoving() ? WALK : IDLE);
                })));
        // This controller never plays anything on its own; it only runs the swing and roar
        // animations triggered by attacks and by transform.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("swing", SWING)
                .triggerableAnim("roar", ROAR));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11890_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11895_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11891_;
    }

    @Override
    protected float m_6121_() {
        return 3.0F;
    }
}
