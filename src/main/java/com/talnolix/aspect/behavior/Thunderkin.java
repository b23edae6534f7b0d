package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * THUNDERKIN — a static charge builds from sprinting, storms, rubbing blocks while sneaking,
 * melee hits taken and caught lightning (cap 100; 150 on the Stormbeast path). Abilities spend
 * it: cheek-spark, zigzag, steel tail, sky-call, thunder-charge. At 80+ you crackle; at the
 * overflow line (120 with the Stormglass Marble) you arc at whatever is nearest. At Supreme the
 * offered stone chooses the Stormbeast or Stubborn path.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Thunderkin implements AspectBehavior {

    public static final ResourceLocation MARBLE = TalnoLix.id("stormglass_marble");
    public static final ResourceLocation STONE = TalnoLix.id("offered_stone");
    static final String KEY = "shadowslave_thunderkin";
    static final UUID SPEED_ID = UUID.fromString("7a3c1e44-2b6f-4d71-8f0a-1c9e5d3b2a01");
    static final UUID HEALTH_ID = UUID.fromString("7a3c1e44-2b6f-4d71-8f0a-1c9e5d3b2a02");
    static final UUID KB_ID = UUID.fromString("7a3c1e44-2b6f-4d71-8f0a-1c9e5d3b2a03");
    static final UUID TITAN_ID = UUID.fromString("7a3c1e44-2b6f-4d71-8f0a-1c9e5d3b2a04");
    public static final DustParticleOptions SPARK = new DustParticleOptions(new Vector3f(1f, 0.92f, 0.35f), 1.0f);
    public static final DustParticleOptions GOLD_SPARK = new DustParticleOptions(new Vector3f(1f, 0.62f, 0.15f), 1.2f);

    static CompoundTag tag(Player player) {
        CompoundTag root = player.getPersistentData();
        // Creates the persisted sub-tag and then this aspect's own compound on first use, so reads
        // on a fresh player return the NBT defaults: charge 0, an empty path, and 0 for every
        // timestamp.
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag per = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!per.m_128441_(KEY)) per.m_128365_(KEY, new CompoundTag());
        return per.m_128469_(KEY);
    }

    /**
     * Only a Thunderkin of Sleeper rank or higher counts; a player with no soul data counts as
     * false.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.THUNDERKIN.equals(d.getAspect())
                && d.getRank().atLeast(Rank.SLEEPER)).orElse(false);
    }

    public static float charge(Player player) { return tag(player).m_128457_("charge"); }
    public static String path(Player player) { return tag(player).m_128461_("path"); }

    public static final String STORMBEAST = "stormbeast", STUBBORN = "stubborn";

    /**
     * The path is stored as a plain string, so any value other than "stormbeast", including the
     * empty string before a choice, gives the 100 cap.
     */
    public static float cap(Player player) { return STORMBEAST.equals(path(player)) ? 150f : 100f; }

    public static void setCharge(ServerPlayer sp, float value) {
        // Every write through here is clamped to the range [floor, cap]. For example, 160 on the
        // Stormbeast path becomes 150, and -5 while transformed becomes 50.
        float floor = Transformations.active(sp) ? 50f : 0f;   // transformed, charge never drops below 50
        tag(sp).m_128350_("charge", Math.max(floor, Math.min(cap(sp), value)));
    }

    public static void addCharge(ServerPlayer sp, float value) {
        // Only gains are scaled by 1.25 when the Marble is held or worn, so 6 becomes 7.5. Drains,
        // such as the water drain, pass through unscaled.
        if (value > 0 && Memories.isHeld(sp, MARBLE) || value > 0 && Memories.isWornCurio(sp, MARBLE)) value *= 1.25f;
        setCharge(sp, charge(sp) + value);
    }

    /** spend charge on an ability — fails below 25 or below the cost */
    static boolean spend(ServerPlayer sp, float n) {
        // Charge under 25 can never be spent, even on a cost below 25. With 20 charge, a 15 cost
        // still fails.
        if (charge(sp) < 25f) return false;
        if (charge(sp) < n) return false;
        // This write skips setCharge, so the transformed floor of 50 is not applied here. The next
        // tickSecond raises the charge back up.
        tag(sp).m_128350_("charge", Math.max(0f, charge(sp) - n));
        return true;
    }

    /** overflow line: 100, or 120 under the Marble */
    static float overflowAt(ServerPlayer sp) {
        // The Marble check matches the one in marble() and addCharge. All three change together
        // when the memory is equipped.
        return Memories.isHeld(sp, MARBLE) || Memories.isWornCurio(sp, MARBLE) ? 120f : 100f;
    }

    static AspectTuning tuning() { return AspectTuningLoader.get(Aspects.THUNDERKIN); }

    /** Stormbeast hits 25% harder */
    static float power(ServerPlayer sp) { return STORMBEAST.equals(path(sp)) ? 1.25f : 1.0f; }

    /** JOLT: heavy slow + Weakness V; bosses only get a lighter slow */
    public static void jolt(LivingEntity entity, int ticks) {
        // bosses: mobs that can't change dimension or have 200+ max health
        boolean boss = entity instanceof Mob m && (!m.m_6072_() || m.m_21233_() >= 200f);
        // Bosses get Slowness II instead of IV, and no Weakness and no target wipe below.
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, boss ? 1 : 3));
        if (!boss) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 4));
            // The mob's attack target is cleared so it stops pursuing.
            if (entity instanceof Mob m) m.m_6710_(null);
            if (entity instanceof ServerPlayer p) Buffs.start(p, "thunderkin_jolted", ticks);
        }
        if (entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175830_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() / 2, entity.m_20189_(), 10, 0.3, 0.4, 0.3, 0.1);
        }
    }

    /** a jittery bolt line between two points */
    static void zap(ServerLevel level, Vec3 from, Vec3 to, DustParticleOptions dust) {
        Vec3 delta = to.m_82546_(from);
        // The bolt uses about three particles per block, with at least 2 steps. A 4-block line
        // gives 12 steps and 13 points, because both ends are included.
        int steps = Math.max(2, (int) (delta.m_82553_() * 3));
        for (int i = 0; i <= steps; i++) {
            // Each point is jittered by up to ±0.1 on each axis, which gives the ragged look.
            Vec3 point = from.m_82549_(delta.m_82490_((double) i / steps))
                    .m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.2, (level.f_46441_.m_188500_() - 0.5) * 0.2,
                            (level.f_46441_.m_188500_() - 0.5) * 0.2);
            level.m_8767_(dust, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    static List<LivingEntity> enemies(ServerPlayer sp, Vec3 at, double r) {
        return Ascended.enemies(sp, at, r);
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // Afterimages (Sacred, sneak + slot 1) and Titan Spark (Divine, sneak + slot 4 or while active)
        if (slot == 1 && sp.m_6144_() && data.getRank().atLeast(Rank.SACRED)) return afterimages(sp, data, tuning);
        // While Titan Spark is active, slot 4 always routes to titanSpark, with or without
        // sneaking. That is how the crash is triggered.
        if (slot == 4 && data.getRank().atLeast(Rank.DIVINE) && (sp.m_6144_() || titanUntil(sp) > level.m_46467_()))
            return titanSpark(sp, data, tuning);
        return switch (slot) {
            case 0 -> cheekSpark(sp, data, a);
            case 1 -> zigzag(sp, a);
            case 2 -> steelTail(sp, a);
            case 3 -> skyCall(sp, data, a);
            case 4 -> thunderCharge(sp, a);
            default -> false;
        };
    }

    /** slot 0 — a spark at the looked-at target; with enough charge a stronger, jolting one */
    boolean cheekSpark(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 18));
        Vec3 from = sp.m_146892_().m_82520_(0, -0.3, 0);
        // Casting with no target still returns true and spends no charge.
        if (target == null) {
            zap(level, from, from.m_82549_(sp.m_20154_().m_82490_(8)), SPARK);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12517_, SoundSource.PLAYERS, 0.6f, 2.0f);
            return true;
        }
        float dmg = a.getFloat("damage", 5f);
        // Charge is spent only once a target exists. If the spend fails, the spark falls back to
        // the uncharged damage.
        boolean charged = spend(sp, a.getFloat("charge_cost", 15f));
        if (charged) dmg = a.getFloat("charged_damage", 9f);
        // Multipliers stack. A charged spark on Stormbeast with the Marble deals 9 × 1.25 × 1.3 ≈
        // 14.6.
        dmg *= power(sp) * marble(sp);
        // The Steel Tail mark only boosts the spark while unexpired and only on the same entity,
        // compared by UUID string.
        if (tag(sp).m_128454_("tailMark") > level.m_46467_()
                && tag(sp).m_128461_("tailTarget").equals(target.m_20148_().toString())) dmg *= 1.5f;
        zap(level, from, target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0), charged ? GOLD_SPARK : SPARK);
        target.m_6469_(sp.m_269291_().m_269104_(sp, sp), dmg);
        if (charged) jolt(target, 20);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 0.5f, 2.0f);
        // below Ascended the spark sometimes bites back
        if (!data.getRank().atLeast(Rank.ASCENDED) && sp.m_217043_().m_188503_(5) == 0) {
            sp.m_6469_(sp.m_269291_().m_269548_(), 1f);
            Spell.whisper(sp, "aspect.shadowslave.thunderkin.young_spark");
        }
        return true;
    }

    /** Stormglass Marble, held or worn as a curio: +30% lightning damage */
    static float marble(ServerPlayer sp) {
        return Memories.isHeld(sp, MARBLE) || Memories.isWornCurio(sp, MARBLE) ? 1.3f : 1f;
    }

    /** Zigzag — a hopping lightning dash; charged it hops more and shocks at each landing */
    boolean zigzag(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        boolean beast = STORMBEAST.equals(path(sp));
        // Charge is spent before the path check, so on Stormbeast the charge is consumed even
        // though the hop count stays at 2.
        boolean charged = spend(sp, a.getFloat("charge_cost", 20f));
        int hops = beast ? 2 : charged ? 4 : 3;
        double len = beast ? 8.0 : a.getFloat("hop", 5f);
        // The look direction is flattened to horizontal, so hops never climb or dive with the
        // pitch.
        Vec3 look = new Vec3(sp.m_20154_().f_82479_, 0, sp.m_20154_().f_82481_).m_82541_();
        // hops alternate to either side of the look direction (Stormbeast goes straight)
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
        Vec3 at = sp.m_20182_();
        boolean hit = false;
        for (int i = 0; i < hops; i++) {
            // An alternating ±0.6 sideways blend gives roughly a 31° zigzag each way after
            // normalisation.
            Vec3 dir = look.m_82549_(side.m_82490_(beast ? 0 : (i % 2 == 0 ? 0.6 : -0.6))).m_82541_();
            Vec3 next = at;
            // walk the hop in half-block steps; a one-block ledge is climbed, anything else stops it
            for (double s = 0.5; s <= len; s += 0.5) {
                Vec3 p = at.m_82549_(dir.m_82490_(s));
                net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.m_274446_(p);
                double y = p.f_82480_;
                // If the block at the feet has a collision shape, a step up is allowed only when
                // the two blocks above it are empty.
                if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) {
                    if (level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                            && level.m_8055_(feet.m_6630_(2)).m_60812_(level, feet.m_6630_(2)).m_83281_())
                        y = feet.m_123342_() + 1;       // the ledge: climb it
                    else break;
                }
                // A solid block at head height ends the hop at the last clear step.
                if (!level.m_8055_(net.minecraft.core.BlockPos.m_274561_(p.f_82479_, y + 1, p.f_82481_)).m_60812_(level, feet).m_83281_())
                    break;
                next = new Vec3(p.f_82479_, y, p.f_82481_);
            }
            zap(level, at.m_82520_(0, 0.6, 0), next.m_82520_(0, 0.6, 0), SPARK);
            // a hit on the hop's path, once
            if (!hit) {
                Vec3 mid = at.m_82549_(next.m_82546_(at).m_82490_(0.5));
                for (LivingEntity e : enemies(sp, mid, 1.8)) {
                    e.m_6469_(sp.m_269291_().m_269075_(sp), a.getFloat("damage", 6f) * power(sp));
                    hit = true;
                    break;
                }
            }
            // Each charged landing shocks every enemy within 2 blocks for a flat 4. An enemy can
            // be hit again on later hops.
            if (charged) for (LivingEntity e : enemies(sp, next, 2.0)) e.m_6469_(sp.m_269291_().m_269104_(sp, sp), 4f);
            at = next;
        }
        // The player teleports only at the end. Intermediate hops are computed and drawn, never
        // traversed.
        sp.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Resets fall distance so a dash off a ledge doesn't cause fall damage.
        sp.f_19789_ = 0;
        // This is consumed by the next onMeleeHit within 2 seconds (40 ticks).
        tag(sp).m_128356_("dashBonus", level.m_46467_() + 40);   // next melee hit +50%
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11928_, SoundSource.PLAYERS, 0.7f, 1.8f);
        return true;
    }

    /** Steel Tail — close two-part swing; with charge it launches the target and marks it for +50% cheek-spark damage */
    boolean steelTail(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        LivingEntity target = Targeting.lookTarget(sp, 4.5);
        Vec3 at = sp.m_20182_().m_82549_(sp.m_20154_().m_82490_(1.5)).m_82520_(0, 1, 0);
        // the sweep arc
        for (int i = 0; i < 12; i++) {
            // The angle runs from 0 to π in 12 points. Forward reach goes from 1.6 to -1.6 along
            // the look, and height rises to 2.5 at the top of the arc.
            double ang = Math.PI * i / 11.0;
            Vec3 p = sp.m_20182_().m_82549_(sp.m_20154_().m_82490_(Math.cos(ang) * 1.6))
                    .m_82520_(0, 0.5 + Math.sin(ang) * 2.0, 0);
            level.m_8767_(SPARK, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0);
        }
        // A swing with no target still returns true and spends no charge.
        if (target == null) return true;
        // the damage lands in two halves; the second ignores the hurt cooldown
        float dmg = a.getFloat("damage", 12f) * power(sp);
        target.m_6469_(sp.m_269291_().m_269075_(sp), dmg / 2f);
        // Hurt invulnerability is cleared so that the second half registers immediately after the
        // first.
        target.f_19802_ = 0;
        target.m_6469_(sp.m_269291_().m_269425_(), dmg / 2f);
        // A player blocking with a shield has that item put on a 100-tick (5 s) cooldown and stops
        // using it.
        if (target instanceof Player p && p.m_21254_()) {
            p.m_36335_().m_41524_(p.m_21211_().m_41720_(), 100);
            p.m_5810_();
        }
        // The charged bonus comes after the damage, so a failed spend still deals the full
        // two-part hit.
        if (spend(sp, a.getFloat("charge_cost", 25f))) {
            target.m_5997_(0, 0.9, 0);
            target.f_19864_ = true;
            // The mark lasts 3 seconds and is checked by cheekSpark against the stored UUID.
            tag(sp).m_128356_("tailMark", level.m_46467_() + 60);
            tag(sp).m_128359_("tailTarget", target.m_20148_().toString());
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    /** Sky-Call — lightning at the aimed point under open sky; enough charge = 3 bolts in a line */
    boolean skyCall(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        BlockHitResult hit = Targeting.lookBlock(sp, a.getFloat("range", 32), ClipContext.Fluid.NONE);
        // With no block hit, the spot falls 12 blocks ahead of the player's feet, which still has
        // to pass the sky check.
        Vec3 spot = hit != null ? Vec3.m_82539_(hit.m_82425_().m_7494_())
                : sp.m_20182_().m_82549_(sp.m_20154_().m_82490_(12));
        // the spot must be open to the sky
        net.minecraft.core.BlockPos top = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                net.minecraft.core.BlockPos.m_274446_(spot));
        // Fails if a motion-blocking block sits more than a block above the spot, or the spot
        // itself can't see the sky.
        if (top.m_123342_() > spot.f_82480_ + 1 || !level.m_45527_(net.minecraft.core.BlockPos.m_274446_(spot))) {
            Spell.whisper(sp, "aspect.shadowslave.thunderkin.no_sky");
            return false;
        }
        int bolts = 1;
        // This spend happens before the overload check. On an overload day the spent charge is
        // still lost even though 5 bolts replace 3.
        if (spend(sp, a.getFloat("charge_cost", 40f))) bolts = 3;
        // Stormbeast daily overload: a free 5-bolt line once per in-game day
        CompoundTag store = tag(sp);
        // The day index is stored offset by +1, so the default 0 in a fresh tag never matches day
        // 0.
        long day = level.m_46468_() / 24000L;
        if (STORMBEAST.equals(path(sp)) && store.m_128454_("overloadDay") != day + 1) {
            store.m_128356_("overloadDay", day + 1);
            bolts = 5;
            // The overload refunds the ability's essence cost, which makes that cast free.
            Abilities.giveEssence(sp, data, a.cost());
            Spell.whisper(sp, "aspect.shadowslave.thunderkin.overload");
        }
        Vec3 line = new Vec3(sp.m_20154_().f_82479_, 0, sp.m_20154_().f_82481_).m_82541_();
        float dmg = a.getFloat("damage", 22f) * power(sp) * marble(sp);
        for (int i = 0; i < bolts; i++) {
            // Bolts are centred on the spot 3 blocks apart. For 5 bolts, the offsets are -6, -3,
            // 0, 3, and 6 along the look line.
            Vec3 p = spot.m_82549_(line.m_82490_((i - (bolts - 1) / 2.0) * 3.0));
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            if (bolt == null) continue;
            bolt.m_6027_(p.f_82479_, p.f_82480_, p.f_82481_);
            bolt.m_20879_(sp);
            // This tag makes onJoin return early, so the caster's own bolts can't be caught by a
            // nearby Thunderkin.
            bolt.m_20049_("shadowslave_sky_call");     // ours: onJoin must not catch it
            // When fire tick is off, the bolt is marked visual only.
            if (!level.m_46469_().m_46207_(GameRules.f_46132_)) bolt.m_20874_(true);
            level.m_7967_(bolt);
            // the damage is dealt here directly
            for (LivingEntity e : enemies(sp, p, a.getFloat("radius", 3f))) {
                // Hurt cooldown is cleared per bolt, so overlapping bolts each deal full damage to
                // the same enemy.
                e.f_19802_ = 0;
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), dmg);
            }
        }
        // in a storm the call's cooldown is reset
        if (level.m_46470_()) data.setCooldown(3, 0);
        return true;
    }

    /** Thunder Charge — dash forward until a wall or the first enemy; damage grows with the distance run
        and all charge spent (25+). Recoil is a third of the damage dealt (a quarter on Stubborn). */
    boolean thunderCharge(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // Overflow is read before the charge is spent below, so a full charge keeps the uncapped
        // recoil.
        boolean over = charge(sp) >= overflowAt(sp);   // at overflow the recoil is not capped
        Vec3 dir = new Vec3(sp.m_20154_().f_82479_, 0, sp.m_20154_().f_82481_).m_82541_();
        Vec3 start = sp.m_20182_();
        Vec3 at = start;
        LivingEntity first = null;
        double max = a.getFloat("distance", 14f);
        for (double s = 0.5; s <= max; s += 0.5) {               // stop before a wall
            Vec3 p = start.m_82549_(dir.m_82490_(s));
            // A 0.5-high ray from the last clear point to the next step. Any block collision ends
            // the run at the last clear point.
            if (level.m_45547_(new net.minecraft.world.level.ClipContext(at.m_82520_(0, 0.5, 0), p.m_82520_(0, 0.5, 0),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, sp))
                    .m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) break;
            at = p;
            List<LivingEntity> atStop = enemies(sp, at.m_82520_(0, 0.8, 0), 1.2);
            // Stops at the first enemy returned within 1.2 blocks of body height. The player lands
            // in front of it.
            if (!atStop.isEmpty()) { first = atStop.get(0); break; }   // stop at the first enemy
            level.m_8767_(GOLD_SPARK, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 3, 0.3, 0.4, 0.3, 0);
        }
        sp.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        sp.f_19789_ = 0;
        float run = (float) at.m_82554_(start);
        // from 25 up, the whole charge is spent into the hit
        float spent = charge(sp) >= 25f ? charge(sp) : 0f;
        // The floor is written directly here, because spend-style writes skip setCharge.
        if (spent > 0) tag(sp).m_128350_("charge", Transformations.active(sp) ? 50f : 0f);
        // Damage = base + blocks run + half the charge. For example, 30 + 10 + 0.5 × 100 = 90,
        // then × 1.25 on Stormbeast.
        float dmg = (a.getFloat("damage", 30f) + run + 0.5f * spent) * power(sp);
        float dealt = 0f;
        if (first != null) {   // the first enemy takes the full hit, those around it the splash
            float before = first.m_21223_();
            first.m_6469_(sp.m_269291_().m_269075_(sp), dmg);
            // Only health actually lost is counted, so absorption, armour, and overkill don't
            // inflate the recoil.
            dealt += Math.max(0f, before - first.m_21223_());
            for (LivingEntity e : enemies(sp, first.m_20182_(), 3)) {
                if (e == first) continue;
                float hp = e.m_21223_();
                e.f_19802_ = 0;
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), a.getFloat("splash", 12f));
                dealt += Math.max(0f, hp - e.m_21223_());
            }
            level.m_8767_(ParticleTypes.f_123813_, first.m_20185_(), first.m_20186_() + 1, first.m_20189_(), 1, 0, 0, 0, 0);
        }
        // recoil from the damage actually dealt; below overflow it always leaves 1 health
        float recoil = dealt * (STUBBORN.equals(path(sp)) ? 0.25f : 0.33333334f);
        if (recoil > 0) {
            // Below overflow, the recoil is capped to leave 1 health. At overflow, it can kill.
            if (!over) recoil = Math.min(recoil, sp.m_21223_() - 1f);
            if (recoil > 0) { sp.f_19802_ = 0; sp.m_6469_(sp.m_269291_().m_269548_(), recoil); }
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12089_, SoundSource.PLAYERS, 1.0f, 1.4f);
        // The stored value is 0 when nothing was hit.
        tag(sp).m_128350_("lastRecoil", recoil);
        return true;
    }

    /** Afterimages (Sacred, sneak + slot 1): mobs targeting you lose track and are slowed; when it
        ends, enemies within 6 blocks take a shock. Costs essence, has its own cooldown. */
    boolean afterimages(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        AspectTuning.Params flaw = tuning.flaw();
        ServerLevel level = sp.m_284548_();
        CompoundTag store = tag(sp);
        long now = level.m_46467_();
        if (store.m_128454_("afterReady") > now) {
            // The remaining cooldown in ticks is rounded up to whole seconds. For example, 21
            // ticks shows as 2.
            Spell.whisper(sp, "ability.shadowslave.cooldown", (store.m_128454_("afterReady") - now + 19) / 20);
            return false;
        }
        float cost = flaw.getFloat("after_cost", 60f);
        if (data.getEssence() < cost) {
            Spell.whisper(sp, "ability.shadowslave.no_essence", (int) cost, (int) data.getEssence());
            return false;
        }
        // Essence is deducted before any effect. From here on the ability always completes.
        data.setEssence(data.getEssence() - cost);
        store.m_128356_("afterReady", now + flaw.getInt("after_cooldown", 900));
        // The window is 4 seconds. tickSecond fires the shock once afterUntil passes, so it can
        // lag by up to a second.
        store.m_128356_("afterUntil", now + 80);
        // mobs chasing you lose their target
        for (net.minecraft.world.entity.Mob m : level.m_6443_(net.minecraft.world.entity.Mob.class,
                sp.m_20191_().m_82400_(16), mob -> mob.m_5448_() == sp)) {
            m.m_6710_(null);
            m.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 80, 1));
        }
        for (int i = 0; i < 3; i++) {
            double ang = i * Math.PI * 2 / 3.0;
            Vec3 p = sp.m_20182_().m_82520_(Math.cos(ang) * 3, 0, Math.sin(ang) * 3);
            level.m_8767_(SPARK, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 30, 0.25, 0.6, 0.25, 0);
        }
        Spell.whisper(sp, "aspect.shadowslave.thunderkin.afterimages");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1f, 1.6f);
        Abilities.sync(sp, true);
        // Returning false stops the slot's own cooldown from applying, while the essence stays
        // spent.
        return false;     // cooldown is kept here by hand, not by the slot
    }

    static long titanUntil(ServerPlayer sp) { return tag(sp).m_128454_("titanUntil"); }

    /** Titan Spark (Divine, sneak + slot 4): 20 s of extra health and bolts on every melee hit.
        Using it again while active crashes once: heavy damage and a jolt to every enemy within 12. */
    boolean titanSpark(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        AspectTuning.Params flaw = tuning.flaw();
        ServerLevel level = sp.m_284548_();
        CompoundTag store = tag(sp);
        long now = level.m_46467_();
        if (titanUntil(sp) > now) {
            // A second crash in the same window does nothing. The flag is reset only when a new
            // spark starts.
            if (store.m_128471_("crashed")) return false;   // one crash per spark
            store.m_128379_("crashed", true);
            for (LivingEntity e : enemies(sp, sp.m_20182_(), 12)) {
                e.f_19802_ = 0;
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), flaw.getFloat("crash_damage", 40f));
                jolt(e, 40);
            }
            for (int r = 2; r <= 12; r += 2)
                for (int i = 0; i < r * 4; i++) {
                    double ang = i * Math.PI * 2 / (r * 4);
                    level.m_8767_(GOLD_SPARK, sp.m_20185_() + Math.cos(ang) * r, sp.m_20186_() + 0.3,
                            sp.m_20189_() + Math.sin(ang) * r, 1, 0, 0.1, 0, 0);
                }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 3f, 0.8f);
            // The crash returns before the cooldown and essence checks, so it costs nothing extra.
            return false;
        }
        if (store.m_128454_("titanReady") > now) {
            Spell.whisper(sp, "ability.shadowslave.cooldown", (store.m_128454_("titanReady") - now + 19) / 20);
            return false;
        }
        float cost = flaw.getFloat("titan_cost", 250f);
        if (data.getEssence() < cost) {
            Spell.whisper(sp, "ability.shadowslave.no_essence", (int) cost, (int) data.getEssence());
            return false;
        }
        data.setEssence(data.getEssence() - cost);
        // 18000 ticks is 15 minutes, and the cooldown starts at cast rather than at expiry.
        store.m_128356_("titanReady", now + flaw.getInt("titan_cooldown", 18000));   // 15 minutes
        store.m_128356_("titanUntil", now + 400);     // 20 s window
        store.m_128379_("crashed", false);
        // The +20 max health is keyed by TITAN_ID, so recasting replaces it instead of stacking.
        // It is removed in tickSecond at expiry.
        modifier(sp.m_21051_(Attributes.f_22276_), TITAN_ID, 20.0, AttributeModifier.Operation.ADDITION);
        sp.m_5634_(20f);
        Spell.say(sp, "aspect.shadowslave.thunderkin.titan_spark");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 3f, 0.6f);
        Abilities.sync(sp, true);
        return false;   // cooldown is set by hand above
    }

    static void modifier(AttributeInstance inst, UUID id, double amount, AttributeModifier.Operation op) {
        if (inst == null) return;
        AttributeModifier m = inst.m_22111_(id);
        // Skips the work when the same amount is already applied. The operation is not compared,
        // so changing only the operation for an id is not picked up.
        if (m != null && m.m_22218_() == amount) return;
        inst.m_22120_(id);
        // An amount of 0 just removes the modifier. This is how temporary boosts are cleared.
        if (amount != 0) inst.m_22118_(new AttributeModifier(id, "Thunderkin", amount, op));
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        long now = sp.m_284548_().m_46467_();
        CompoundTag store = tag(sp);
        if (store.m_128454_("dashBonus") > now) {   // the first melee hit after a zigzag: +50%
            // The key is removed so only one hit gets the bonus.
            store.m_128473_("dashBonus");
            amount *= 1.5f;
        }
        // The comparison is on max health, not current health.
        if (STUBBORN.equals(path(sp)) && target.m_21233_() > sp.m_21233_()) amount *= 1.2f;   // Stubborn hits bigger foes harder
        // during Titan Spark every melee hit calls a bolt from above
        if (titanUntil(sp) > now) {
            ServerLevel level = sp.m_284548_();
            zap(level, target.m_20182_().m_82520_(0, 6, 0), target.m_20182_(), GOLD_SPARK);
            // Clears hurt cooldown so the extra 4 lands alongside the melee hit that triggered it.
            target.f_19802_ = 0;
            target.m_6469_(sp.m_269291_().m_269104_(sp, sp), 4f);
        }
        return amount;
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        return amount;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        Entity attacker = source.m_7640_();
        // Melee means the direct entity is also the cause and is living. Projectiles and indirect
        // damage don't count.
        boolean melee = attacker instanceof LivingEntity && attacker == source.m_7639_()
                && !source.m_276093_(DamageTypes.f_268440_);
        if (melee) {
            // a chance to dodge melee outright; none on the Stormbeast path
            float dodge = STORMBEAST.equals(path(sp)) ? 0f : (STUBBORN.equals(path(sp)) ? 0.15f : 0.1f);
            // A dodge returns 0 before any charge gain or jolt, so dodged hits build no charge.
            if (dodge > 0 && sp.m_217043_().m_188501_() < dodge) {
                sp.m_284548_().m_8767_(SPARK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 12, 0.4, 0.5, 0.4, 0f);
                return 0f;
            }
            // taking melee hits charges you
            addCharge(sp, 6f);
            // each melee hit has a chance to jolt the attacker
            float fur = Transformations.active(sp) ? 0.6f : 0.3f;   // twice as often while transformed
            LivingEntity hitter = (LivingEntity) attacker;
            // Here a boss is judged only by 200+ max health, unlike jolt's own test, which also
            // treats a mob that can't change dimension as a boss.
            boolean boss = hitter.m_21233_() >= 200f;
            if (sp.m_217043_().m_188501_() < (boss ? fur / 3f : fur)) jolt(hitter, 20);   // bosses a third as often
        }
        // Never Give Up (Stubborn): a killing blow from a bigger foe leaves you at 1 HP, once per in-game day
        if (STUBBORN.equals(path(sp)) && amount >= sp.m_21223_() && source.m_7639_() instanceof LivingEntity big
                && big.m_21233_() > sp.m_21233_()) {
            // Stored as day + 1, so the 0 default never blocks the first use.
            long day = sp.m_284548_().m_46468_() / 24000L + 1;
            if (tag(sp).m_128454_("neverDay") != day) {
                tag(sp).m_128356_("neverDay", day);
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 2));
                Spell.whisper(sp, "aspect.shadowslave.thunderkin.never_give_up");
                // Returns damage that leaves exactly 1 health. At 1 health, that is 0.
                return Math.max(0f, sp.m_21223_() - 1f);
            }
        }
        return amount;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // right after a catch this damage type does not touch you
        return source.m_276093_(DamageTypes.f_268450_) && tag(sp).m_128454_("caught") >= sp.m_284548_().m_46467_() - 2;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // the static particles, proportional to charge
        if (sp.f_19797_ % 3 == 0 && charge(sp) > 0) {
            ServerLevel level = sp.m_284548_();
            int n = 1 + (int) (charge(sp) / 40f);
            // sparks at the face
            Vec3 face = sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(0.3)).m_82520_(0, -0.2, 0);
            level.m_8767_(STORMBEAST.equals(path(sp)) ? GOLD_SPARK : SPARK, face.f_82479_, face.f_82480_, face.f_82481_, n, 0.25, 0.1, 0.25, 0);
            if (sp.m_20142_()) level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 0.2, sp.m_20189_(), 1, 0.2, 0, 0.2, 0);
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        CompoundTag store = tag(sp);
        long now = level.m_46467_();
        // The awaken message is sent once per persisted tag and survives death.
        if (!store.m_128471_("awoke")) {
            store.m_128379_("awoke", true);
            Spell.say(sp, "aspect.shadowslave.thunderkin.awaken");
        }
        // grant the Marble once, and the offered stone while no path is chosen
        if (!store.m_128471_("marble") && (Memories.grant(sp, MARBLE, true) || data.ownedMemory(MARBLE) != null))
            store.m_128379_("marble", true);
        // The stone is offered only while no path is chosen. reset clears the flag to offer it
        // again.
        if (!store.m_128471_("stone") && path(sp).isEmpty() && (Memories.grant(sp, STONE, true) || data.ownedMemory(STONE) != null))
            store.m_128379_("stone", true);

        // path and form attributes, every second
        boolean beast = STORMBEAST.equals(path(sp));
        // Base speed is +15% except on Stormbeast, with +20% more while transformed.
        float speed = beast ? 0f : 0.15f;
        if (Transformations.active(sp)) speed += 0.2f;
        modifier(sp.m_21051_(Attributes.f_22279_), SPEED_ID, speed, AttributeModifier.Operation.MULTIPLY_BASE);
        // This applies every second: +12 health on Stormbeast, -4 otherwise.
        modifier(sp.m_21051_(Attributes.f_22276_), HEALTH_ID, beast ? 12.0 : -4.0, AttributeModifier.Operation.ADDITION);
        modifier(sp.m_21051_(Attributes.f_22278_), KB_ID, beast ? 0.2 : 0.0, AttributeModifier.Operation.ADDITION);
        // Current health is clamped after max health drops, so it never exceeds the new maximum.
        if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());
        // Titan Spark expiry: drop the extra health
        if (store.m_128441_("titanUntil") && titanUntil(sp) <= now) {
            store.m_128473_("titanUntil");
            modifier(sp.m_21051_(Attributes.f_22276_), TITAN_ID, 0.0, AttributeModifier.Operation.ADDITION);
            if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());
        }
        // Titan Spark active: resistance, sparks overhead, full knockback resistance
        if (titanUntil(sp) > now) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 0, false, false));
            for (int i = 0; i < 12; i++)
                level.m_8767_(ParticleTypes.f_123796_,
                        sp.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 4, sp.m_20186_() + 2.5 + level.f_46441_.m_188500_() * 2,
                        sp.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 4, 1, 0, 0, 0, 0);
            // Overrides the path's knockback value each second while active. Afterwards the line
            // above restores the path value.
            modifier(sp.m_21051_(Attributes.f_22278_), KB_ID, 1.0, AttributeModifier.Operation.ADDITION);
        }
        // Afterimages expiry: a shock to enemies within 6 blocks
        if (store.m_128441_("afterUntil") && store.m_128454_("afterUntil") <= now) {
            store.m_128473_("afterUntil");
            for (LivingEntity e : enemies(sp, sp.m_20182_(), 6))
                e.m_6469_(sp.m_269291_().m_269104_(sp, sp), 6f);
            level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 3, 1, 3, 0.1);
        }

        // charge gains
        float gain = 0f;
        // Per second: +1 while sprinting, +2 when rubbing, +1 under open sky in a storm. All of
        // these pass through addCharge and the Marble bonus.
        if (sp.m_20142_()) gain += 1f;
        // rubbing: sneaking on or in certain blocks, 10 rubs then a 30 s rest
        if (sp.m_6144_() && (level.m_8055_(sp.m_20183_().m_7495_()).m_204336_(BlockTags.f_13089_)
                || level.m_8055_(sp.m_20183_()).m_204336_(BlockTags.f_215838_))) {
            int rub = store.m_128451_("rub");
            // After 10 rubs, gains pause for 600 ticks (30 s). The counter doesn't grow during the
            // rest.
            if (now >= store.m_128454_("rubRest")) {
                gain += 2f;
                rub++;
                store.m_128405_("rub", rub);
                if (rub >= 10) { store.m_128405_("rub", 0); store.m_128356_("rubRest", now + 600); }
            }
        }
        if (level.m_46470_() && level.m_45527_(sp.m_20183_().m_7494_())) gain += 1f;
        if (gain > 0) addCharge(sp, gain);
        // Drains 1 per second while in water with horizontal speed squared under 0.001.
        if (sp.m_20069_() && sp.m_20184_().m_165925_() < 0.001) setCharge(sp, charge(sp) - 1f);  // standing still in water drains charge
        if (Transformations.active(sp) && charge(sp) < 50f) setCharge(sp, 50f);   // transformed floor
        // overflow and the 80+ crackle
        float current = charge(sp);
        float overflow = overflowAt(sp);
        // Hysteresis: overflowing starts at the overflow line and ends only once charge falls
        // below 80.
        if (current >= overflow) store.m_128379_("overflowing", true);
        if (current < 80f) store.m_128379_("overflowing", false);
        if (current >= 80f) sp.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
        // while overflowing, an arc hits the nearest living thing every other second
        if (store.m_128471_("overflowing") && now % 40 < 20) {
            LivingEntity near = level.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(6),
                    e -> e != sp && e.m_6084_() && !(e instanceof net.minecraft.world.entity.decoration.ArmorStand)).stream()
                    .min(java.util.Comparator.comparingDouble(sp::m_20280_)).orElse(null);
            if (near != null) {
                zap(level, sp.m_20182_().m_82520_(0, 1, 0), near.m_20182_().m_82520_(0, near.m_20206_() / 2, 0), SPARK);
                near.m_6469_(sp.m_269291_().m_269548_(), 3f);
                jolt(near, 20);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12517_, SoundSource.PLAYERS, 0.5f, 2.0f);
            }
        }
        // the charge bar on the action bar: on change, and refreshed every few seconds
        int shown = (int) current;
        // Redraws when the whole-number charge changes, or during one of every three seconds while
        // above 0.
        if (shown != store.m_128451_("shown") || now % 60 < 20 && shown > 0) {
            store.m_128405_("shown", shown);
            // Bar length is relative to the current cap. For example, 75 of 150 gives 5 bars.
            int bars = Math.round(current / cap(sp) * 10f);
            String bar = "⚡ " + "|".repeat(bars) + ".".repeat(Math.max(0, 10 - bars)) + " " + shown;
            sp.m_5661_(Component.m_237113_(bar).m_130940_(current >= 80f ? ChatFormatting.GOLD : ChatFormatting.YELLOW), true);
        }
    }

    /** Lightning near a thunderkin is caught by the closest one within 24 blocks; bolts caused by a player only 20% of the time. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LightningBolt bolt) || !(event.getLevel() instanceof ServerLevel level)) return;
        // Bolts loaded from saved chunks are skipped so reloads don't re-trigger catches.
        if (event.loadedFromDisk()) return;
        // our own sky-call and visual bolts are never caught
        if (bolt.m_19880_().contains("shadowslave_sky_call") || bolt.m_19880_().contains("shadowslave_visual")) return;
        ServerPlayer cause = bolt.m_147158_();
        Vec3 at = bolt.m_20182_();
        ServerPlayer catcher = null;
        double best = Double.MAX_VALUE;
        // A 24-block box around the strike, not a sphere. The closest eligible Thunderkin by
        // squared distance wins, and the caster of a player bolt can't catch it.
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class, new AABB(at, at).m_82400_(24),
                p -> p != cause && is(p))) {
            double d = p.m_20238_(at);
            if (d < best) { best = d; catcher = p; }
        }
        if (catcher == null) return;
        // Player-caused bolts are caught only on a roll under 0.2. Natural bolts are always
        // caught.
        if (cause != null && catcher.m_217043_().m_188501_() >= 0.2f) return;
        catch_(catcher, bolt);
    }

    static void catch_(ServerPlayer sp, LightningBolt bolt) {
        // the bolt is pulled onto the catcher
        bolt.m_6027_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        // The window is 60 ticks (3 s) from now, shared by ignoresDamage and onFire.
        tag(sp).m_128356_("caught", sp.m_284548_().m_46467_() + 60);
        // a natural bolt gives far more charge than a player's
        addCharge(sp, bolt.m_147158_() == null ? 50f : 15f);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 1));
        sp.m_20095_();
        // Clears the catcher's fire and remaining fire ticks.
        sp.m_7311_(0);
        Spell.whisper(sp, "aspect.shadowslave.thunderkin.caught");
    }

    /** for three seconds after a catch, these damage types are cancelled and the fire put out */
    @SubscribeEvent
    public static void onFire(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !is(sp)) return;
        if (!(event.getSource().m_276093_(DamageTypes.f_268450_) || event.getSource().m_276093_(DamageTypes.f_268631_) || event.getSource().m_276093_(DamageTypes.f_268468_))) return;
        // Cancels while the current time is at or before the 'caught' time.
        if (tag(sp).m_128454_("caught") < sp.m_284548_().m_46467_()) return;
        event.setCanceled(true);
        sp.m_20095_();
    }

    /** sneak + use the offered stone in the air: Stormbeast */
    @SubscribeEvent
    public static void onUseStone(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !sp.m_6144_()) return;
        // Cancels the event only when choose returns true. That includes the too-low-rank case, so
        // the item is still not used.
        if (STONE.equals(MemoryDef.memoryId(event.getItemStack())) && choose(sp, STORMBEAST)) {
            event.setCanceled(true);
        }
    }

    /** sneak + use the offered stone on a block: Stubborn */
    @SubscribeEvent
    public static void onUseStoneOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !sp.m_6144_()) return;
        if (STONE.equals(MemoryDef.memoryId(event.getItemStack())) && choose(sp, STUBBORN)) {
            event.setCanceled(true);
        }
    }

    public static boolean choose(ServerPlayer sp, String path) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Non-Thunderkins and players who have already chosen fall through to the normal item use.
        if (data == null || !Aspects.THUNDERKIN.equals(data.getAspect())) return false;
        if (!path(sp).isEmpty()) return false;
        if (!data.getRank().atLeast(Rank.SUPREME)) {
            Spell.whisper(sp, "aspect.shadowslave.thunderkin.stone_wait");
            return true;   // cancel the vanilla use
        }
        // The path is written before the stone is removed. The cap and bonuses switch on the next
        // read.
        tag(sp).m_128359_("path", path);
        ServerLevel level = sp.m_284548_();
        // the stone is used up: removed from the inventory and from the owned memories
        for (int i = 0; i < sp.m_150109_().m_6643_(); i++)
            if (STONE.equals(MemoryDef.memoryId(sp.m_150109_().m_8020_(i))))
                sp.m_150109_().m_6836_(i, ItemStack.f_41583_);
        // Also drops the stone from the owned memories, so tickSecond's ownedMemory check can't
        // count it as still held.
        SoulDataHelper.modify(sp, d -> d.getMemories().removeIf(m -> STONE.equals(m.id)));
        level.m_8767_(STORMBEAST.equals(path) ? GOLD_SPARK : SPARK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 60, 0.6, 0.8, 0.6, 0);
        level.m_5594_(null, sp.m_20183_(),
                STORMBEAST.equals(path) ? SoundEvents.f_144242_ : SoundEvents.f_12442_,
                SoundSource.PLAYERS, 1.2f, 0.8f);
        Spell.say(sp, "aspect.shadowslave.thunderkin.chose." + path);
        return true;
    }

    public static void reset(ServerPlayer sp) {
        // the path can be chosen again and the stone granted anew; the Marble flag stays
        tag(sp).m_128473_("path");
        tag(sp).m_128473_("stone");
    }
}
