/*
 * Gives a player five time abilities and a health cost for each use. Each player's dimension,
 * position and health are sampled every 10 ticks into a bounded per-player deque, which Rewind
 * reads back and then empties. Freeze records each stopped mob in two static maps: the mob's thaw
 * time, and the list of mobs each player froze. The per-tick hook polls those maps to release
 * mobs, logout releases them early, and the join handler releases tagged mobs nothing tracks. Each
 * successful use appends a timed debt to persisted NBT, and applyDebt turns the live debt count
 * into a max-health modifier.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * CHRONARCH — bend time.
 *
 * Passive memory: every 10 ticks a moment (dimension, position + health) is recorded.
 *   Rewind — snap back to an earlier moment (position returned, lost health restored).
 *   Time Freeze — freeze nearby mobs in place; bosses and other targets are heavily slowed instead.
 *   Accelerate — haste and speed, and your other cooldowns refill faster while it lasts.
 *   Paradox — clear cooldowns, restore full health, gain a heavy essence wedge.
 *
 * Flaw — BORROWED TIME: each use takes a slice off your maximum health (up to a cap), each slice
 * returned when its own timer runs out.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class Chronarch implements AspectBehavior {

    /**
     * Stored on the mob itself, so it survives a save; FROZEN lives only in memory, which is how
     * onJoin tells an orphaned frozen mob from a tracked one.
     */
    private static final String FROZEN_TAG = "shadowslave.time_frozen";
    private static final String DEBT_KEY = "shadowslave_chronarch_debt";
    /**
     * A fixed id lets applyDebt find and replace its own modifier instead of stacking a new one
     * each time.
     */
    private static final UUID DEBT_ID = UUID.fromString("3e8b1d27-4f6a-49c2-9a75-d1c0e2b4f681");
    private record Moment(ResourceKey<Level> dim, Vec3 pos, float health) {}
    /**
     * Keyed by player UUID and static, so it is shared by every instance; the oldest moment is at
     * the head and the newest at the tail.
     */
    private static final Map<UUID, Deque<Moment>> HISTORY = new HashMap<>();
    private static final Map<UUID, Long> FROZEN = new HashMap<>(); // mobId -> thaw gametime
    private static final Map<UUID, List<UUID>> FROZEN_BY = new HashMap<>(); // player -> frozen mob ids
    /**
     * Buff key shared by accelerate, which starts the buff, and tick, which checks it.
     */
    private static final String ACCELERATE = "accelerate";

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // Slots 1 and 2 both freeze, with defaults of radius 8 for 60 ticks and radius 24 for 120
        // ticks; any other slot fails.
        boolean ok = switch (slot) {
            case 0 -> rewind(sp, ability);
            case 1 -> freeze(sp, ability.getFloat("radius", 8), ability.getInt("duration", 60));
            case 2 -> freeze(sp, ability.getFloat("radius", 24), ability.getInt("duration", 120));
            case 3 -> accelerate(sp, ability);
            case 4 -> paradox(sp, data, ability);
            default -> false;
        };
        // Debt is taken only on success, so a rewind with no usable history or a freeze with no
        // targets costs no health.
        if (ok) borrow(sp, tuning);
        // Paradox borrows a second time, so with defaults it costs 4 max health instead of 2.
        if (ok && slot == 4) borrow(sp, tuning);
        return ok;
    }

    private boolean accelerate(ServerPlayer sp, AspectTuning.Ability ability) {
        // The buff and both effects read the same duration, so they end together; the default of
        // 240 ticks is 12 seconds.
        Buffs.start(sp, ACCELERATE, ability.getInt("duration", 240));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ability.getInt("duration", 240), 1, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19598_, ability.getInt("duration", 240), 1, false, false, true));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1.2F, 1.8F);
        return true;
    }

    private boolean paradox(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        // Only slots 0 to 3 are cleared; Paradox's own slot 4 keeps its cooldown.
        for (int i = 0; i < 4; i++) data.setCooldown(i, 0);
        sp.m_21153_(sp.m_21233_());
        // Essence is set above the maximum by this ability's cost, e.g. a max of 100 and a cost of
        // 30 gives 130.
        data.setEssence(Abilities.maxEssence(data) + ability.cost());
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 120, 0.6, 1.0, 0.6, 0.3);
        level.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 80, 1.0, 1.0, 1.0, 1.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 2.0F, 1.2F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.6F, 1.6F);
        return true;
    }

    private boolean rewind(ServerPlayer sp, AspectTuning.Ability ability) {
        // Null until this player's first recorded tick, and again after logout.
        Deque<Moment> h = HISTORY.get(sp.m_20148_());
        // The default of 4 seconds gives back = 8 samples.
        int back = ability.getInt("seconds", 4) * 2; // two 0.5s moments per second
        // With fewer than two moments there is nothing older than the current one to return to.
        if (h == null || h.size() < 2) return false;
        // pick the moment `back` samples ago (descending iteration, so first = now)
        Moment then = null;
        Iterator<Moment> it = h.descendingIterator();
        // Takes up to back + 1 moments, with index 0 the newest, so back = 8 lands on the sample
        // 80 ticks ago; a shorter history yields its oldest moment instead.
        for (int i = 0; it.hasNext() && i <= back; i++) then = it.next();
        // A moment recorded in another dimension is refused rather than crossing dimensions.
        if (then == null || then.dim() != sp.m_9236_().m_46472_()) return false;

        ServerLevel level = sp.m_284548_();
        // Particles at the departure point; the identical call after the move marks the arrival
        // point.
        level.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.3, 0.6, 0.3, 0.1);
        // Only the position comes from the moment; the current yaw and pitch are kept.
        sp.f_8906_.m_9774_(then.pos().f_82479_, then.pos().f_82480_, then.pos().f_82481_, sp.m_146908_(), sp.m_146909_());
        sp.m_183634_();
        // Health is only ever raised, and capped by the current max, which borrowed time may have
        // lowered.
        if (then.health() > sp.m_21223_()) sp.m_21153_(Math.min(sp.m_21233_(), then.health()));
        level.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.3, 0.6, 0.3, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8F, 0.4F);
        // Clearing stops a second rewind from chaining further back; another rewind needs two
        // fresh samples.
        h.clear();
        return true;
    }

    private boolean freeze(ServerPlayer sp, float radius, int ticks) {
        ServerLevel level = sp.m_284548_();
        List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(), radius);
        if (near.isEmpty()) return false;
        // Absolute game time, compared against level time when tick decides whether to thaw.
        long until = level.m_46467_() + ticks;
        for (LivingEntity e : near) {
            boolean boss = e instanceof WorldBossEntity
                    || e.m_19880_().contains("shadowslave.nightmare_boss")
                    || e.m_19880_().contains("shadowslave.sn_boss");
            if (e instanceof Mob m && !boss) {
                m.m_21557_(true);
                m.m_20049_(FROZEN_TAG);
                m.m_20256_(Vec3.f_82478_);
                // Freezing a mob again overwrites its thaw time and adds a duplicate id to the
                // list; both entries are dropped together once that single time passes.
                FROZEN.put(m.m_20148_(), until);
                FROZEN_BY.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>()).add(m.m_20148_());
            } else {
                // Bosses and other targets are slowed and weakened instead of stopped outright.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 5), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19599_, ticks, 3), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks, 1), sp);
            }
            level.m_8767_(ParticleTypes.f_123809_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 15, 0.3, 0.6, 0.3, 0.5);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 1.5F, 0.5F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Accelerate: while active, every cooldown except Accelerate's own slot ticks down
        // an extra 2 each tick.
        if (Buffs.active(sp, ACCELERATE)) {
            // Slot 3 is skipped; Math.max clamps at zero, so a cooldown of 1 becomes 0, not -1.
            for (int i = 0; i < 4; i++) {
                if (i == 3) continue;
                data.setCooldown(i, Math.max(0, data.getCooldown(i) - 2));
            }
            // Syncing and particles happen only every 10 ticks rather than every tick.
            if (sp.f_19797_ % 10 == 0) {
                Abilities.sync(sp, false);
                sp.m_284548_().m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                        6, 0.4, 0.6, 0.4, 0.5);
            }
        }
        // record a moment every 10 ticks
        if (sp.f_19797_ % 10 == 0) {
            // The snapshot is taken on the same 10-tick beat as the Accelerate sync.
            Deque<Moment> h = HISTORY.computeIfAbsent(sp.m_20148_(), k -> new ArrayDeque<>());
            h.addLast(new Moment(sp.m_9236_().m_46472_(), sp.m_20182_(), sp.m_21223_()));
            while (h.size() > 20) h.removeFirst(); // keep ~10 seconds
        }
        // thaw mobs whose time is up
        List<UUID> mine = FROZEN_BY.get(sp.m_20148_());
        // Returning early is harmless because thawing is the last step.
        if (mine == null || mine.isEmpty()) return;
        ServerLevel level = sp.m_284548_();
        long now = level.m_46467_();
        // An entry is kept while its thaw time is still ahead; an expired id, or one whose FROZEN
        // entry is already gone, is thawed and removed.
        mine.removeIf(id -> {
            Long until = FROZEN.get(id);
            if (until != null && until > now) {
                // Only looks in the player's current level, so a frozen mob in another level gets
                // no particles.
                if (sp.f_19797_ % 10 == 0 && level.m_8791_(id) instanceof Mob m)
                    level.m_8767_(ParticleTypes.f_123809_, m.m_20185_(), m.m_20186_() + m.m_20206_() + 0.3,
                            m.m_20189_(), 3, 0.2, 0.1, 0.2, 0.2);
                return false;
            }
            thaw(level, id);
            return true;
        });
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Strip slowness and mining fatigue every second.
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_21195_(MobEffects.f_19599_);
        // Re-run every second so expired debts give their health back even when no ability is
        // used.
        applyDebt(sp, tuning);
    }

    /* ---------- borrowed time ---------- */

    private static void borrow(ServerPlayer sp, AspectTuning tuning) {
        // The persisted compound is fetched and put back after editing, so the new list is stored
        // whether or not the tag existed before.
        CompoundTag t = sp.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        long now = sp.m_284548_().m_46467_();
        List<Long> debts = new ArrayList<>();
        // Expired timestamps are dropped here, so stale entries remain in NBT only until the next
        // borrow.
        for (long l : t.m_128467_(DEBT_KEY)) if (l > now) debts.add(l);
        int max = tuning.flaw().getInt("max_hearts", 5);
        // At the cap, the earliest-added debt is dropped before the new one is added, e.g. 5 live
        // debts with max 5 stays at 5.
        if (debts.size() >= max) debts.remove(0);
        // The default of 300 s gives 6000 ticks; the 20L keeps the multiplication in long.
        debts.add(now + tuning.flaw().getInt("debt_seconds", 300) * 20L);
        t.m_128428_(DEBT_KEY, debts);
        sp.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, t);
        applyDebt(sp, tuning);
        // Once at the cap, every further use repeats the whisper.
        if (debts.size() == max)
            Spell.whisper(sp, "flaw.shadowslave.chronarch");
    }

    private static void applyDebt(ServerPlayer sp, AspectTuning tuning) {
        CompoundTag t = sp.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        long now = sp.m_284548_().m_46467_();
        int owed = 0;
        // Only unexpired entries count toward the penalty.
        for (long l : t.m_128467_(DEBT_KEY)) if (l > now) owed++;
        AttributeInstance hp = sp.m_21051_(Attributes.f_22276_);
        if (hp == null) return;
        // For example, 3 live debts give -6.
        double amount = -2D * owed; // each borrowed heart steals 2 max-health
        AttributeModifier cur = hp.m_22111_(DEBT_ID);
        // An unchanged amount is left as is, so the once-a-second call does not rebuild the
        // modifier.
        if (cur != null && cur.m_22218_() == amount) return;
        if (cur != null) hp.m_22120_(DEBT_ID);
        // With nothing owed the old modifier is only removed, not replaced.
        if (owed > 0)
            hp.m_22118_(new AttributeModifier(
                    DEBT_ID, "Chronarch borrowed time", amount,
                    AttributeModifier.Operation.ADDITION));
        // Clamps health to the lowered max, e.g. 20 health under a new max of 14 becomes 14.
        if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());
    }

    /* ---------- cleanup ---------- */

    private static void thaw(ServerLevel level, UUID id) {
        // Removed from FROZEN first, so if the mob is not loaded anywhere, onJoin will still
        // release it by its tag when it loads.
        FROZEN.remove(id);
        // Searches every server level, since the mob may no longer be in the freezer's level.
        for (ServerLevel l : level.m_7654_().m_129785_()) {
            if (l.m_8791_(id) instanceof Mob m) {
                m.m_21557_(false);
                m.m_20137_(FROZEN_TAG);
                return;
            }
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // The list is removed so nothing stays queued under this player.
        List<UUID> mine = FROZEN_BY.remove(sp.m_20148_());
        // Logging out thaws every mob this player froze, early, in whichever level it is loaded.
        if (mine != null) for (UUID id : mine) thaw(sp.m_284548_(), id);
        // History is discarded; Rewind needs fresh samples after the next login.
        HISTORY.remove(sp.m_20148_());
        AttributeInstance hp = sp.m_21051_(Attributes.f_22276_);
        // With the modifier gone, the next applyDebt finds no current one and rebuilds it from the
        // stored timestamps.
        if (hp != null) hp.m_22120_(DEBT_ID); // debt is timed; remembered in persisted NBT
    }

    /** A mob that loads still tagged as frozen but is no longer tracked is released. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; the freeze state is kept only on the server.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob m)) return;
        if (!m.m_19880_().contains(FROZEN_TAG)) return;
        // After a restart FROZEN is empty, so every tagged mob that loads is released here.
        if (FROZEN.containsKey(m.m_20148_())) return; // still owes time
        m.m_21557_(false);
        m.m_20137_(FROZEN_TAG);
    }
}
