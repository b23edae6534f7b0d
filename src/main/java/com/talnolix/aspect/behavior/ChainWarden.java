/*
 * Five slotted abilities plus per-tick upkeep and a melee hook for one aspect. Two static maps
 * keyed by the caster's UUID carry state between calls: BOUND holds Bound records added by bind
 * from prison and abyss, and CHAINED holds the target list fixed when shackle starts its timed
 * buff. tick must run every server tick. It advances boundTick, keeps a flaw slow modifier on the
 * caster, and while the shackle buff is active pulls back chained targets that stray beyond
 * chain_length. onLogout clears both map entries and the modifier; chain only draws particle lines
 * between two points.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Chain Warden: iron grip — Chainpull, Iron Verdict, and the Shackle pact. */
public class ChainWarden implements AspectBehavior {
    /**
     * A fixed id lets tick detect an already-applied modifier and lets onLogout remove exactly
     * that one.
     */
    private static final UUID SLOW_ID = UUID.fromString("9d2c4e81-5a3f-4b7e-8c10-2f6a9b1d3e44");
    /**
     * Buff key shared by shackle, which starts the buff, and tick, which drops CHAINED once it
     * lapses.
     */
    private static final String SHACKLE = "shackle";
    /** While Shackle holds, the exact set chained — the tether must not wander to new targets. */
    private static final Map<UUID, List<UUID>> CHAINED = new HashMap<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // Slots 0 to 4 map to hook, shackle, judgment, prison and abyss; any other slot returns
        // false.
        return switch (slot) {
            case 0 -> hook(sp, ability);
            case 1 -> shackle(sp, ability);
            case 2 -> judgment(sp, ability);
            case 3 -> prison(sp, ability);
            case 4 -> abyss(sp, ability);
            default -> false;
        };
    }

    // ---- Bound: held in place, ticking, until released ----

    private record Bound(UUID id, Vec3 anchor, long until, float damage) {}
    /**
     * One list of binds per caster. Entries leave in boundTick when their until tick passes or the
     * target is gone, and the whole list is removed on logout. Several Bound entries may name the
     * same target.
     */
    private static final Map<UUID, List<Bound>> BOUND = new HashMap<>();

    /** One chain, a long bind on a single foe. */
    private boolean prison(ServerPlayer sp, AspectTuning.Ability ability) {
        // Returns false, spending nothing, when no target is found within range (default 24).
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 24.0F));
        if (target == null) return false;
        bind(sp, target, ability.getInt("duration", 120), ability.getFloat("damage", 4.0F));
        // duration is read twice with the same default, so this effect and the bind last equally
        // long.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ability.getInt("duration", 120), 1), sp);
        chain(sp.m_284548_(), sp.m_20182_().m_82520_(0, 1.2, 0), target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0));
        sp.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 2.0f, 0.4f);
        return true;
    }

    /** Chains nearby enemies in place and drags them halfway toward you. */
    private boolean abyss(ServerPlayer sp, AspectTuning.Ability ability) {
        List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 16.0F));
        if (near.isEmpty()) return false;
        ServerLevel level = sp.m_284548_();
        for (LivingEntity e : near) {
            // mid is halfway between target and caster; for example, a target at x=10 and a caster
            // at x=0 give x=5.
            Vec3 mid = e.m_20182_().m_82549_(sp.m_20182_().m_82546_(e.m_20182_()).m_82490_(0.5));
            // Only Mob instances are moved, and only when their box at mid passes the level's
            // space check; all others are bound where they stand. bind runs after the move, so a
            // moved mob is anchored at mid.
            if (e instanceof Mob && level.m_45756_(e, e.m_20191_().m_82383_(mid.m_82546_(e.m_20182_())))) {
                e.m_6021_(mid.f_82479_, mid.f_82480_, mid.f_82481_);
            }
            bind(sp, e, ability.getInt("duration", 160), ability.getFloat("damage", 6f));
            chain(level, e.m_20182_().m_82520_(0, -0.5, 0), e.m_20182_().m_82520_(0, e.m_20206_(), 0));
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5f, 1.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11794_, SoundSource.PLAYERS, 2.0f, 0.4f);
        return true;
    }

    /**
     * until is the level's current game time plus ticks, compared against the same clock in
     * boundTick. The amplifier 9 effect lasts the same number of ticks.
     */
    private static void bind(ServerPlayer sp, LivingEntity e, int ticks, float damage) {
        BOUND.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>())
                .add(new Bound(e.m_20148_(), e.m_20182_(), sp.m_284548_().m_46467_() + ticks, damage));
        e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9), sp); // can't run the pull
    }

    private static void boundTick(ServerPlayer sp) {
        List<Bound> list = BOUND.get(sp.m_20148_());
        if (list == null || list.isEmpty()) return;
        ServerLevel level = sp.m_284548_();
        long now = level.m_46467_();
        // Returning true drops the bind, either once until is reached or when the id no longer
        // resolves to a live LivingEntity in this level.
        list.removeIf(b -> {
            if (now >= b.until()) return true;
            Entity found = level.m_8791_(b.id());
            if (!(found instanceof LivingEntity e) || !e.m_6084_()) return true;
            // 0.25 is a squared distance, so targets may drift up to 0.5 blocks from the anchor
            // before being corrected. Mobs are snapped back; other living entities get a velocity
            // of half the offset toward the anchor.
            if (e.m_20182_().m_82557_(b.anchor()) > 0.25) {
                if (e instanceof Mob) e.m_6021_(b.anchor().f_82479_, b.anchor().f_82480_, b.anchor().f_82481_); // holds firm
                else e.m_20256_(b.anchor().m_82546_(e.m_20182_()).m_82490_(0.5));
                e.f_19864_ = true;
            }
            // Damage and chain visuals fire when the caster's f_19797_ counter is a multiple of
            // 20. All of a caster's binds therefore pulse on the same ticks, regardless of when
            // each began.
            if (sp.f_19797_ % 20 == 0) {
                Ascended.hit(sp, e, b.damage());
                chain(level, b.anchor().m_82520_(0.8, 0, 0), e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0));
                chain(level, b.anchor().m_82520_(-0.8, 0, 0), e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0));
            }
            return false;
        });
    }

    private boolean hook(ServerPlayer sp, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 24.0F));
        if (target == null) return false;
        ServerLevel level = sp.m_284548_();
        chain(level, sp.m_20182_().m_82520_(0, 1.2, 0), target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0));
        Ascended.hit(sp, target, ability.getFloat("damage", 3.0F)); // heavy chain cracks
        // Who moves toward whom: sneaking, or a target that shrugs off knockback, pulls me in instead.
        double kr = target.m_21051_(Attributes.f_22278_) == null ? 0
                : target.m_21133_(Attributes.f_22278_);
        // Pulls the caster in when sneaking or when the target's attribute value is at least 0.8.
        // A missing attribute counts as 0, so such a target is pulled instead.
        boolean self = sp.m_6144_() || kr >= 0.8;
        LivingEntity moving = self ? sp : target;
        Vec3 to = (self ? target.m_20182_() : sp.m_20182_()).m_82546_(moving.m_20182_());
        // Speed grows with distance and is capped: 10 blocks gives 0.4+1.3 = 1.7, and past about
        // 17 blocks it stays at 2.6.
        double speed = Math.min(2.6, 0.4 + to.m_82553_() * 0.13);
        // The direction is normalized, scaled to speed and lifted by 0.35 upward.
        moving.m_20256_(to.m_82541_().m_82490_(speed).m_82520_(0, 0.35, 0));
        moving.f_19864_ = true;
        moving.m_183634_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 1.5f, 0.6f);
        return true;
    }

    private boolean shackle(ServerPlayer sp, AspectTuning.Ability ability) {
        List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 7.0F));
        if (near.isEmpty()) return false;
        // Stores the list as it stands now; tick only tugs these UUIDs, so enemies entering the
        // radius later are not chained. Recasting replaces the previous list.
        CHAINED.put(sp.m_20148_(), near.stream().map(Entity::m_20148_).toList());
        Buffs.start(sp, SHACKLE, ability.getInt("duration", 120));
        for (LivingEntity e : near) {
            chain(sp.m_284548_(), sp.m_20182_().m_82520_(0, 1.0, 0), e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0));
        }
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11794_, SoundSource.PLAYERS, 1.5f, 0.5f);
        return true;
    }

    private boolean judgment(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 10.0F));
        int ticks = ability.getInt("duration", 100);
        for (LivingEntity e : near) {
            Ascended.hit(sp, e, ability.getFloat("damage", 10.0F));
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks, 1), sp);
            e.m_20334_(0, -0.5, 0); // dragged down
            e.f_19864_ = true;
            for (int y = 0; y < 4; y++) { // chains up from the floor
                level.m_8767_(ParticleTypes.f_123797_, e.m_20185_(), e.m_20186_() + y * 0.5, e.m_20189_(), 3, 0.2, 0.1, 0.2, 0);
            }
            chain(level, e.m_20182_().m_82520_(1.5, 0, 0), e.m_20182_().m_82520_(0, 1, 0));
            chain(level, e.m_20182_().m_82520_(-1.5, 0, 0), e.m_20182_().m_82520_(0, 1, 0));
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11794_, SoundSource.PLAYERS, 2.0f, 0.4f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.8f, 0.6f);
        // Damage, effects and sounds already ran for whatever was found; an empty area still plays
        // the sounds but returns false.
        return !near.isEmpty();
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        boundTick(sp);
        AttributeInstance speed = sp.m_21051_(Attributes.f_22279_);
        // Adds the modifier only when absent, so running every tick does not stack it. With slow
        // 0.15 and MULTIPLY_TOTAL, the caster's value is multiplied by 0.85.
        if (speed != null && speed.m_22111_(SLOW_ID) == null) {
            speed.m_22118_(new AttributeModifier(SLOW_ID, "Chain Warden bound",
                    -tuning.flaw().getFloat("slow", 0.15f), AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        if (sp.m_21255_()) {
            sp.m_36321_();
            Spell.whisper(sp, "flaw.shadowslave.chain_warden");
        }
        // Shackle upkeep — tether the same debtors, hold them close.
        if (!Buffs.active(sp, SHACKLE)) {
            // Clearing on lapse means a stale list is never reused; a later shackle writes a fresh
            // one.
            CHAINED.remove(sp.m_20148_());
            return;
        }
        List<UUID> chained = CHAINED.get(sp.m_20148_());
        // Guards an active buff that has no stored list.
        if (chained == null) return;
        ServerLevel level = sp.m_284548_();
        double len = tuning.secondary().getFloat("chain_length", 7.0f);
        for (UUID id : chained) {
            // Dead or unresolved targets are skipped but stay in the list until the buff ends.
            if (!(level.m_8791_(id) instanceof LivingEntity e) || !e.m_6084_()) continue;
            Vec3 to = sp.m_20182_().m_82546_(e.m_20182_());
            if (to.m_82553_() > len) { // taut chain: no one strays
                // Pull velocity is fixed at 0.6 toward the caster plus 0.1 upward; it is not
                // scaled by how far past len the target is.
                e.m_20256_(to.m_82541_().m_82490_(0.6).m_82520_(0, 0.1, 0));
                e.f_19864_ = true;
            }
            // Every 10 ticks of the caster's counter, a 15-tick effect is reapplied, so
            // consecutive applications overlap while the buff lasts.
            if (sp.f_19797_ % 10 == 0) {
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 15, 1), sp);
                chain(level, sp.m_20182_().m_82520_(0, 1, 0), e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0));
            }
        }
    }

    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float dealt, AspectTuning tuning) {
        // Shackle Strike: chains occasionally bind on contact.
        if (sp.m_217043_().m_188501_() < tuning.primary().getFloat("bind_chance", 0.15f)) {
            // Uses the same amplifier 9 that bind uses, but only for 20 ticks.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 20, 9), sp);
            sp.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_11744_, SoundSource.PLAYERS, 1.0f, 0.8f);
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Both maps are static and keyed by UUID, so entries would otherwise stay after the player
        // leaves.
        CHAINED.remove(sp.m_20148_());
        BOUND.remove(sp.m_20148_());
        AttributeInstance speed = sp.m_21051_(Attributes.f_22279_);
        // Removes the modifier on logout; tick adds it back the next time it runs for this player.
        if (speed != null) speed.m_22120_(SLOW_ID);
    }

    private static void chain(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        // Three points per block with at least 2 segments: a 5-block line gives n=15 and 16
        // points, alternating the two particle types.
        int n = Math.max(2, (int) (d.m_82553_() * 3));
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(d.m_82490_(i / (double) n));
            level.m_8767_(i % 2 == 0 ? ParticleTypes.f_123797_ : ParticleTypes.f_123783_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }
}
