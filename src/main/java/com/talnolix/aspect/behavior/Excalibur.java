package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.memory.ArmorSets;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * {@link Aspects#EXCALIBUR} — a sword-and-plate melee aspect.
 *
 * ABILITIES
 *  1. Slash Dash — dash along the look direction, stopping at walls, and
 *     slice the nearest foes on the path. Connecting dashes chain into a
 *     charge combo that hits harder and refunds part of the cost.
 *  2. Aura Eclipse — enemies in range with line of sight are blinded,
 *     slowed and drop the knight as their target.
 *  3. Radial Javelin — javelins of light strike the nearest foes around
 *     the knight: damage, knockback and a brief pin.
 *  4. Exalted Blade (toggle) — draw the blade: a flat melee bonus and a
 *     Divine Wave on each swing, paid for by a steady essence drain and no
 *     essence regeneration.
 *  5. Rhino Stomp — damage every foe around; ordinary mobs are lifted and
 *     held in the air, mighty foes are only slowed.
 *
 * PASSIVES
 *  – Swords hit harder, anything else in hand hits softer, projectiles deal
 *     reduced damage.
 *  – Foes blinded by this knight take bonus melee damage.
 *  – Iron Skin: with the Exalted Plate set worn, a hit from a living
 *     attacker grants absorption and knockback immunity (cooldown-gated).
 *  – King's Roar: when Iron Skin's absorption is spent, nearby party
 *     members gain Strength.
 *
 *  Memory grants: Skana and the Exalted Plate, each given once.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class Excalibur implements AspectBehavior {

    public static final ResourceLocation SKANA =
            TalnoLix.id("skana");
    public static final ResourceLocation PLATE =
            TalnoLix.id("exalted_plate");

    private static final String GRANTED = "shadowslave_excalibur";  // bits: 1 Skana, 2 Plate
    private static final String IRON = "excalibur_iron_skin";
    private static final String CHARGE = "excalibur_charge";        // dash-to-dash combo chain
    private static final DustParticleOptions LIGHT =
            new DustParticleOptions(new Vector3f(0.85f, 0.95f, 1.0f), 1.0f);

    // Rhino Stomp holds: mobs lifted and frozen in the air until the hold ends.
    private static final String STOMPED = "shadowslave_stomped"; // gravity-frozen flag
    /** Players whose Exalted Blade is drawn. */
    private static final Set<UUID> BLADE = new HashSet<>();

    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp)
                .map(d -> Aspects.EXCALIBUR.equals(d.getAspect()) && d.getRank().atLeast(Rank.SLEEPER))
                .orElse(false);
    }

    private static AspectTuning tuning() {
        return AspectTuningLoader.get(Aspects.EXCALIBUR);
    }

    private static boolean sword(ServerPlayer sp) {
        return sp.m_21205_().m_41720_() instanceof SwordItem;
    }

    private static boolean plated(ServerPlayer sp) {
        return PLATE.equals(ArmorSets.fullSet(sp));
    }

    private static int tier(ServerPlayer sp, ResourceLocation id) {
        MemoryEntry e = SoulDataHelper.get(sp)
                .map(d -> d.findMemory(id)).orElse(null);
        // Clamps the memory tier to 1..4. A missing memory or absent soul data counts as tier 1,
        // so the Iron Skin and King's Roar formulas always see a tier in that range.
        return e == null ? 1 : Math.max(1, Math.min(4, e.tier));
    }

    private static boolean drawn(ServerPlayer sp) {
        return BLADE.contains(sp.m_20148_());
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability a, AspectTuning tuning) {
        return switch (slot) {
            case 0 -> slashDash(sp, data, a);
            // Aura Eclipse reports success whenever it ran, since a count is never negative, even
            // if nobody was blinded.
            case 1 -> radialBlind(sp, a, a.getFloat("radius", 12), a.getInt("duration", 120), true) >= 0;
            case 2 -> radialJavelin(sp, a);
            case 3 -> exaltedBlade(sp, data, a);
            case 4 -> rhinoStomp(sp, a);
            default -> false;
        };
    }

    // --- Always-on: grants + the Exalted Blade's steady drain ------------

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag root = persisted(sp);
        int granted = root.m_128451_(GRANTED);
        // Bit 1 is set once Skana is granted or already owned, so the grant is attempted only
        // until it sticks. Bit 2 does the same for the Plate.
        if ((granted & 1) == 0 && (Memories.grant(sp, SKANA, true) || data.ownedMemory(SKANA) != null))
            granted |= 1;
        if ((granted & 2) == 0) {
            if (Memories.grant(sp, PLATE, true)) {
                Spell.say(sp, "aspect.shadowslave.excalibur.plate");
                sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11679_,
                        SoundSource.PLAYERS, 1.2f, 0.8f);
                granted |= 2;
            } else if (data.ownedMemory(PLATE) != null)
                granted |= 2;
        }
        // The bits are written back every second, including when unchanged. They live under
        // PlayerPersisted, which is the compound `persisted` creates on demand.
        root.m_128405_(GRANTED, granted);

        if (!drawn(sp)) return;
        AspectTuning.Ability blade = tuning.fourth();
        float drain = blade.getFloat("drain", 3f);
        if (Memories.isHeld(sp, SKANA))
            drain *= blade.getFloat("skana_drain", 0.67f);
        if (plated(sp)) drain *= blade.getFloat("plate_drain", 0.75f);
        // When essence cannot cover one second of drain, it is zeroed and the blade is sheathed
        // instead of going negative. With Skana held and the Plate worn, the default drain is 3 *
        // 0.67 * 0.75 ≈ 1.5 per second.
        if (data.getEssence() < drain) {
            data.setEssence(0f);
            sheathe(sp);
            Spell.whisper(sp, "aspect.shadowslave.excalibur.blade_out");
            return;
        }
        data.setEssence(data.getEssence() - drain);
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // A multiplier of 0 stops regeneration entirely while the blade is drawn.
        return drawn(sp) ? 0f : 1f;   // no essence regeneration while the blade is out
    }

    // --- Ability 1: Slash Dash -------------------------------------------

    private boolean slashDash(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        Vec3 dir = sp.m_20154_().m_82542_(1, 0, 1);
        // Looking straight up or down leaves almost no horizontal component, and normalising it
        // would give a meaningless direction.
        if (dir.m_82556_() < 1.0E-4) return false;
        dir = dir.m_82541_();
        double reach = a.getFloat("distance", 12f);

        // Sweep the path, stopping at walls.
        Vec3 start = sp.m_20182_(), end = start;
        // Steps in 0.5-block increments, testing the player's box at each offset. The first
        // blocked step ends the sweep, so `end` is the last free position (up to 24 checks at the
        // default 12-block reach).
        for (double s = 0.5; s <= reach; s += 0.5) {
            Vec3 p = start.m_82549_(dir.m_82490_(s));
            if (!level.m_45756_(sp, sp.m_20191_().m_82383_(p.m_82546_(start)))) break;
            end = p;
        }
        // Refuses the dash when the free path is shorter than 1 block (squared distance below 1).
        // No cost-bearing success is reported in that case.
        if (end.m_82557_(start) < 1.0) { Spell.whisper(sp, "ability.shadowslave.blocked"); return false; }

        // Slice the nearest foes along the path.
        AABB box = sp.m_20191_().m_82367_(sp.m_20191_().m_82383_(end.m_82546_(start))).m_82400_(1.0);
        List<LivingEntity> hit = new ArrayList<>(level.m_6443_(LivingEntity.class, box,
                e -> e != sp && e.m_6084_() && Allies.isValidTarget(sp, e)));
        hit.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));
        int maxTargets = a.getInt("max_targets", 6);
        float dmg = a.getFloat("damage", 7f);
        if (drawn(sp)) dmg *= a.getFloat("blade_bonus", 1.5f);
        // The charge combo (dash-to-dash chain): consecutive dashes that connect
        // hit harder and refund part of the ability's cost.
        int combo = Buffs.active(sp, CHARGE) ? COMBO.getOrDefault(sp.m_20148_(), 0) : 0;
        if (combo > 0) {
            // Each stored charge adds combo_bonus to the multiplier. With the defaults, a combo of
            // 2 deals 7 * 1.5 = 10.5, or 15.75 with the blade drawn.
            dmg *= 1f + a.getFloat("combo_bonus", 0.25f) * combo;
            // The refund is credited before the dash resolves, so it is paid even if this dash
            // then hits nothing and resets the chain.
            data.setEssence(data.getEssence() + a.cost() * a.getFloat("combo_refund", 0.5f));
        }
        // The flag must be reset in finally. If a hit threw and left it set, every later blade
        // swing would silently skip its Divine Wave.
        dashing = true;   // the dash's own hits must not throw Divine Waves
        try {
            for (int i = 0; i < Math.min(maxTargets, hit.size()); i++) {
                LivingEntity e = hit.get(i);
                // Zeroing the invulnerability timer lets the dash land on a foe that was just hit.
                // Otherwise its damage could be ignored during the hurt cooldown.
                e.f_19802_ = 0;
                e.m_6469_(sp.m_269291_().m_269075_(sp), dmg);
                e.m_147240_(0.4, -dir.f_82479_, -dir.f_82481_);
                level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(),
                        e.m_20186_() + e.m_20206_() / 2.0F, e.m_20189_(), 1, 0, 0, 0, 0);
            }
        } finally { dashing = false; }

        // A trail of light along the path, then the dash itself.
        for (int i = 0; i <= 16; i++) {
            Vec3 p = start.m_165921_(end, i / 16.0);
            level.m_8767_(LIGHT, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 3, 0.2, 0.4, 0.2, 0);
        }
        sp.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        sp.m_183634_();
        level.m_5594_(null, BlockPos.m_274446_(end),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2f, 1.4f);
        // Chain the combo: a connecting dash carries the charge on; a whiffed
        // dash ends it.
        if (!hit.isEmpty()) {
            // The chain caps at max_combo (3 by default). The first connecting dash stores 1, and
            // it only raises damage on the next dash.
            int next = Math.min(a.getInt("max_combo", 3), combo + 1);
            COMBO.put(sp.m_20148_(), next);
            Buffs.start(sp, CHARGE, a.getInt("combo_ticks", 80));
            // A chained dash announces the current charge.
            if (combo > 0) {
                level.m_5594_(null, BlockPos.m_274446_(end),
                        SoundEvents.f_12361_, SoundSource.PLAYERS, 1.0f, 0.8f);
                Spell.whisper(sp, "aspect.shadowslave.excalibur.charge", next);
            }
        } else {
            COMBO.remove(sp.m_20148_());
            Buffs.end(sp, CHARGE);
        }
        return true;
    }

    // --- Ability 2: Aura Eclipse -----------------------------------------

    /**
     * Radial blind around the knight: every enemy in range that can see him
     * is blinded, slowed and drops him as its target. Returns how many were
     * blinded.
     */
    private static int radialBlind(ServerPlayer sp, AspectTuning.Ability a, float radius,
                                   int duration, boolean announce) {
        ServerLevel level = sp.m_284548_();
        // Stored as an absolute game time, so `blind` can compare it against the target's level
        // clock.
        long until = level.m_46467_() + duration;
        int count = 0;
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            // Only foes with line of sight to the knight are affected.
            if (!e.m_142582_(sp)) continue;              // walls shield
            BLINDED.put(e.m_20148_(), new Blind(sp.m_20148_(), until));
            e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, duration, 0), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, duration,
                    a.getInt("stagger", 3)), sp);
            // Only a mob currently targeting this knight loses its target. Mobs aimed at others
            // keep theirs.
            if (e instanceof Mob m && m.m_5448_() == sp) m.m_6710_(null);
            level.m_8767_(ParticleTypes.f_123747_,
                    e.m_20185_(), e.m_20188_(), e.m_20189_(), 1, 0, 0, 0, 0);
            count++;
        }
        level.m_8767_(ParticleTypes.f_123747_,
                sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123810_,
                sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), announce ? 40 : 15, 0.3, 0.3, 0.3, 0.25);
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.3, 0), radius, LIGHT, 48);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, announce ? 1.2f : 0.6f, 1.8f);
        if (announce) Spell.whisper(sp, "aspect.shadowslave.excalibur.blind", count);
        return count;
    }

    /** Active blind: who cast it and when it expires. */
    private record Blind(UUID owner, long until) {}
    /** Rider suspensions (Rhino Stomp): who holds whom, when to freeze, when to release. */
    private record Suspend(UUID owner, Mob mob, long freezeAt, long until) {}
    /** Victim id → active blind. */
    private static final Map<UUID, Blind> BLINDED = new HashMap<>();
    /** Owner id → when their Divine Wave last fired (cooldown). */
    private static final Map<UUID, Long> LAST_WAVE = new HashMap<>();
    /** Owner id → when Iron Skin next arms (activation lockout). */
    private static final Map<UUID, Long> IRON_READY = new HashMap<>();
    /** Owner id → consecutive successful Slash Dashes (the charge combo). */
    private static final Map<UUID, Integer> COMBO = new HashMap<>();
    /** True while our own Slash Dash is slicing, so its hits don't throw waves. */
    private static boolean dashing = false;
    /** Active rider suspensions from Rhino Stomp. */
    private static final List<Suspend> SUSPENDED = new ArrayList<>();

    /** The target's active blind, or null; expired blinds are dropped. */
    private static Blind blind(LivingEntity e) {
        if (e == null || BLINDED.isEmpty()) return null;
        Blind b = BLINDED.get(e.m_20148_());
        if (b == null) return null;
        // Expiry is checked lazily on lookup. An entry past its tick is removed here, so the map
        // only shrinks when blinds are queried or cleaned on death or logout.
        if (b.until() < e.m_9236_().m_46467_()) { BLINDED.remove(e.m_20148_()); return null; }
        return b;
    }

    // --- Ability 3: Radial Javelin ---------------------------------------

    /**
     * Javelins of light on the nearest foes around the knight, up to
     * max_targets: damage, knockback and a brief pin.
     */
    private boolean radialJavelin(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        List<LivingEntity> hit = new ArrayList<>(
                Ascended.enemies(sp, sp.m_20182_(), a.getFloat("radius", 16f)));
        // With no enemies in range the ability fails, so it never fires into empty space.
        if (hit.isEmpty()) { Spell.whisper(sp, "aspect.shadowslave.excalibur.no_target"); return false; }
        hit.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));
        int count = Math.min(a.getInt("max_targets", 10), hit.size());
        float dmg = a.getFloat("damage", 12f);
        int pin = a.getInt("pin_ticks", 30);
        Vec3 muzzle = sp.m_20182_().m_82520_(0, 2.2, 0);
        for (int i = 0; i < count; i++) {
            LivingEntity e = hit.get(i);
            Ascended.line(level, muzzle, e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0), LIGHT);
            Ascended.hit(sp, e, dmg);
            Ascended.push(e, sp.m_20182_(), a.getFloat("knockback", 0.8f));
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, pin, 9), sp);
            level.m_8767_(ParticleTypes.f_123810_,
                    e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0F, e.m_20189_(), 8, 0.2, 0.3, 0.2, 0.05);
        }
        level.m_8767_(LIGHT, sp.m_20185_(), sp.m_20186_() + 2.2, sp.m_20189_(),
                30, 0.6, 0.3, 0.6, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12520_,
                SoundSource.PLAYERS, 1.4f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12514_,
                SoundSource.PLAYERS, 1f, 1.2f);
        Spell.whisper(sp, "aspect.shadowslave.excalibur.javelin", count);
        return true;
    }

    // --- Ability 4: The Exalted Blade (toggle) ---------------------------

    private boolean exaltedBlade(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        if (drawn(sp)) {
            sheathe(sp);
            Spell.whisper(sp, "aspect.shadowslave.excalibur.blade_off");
            return true;
        }
        float activate = a.getFloat("activate", 25f);
        if (data.getEssence() < activate) {
            Spell.whisper(sp, "aspect.shadowslave.excalibur.blade_weak");
            return false;
        }
        data.setEssence(data.getEssence() - activate);
        draw(sp);
        Spell.say(sp, "aspect.shadowslave.excalibur.blade_on");
        return true;
    }

    private static void draw(ServerPlayer sp) {
        BLADE.add(sp.m_20148_());
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(),
                30, 0.3, 0.6, 0.3, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.2f, 1.6f);
    }

    private static void sheathe(ServerPlayer sp) {
        // Sound plays only if the blade was actually drawn, so repeated sheathes are silent.
        if (!BLADE.remove(sp.m_20148_())) return;
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_,
                SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    // --- Ability 5: Rhino Stomp ------------------------------------------

    /**
     * Stomp: damages every foe around the knight. Ordinary mobs are lifted,
     * frozen in the air for hold_ticks, blinded to the knight and slowed;
     * mighty foes are only slowed for a while.
     */
    private boolean rhinoStomp(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float radius = a.getFloat("radius", 14f);
        float dmg = a.getFloat("damage", 14f);
        int hold = a.getInt("hold_ticks", 120);
        long now = level.m_46467_();

        int riders = 0;
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            Ascended.hit(sp, e, dmg);
            // Mighty foes resist the hold and are only slowed; other mobs are
            // lifted, frozen and lose the knight as target.
            if (e instanceof Mob m && !Hellbreaker.mighty(m)) {
                // Drops any earlier hold on this mob, so one mob is never tracked by two
                // suspensions and a restomp restarts its timers.
                release(m);
                // The freeze starts rise_ticks after the stomp so the upward hop below can carry
                // the mob off the ground first. Release comes at now + hold.
                SUSPENDED.add(new Suspend(sp.m_20148_(), m, now + a.getInt("rise_ticks", 6), now + hold));
                // Reuses the blind table so the half-second retarget sweep in `tick` keeps the
                // held mob off the knight until the hold ends.
                BLINDED.put(m.m_20148_(), new Blind(sp.m_20148_(), now + hold));  // can't re-target the knight while held
                m.m_6710_(null);
                m.m_20334_(0, a.getFloat("lift", 0.5f), 0);   // hop off the ground as they rise
                m.f_19864_ = true;
                m.m_147207_(new MobEffectInstance(MobEffects.f_19613_, hold, 3), sp);
                m.m_147207_(new MobEffectInstance(MobEffects.f_19597_, hold, 9), sp);
                riders++;
            } else {
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        a.getInt("boss_slow_ticks", 60), 2), sp);
            }
        }
        // Rings are drawn every 2 blocks out to the radius, with particle counts growing with
        // size. A 14-block radius gives 7 rings.
        for (int r = 2; r <= (int) radius; r += 2)
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.1, 0), r, BRONZE, 8 + r * 3);
        level.m_8767_(ParticleTypes.f_123813_,
                sp.m_20185_(), sp.m_20186_() + 0.2, sp.m_20189_(), 3, 1.5, 0.1, 1.5, 0);
        level.m_8767_(ParticleTypes.f_123810_,
                sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(), 40, radius / 3f, 0.2, radius / 3f, 0.01);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11668_,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1f, 0.7f);
        Spell.say(sp, "aspect.shadowslave.excalibur.stomp", riders);
        return true;
    }

    private static final DustParticleOptions BRONZE =
            new DustParticleOptions(new Vector3f(0.6f, 0.43f, 0.26f), 1.3f);

    /** Tick this knight's riders: freeze them after the lift, release on expiry. */
    private static void holdSuspended(ServerPlayer sp) {
        if (SUSPENDED.isEmpty()) return;
        long now = sp.m_284548_().m_46467_();
        SUSPENDED.removeIf(s -> {
            // Each knight's tick only advances his own riders. Holds owned by other knights are
            // kept untouched and left for their owner's tick.
            if (!s.owner().equals(sp.m_20148_())) return false;   // only the owner ticks its riders
            Mob m = s.mob();
            // A hold ends when the mob dies, the time runs out, or the mob and owner are in
            // different levels. Gravity is always restored before the entry is dropped.
            if (!m.m_6084_() || now >= s.until() || m.m_9236_() != sp.m_9236_()) {
                unfreeze(m);
                return true;
            }
            if (now >= s.freezeAt()) {
                // Frozen in place: gravity off once, motion zeroed every tick.
                if (!m.getPersistentData().m_128471_(STOMPED)) {
                    m.getPersistentData().m_128379_(STOMPED, true);
                    m.m_20242_(true);
                }
                // Motion is zeroed every tick because gravity-free mobs still drift from AI
                // movement and knockback.
                m.m_20334_(0, 0, 0);
                m.f_19864_ = true;
                if (sp.f_19797_ % 10 == 0)
                    sp.m_284548_().m_8767_(BRONZE, m.m_20185_(), m.m_20186_() + m.m_20206_() / 2.0F,
                            m.m_20189_(), 2, 0.3, 0.4, 0.3, 0);
            }
            return false;
        });
    }

    /** Clear the frozen state (flag + gravity). */
    private static void unfreeze(Mob m) {
        // Only mobs carrying our flag are touched.
        if (!m.getPersistentData().m_128471_(STOMPED)) return;
        m.getPersistentData().m_128473_(STOMPED);
        m.m_20242_(false);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // A mob that joins still flagged but isn't held by any live suspension
        // would stay without gravity forever: clear it.
        if (event.getEntity() instanceof Mob m
                && !event.getLevel().m_5776_()
                && m.getPersistentData().m_128471_(STOMPED)) {
            boolean ours = false;
            // Compares by identity. A mob reloaded as a new object never matches its old
            // suspension, so it is unfrozen.
            for (Suspend s : SUSPENDED) ours |= s.mob() == m;
            if (!ours) unfreeze(m);
        }
    }

    /** Drop a rider from every hold. */
    private static void release(Mob m) {
        SUSPENDED.removeIf(s -> {
            if (s.mob() != m) return false;
            unfreeze(m);
            return true;
        });
    }

    private static void releaseAll(UUID owner) {
        SUSPENDED.removeIf(s -> {
            if (!s.owner().equals(owner)) return false;
            unfreeze(s.mob());
            return true;
        });
    }

    // --- Event hooks -----------------------------------------------------

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Blade glow: a few particles beside the knight while the blade is out.
        if (drawn(sp) && sp.f_19797_ % 4 == 0) {
            Vec3 tip = sp.m_20182_().m_82520_(0, 1.0, 0)
                    .m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(0.6));
            sp.m_284548_().m_8767_(LIGHT, tip.f_82479_, tip.f_82480_, tip.f_82481_, 2, 0.05, 0.3, 0.05, 0);
        }
        // Riders held by Rhino Stomp.
        holdSuspended(sp);
        // Once Iron Skin's absorption is spent, it ends in King's Roar.
        if (Buffs.active(sp, IRON) && sp.m_6103_() <= 0f) {
            roar(sp);
        }
        // Mobs still blinded by this knight drop him as their target,
        // checked every half second.
        if (sp.f_19797_ % 10 == 0 && !BLINDED.isEmpty()) {
            for (Mob m : sp.m_284548_().m_6443_(Mob.class,
                    sp.m_20191_().m_82400_(32.0), mm -> mm.m_5448_() == sp)) {
                Blind b = blind(m);
                if (b != null && b.owner().equals(sp.m_20148_())) m.m_6710_(null);
            }
        }
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        AspectTuning.Params f = tuning.flaw();
        // Drawn blade, sword and other item are exclusive. With the blade out, the sword bonus and
        // off-blade penalty do not apply.
        if (drawn(sp)) {
            // The Exalted Blade adds a flat bonus.
            AspectTuning.Ability blade = tuning.fourth();
            amount += blade.getFloat("damage", 6f);
            // Every blade swing outside a Slash Dash also throws a Divine Wave.
            if (!dashing) Excalibur.wave(sp, target, blade);
        } else if (sword(sp)) {
            amount *= 1f + f.getFloat("swordsmanship", 0.10f);
        } else {
            amount *= f.getFloat("off_blade", 0.80f);
        }
        // Eclipse finisher: a foe can't see the killing blow coming.
        Blind b = Excalibur.blind(target);
        // The finisher counts only blinds cast by this same knight. A foe blinded by another
        // player gives no bonus.
        if (b != null && b.owner().equals(sp.m_20148_())) {
            amount *= 1f + tuning.secondary().getFloat("finisher", 0.50f);
            sp.m_284548_().m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_(),
                    10, 0.3, 0.3, 0.3, 0.2);
        }
        return amount;
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        if (source.m_7640_() instanceof Projectile)
            amount *= tuning.flaw().getFloat("projectile", 0.50f);
        return amount;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // With the Plate worn, a hit from another living attacker raises Iron
        // Skin (cooldown-gated).
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != sp && plated(sp))
            Excalibur.ironSkin(sp);
        return amount;
    }

    // --- Passive verbs ---------------------------------------------------

    /**
     * The Divine Wave: a slash along the look line up to the first block,
     * hitting every enemy within its width except the foe the melee hit
     * already struck. Limited to one per wave_gap ticks.
     */
    private static void wave(ServerPlayer sp, LivingEntity skip, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        long now = level.m_46467_();
        Long last = LAST_WAVE.get(sp.m_20148_());
        // At most one wave per wave_gap ticks per knight. The timestamp is recorded only when a
        // wave actually passes this gate.
        if (last != null && now - last < a.getInt("wave_gap", 8)) return;   // wave cooldown
        AbilityFx.event(sp, Aspects.EXCALIBUR, "wave");
        LAST_WAVE.put(sp.m_20148_(), now);

        float range = a.getFloat("wave_range", 12f);
        Vec3 eye = sp.m_146892_();
        Vec3 end = Targeting
                .lookBlock(sp, range, ClipContext.Fluid.NONE).m_82450_();
        Vec3 seg = end.m_82546_(eye);
        double len = seg.m_82553_();
        // A block closer than 1 block cancels the wave, but the cooldown has already been
        // consumed.
        if (len < 1.0) return;   // wall in the face
        double width = a.getFloat("wave_width", 1.5f);
        float dmg = a.getFloat("wave_damage", 6f);

        // Damage everyone within the wave's width along the segment, skipping
        // the foe the melee hit already struck.
        Vec3 mid = eye.m_82549_(seg.m_82490_(0.5));
        // The search radius is half the segment plus the width, which circles every point that
        // could pass the distance test below. The exact cut happens per entity.
        for (LivingEntity e : Ascended.enemies(sp, mid, len / 2.0 + width)) {
            if (e == skip) continue;
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0);
            // Projects the foe's centre onto the eye-to-end segment and clamps the fraction to
            // 0..1, so foes beyond either end are measured from that endpoint rather than from the
            // infinite line. For example, with len 10 and the foe's centre 4 blocks along the look
            // line, t is 0.4.
            double t = Math.max(0, Math.min(1, c.m_82546_(eye).m_82526_(seg) / (len * len)));
            // A foe is struck when the gap from its centre to the nearest point on the segment is
            // within the wave width plus half its own hitbox width. With a width of 1.5 and a
            // 0.6-wide foe, the limit is 1.8.
            if (c.m_82554_(eye.m_82549_(seg.m_82490_(t))) > width + e.m_20205_() / 2.0F) continue;
            Ascended.hit(sp, e, dmg);
        }

        // Sweep particles along the line.
        for (int i = 1; i <= 12; i++) {
            Vec3 p = eye.m_165921_(end, i / 12.0);
            p = p.m_82520_(0, -0.3, 0);
            level.m_8767_(ParticleTypes.f_123766_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(LIGHT, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.3, 0.1, 0.3, 0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 1.0f, 1.8f);
    }

    /** Iron Skin: absorption scaled by Plate tier and knockback immunity, then a tier-based cooldown. */
    private static void ironSkin(ServerPlayer sp) {
        long now = sp.m_284548_().m_46467_();
        Long ready = IRON_READY.get(sp.m_20148_());
        // Iron Skin never re-arms while already active or while the lockout set at the last
        // activation has not yet passed.
        if (Buffs.active(sp, IRON) || (ready != null && now < ready)) return;
        int tier = tier(sp, PLATE);
        // The cooldown shrinks with Plate tier: 20 * (35 - 5 * tier) ticks. Tier 1 gives 600 ticks
        // (30 s) and tier 4 gives 300 ticks (15 s). It is set before the buff starts, so the
        // lockout counts from activation and not from the end.
        IRON_READY.put(sp.m_20148_(), now + 20L * (35 - 5 * tier));
        Buffs.start(sp, IRON, 400);
        // Absorption is raised to 6 + 2 * tier, which is 8 at tier 1 and 14 at tier 4, and never
        // lowered if the player already holds more.
        sp.m_7911_(Math.max(sp.m_6103_(), 6.0f + 2.0f * tier));
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_175828_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                20, 0.4, 0.7, 0.4, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.6f, 1.4f);
        Spell.whisper(sp, "aspect.shadowslave.excalibur.iron_skin");
    }

    /** King's Roar: ends Iron Skin and gives Strength to the party within 10 blocks. */
    private static void roar(ServerPlayer sp) {
        // Ending the buff first means the next tick no longer sees Iron Skin active with zero
        // absorption, so the roar fires once per Iron Skin.
        Buffs.end(sp, IRON);
        // Strength lasts 60 + 20 * tier ticks, which is 80 at tier 1 and 140 at tier 4.
        int ticks = 60 + 20 * tier(sp, PLATE);
        List<ServerPlayer> party = new ArrayList<>(Ascended.party(sp, 10.0));
        // The knight is added explicitly, so he always gets Strength whether or not the party
        // lookup includes him.
        if (!party.contains(sp)) party.add(sp);
        for (ServerPlayer p : party)
            p.m_147207_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0), sp);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123792_, sp.m_20185_(), sp.m_20186_() + 2.2, sp.m_20189_(),
                6, 0.5, 0.3, 0.5, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0f, 1.1f);
        Spell.whisper(sp, "aspect.shadowslave.excalibur.roar");
    }

    // Iron Skin blocks knockback while its absorption lasts.
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp
                && Buffs.active(sp, IRON) && sp.m_6103_() > 0f) {
            event.setCanceled(true);
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        BLADE.remove(sp.m_20148_());
        LAST_WAVE.remove(sp.m_20148_());
        Buffs.end(sp, CHARGE);
        COMBO.remove(sp.m_20148_());
        releaseAll(sp.m_20148_());
        Buffs.end(sp, IRON);
        IRON_READY.remove(sp.m_20148_());
        // Frees every blind this knight cast, so his foes are not left unable to target him after
        // he logs back in.
        BLINDED.values().removeIf(b -> b.owner().equals(sp.m_20148_()));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        UUID id = event.getEntity().m_20148_();
        // A blinded foe who dies clears its blind so no stale entry lingers
        // in the map.
        BLINDED.remove(id);
        // A dead rider leaves every hold.
        if (event.getEntity() instanceof Mob m) release(m);
        if (event.getEntity() instanceof ServerPlayer sp) {
            BLADE.remove(id);
            LAST_WAVE.remove(id);
            COMBO.remove(id);
            Buffs.end(sp, CHARGE);
            releaseAll(id);
        }
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        // Creates the PlayerPersisted compound on first use, so callers always receive a tag they
        // can write into.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
}
