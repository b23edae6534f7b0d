/*
 * Spawns a pack of hostile mobs around a player after a failed rite, and keeps a lock on rites
 * counted in whole days in the player's persistent data. spawn picks a row of PACKS from the
 * failure count, builds each member through create, places it with freeSpotNear, adds it to the
 * level, and sends messages and a sound from the second failure on. maybeAbandon writes a start
 * day and an end day under the PERSISTED tag. abandonedDaysLeft and isAbandoned read that window,
 * and tickAbandon removes it once no days remain.
 */
package com.talnolix.nightmare;

import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.registry.ModEntities;
import com.talnolix.spell.Spell;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Punishment for failed rites: every rite that breaks releases a hunt at
 * the awakener, and the packs escalate with the awakener's failure count.
 * A player who fails 7 rites has rites DISABLED for 50 days.
 */
public final class FailureHunt {

    /**
     * Kind decides which entity type create builds; the rank is passed on unchanged to
     * Creatures.assign.
     */
    private enum Kind { HOUND, DEAD }
    private record Hunter(Kind kind, CreatureRank rank) {}

    // Rank ladder: hounds open at Dormant, the dead ride behind,
    // then Awakened join, then a Fallen leads the pack.
    private static Hunter h(CreatureRank r) { return new Hunter(Kind.HOUND, r); }
    private static Hunter d(CreatureRank r) { return new Hunter(Kind.DEAD, r); }
    /**
     * Short aliases that keep the PACKS table readable, one per rank used.
     */
    private static final CreatureRank D = CreatureRank.DORMANT;
    private static final CreatureRank A = CreatureRank.AWAKENED;
    private static final CreatureRank F = CreatureRank.FALLEN;

    // Pack for the Nth failure: each adds bodies and quality.
    private static final Hunter[][] PACKS = {
            {h(D)},
            {h(D), d(D)},
            {h(D), h(D), d(D)},
            {h(A), h(D), d(D)},
            {h(A), h(A), d(A)},
            {h(A), h(A), d(A), h(A)},
            {h(F), h(A), d(A), h(A)},
    };
    private static final double HOUND_BASE_HEALTH = 20;

    /** After this many failures rites lock for the cooldown. */
    public static final int ABANDON_FROM_FAIL = 7;
    public static final long ABANDON_DAYS = 50;

    private static final String PERSISTED = "PlayerPersisted";
    private static final String ABANDON_START = "shadowslave_spell_abandon_start";
    private static final String ABANDON_UNTIL = "shadowslave_spell_abandon_until";

    /**
     * Reports the size of the row spawn would use, so callers can learn it without spawning
     * anything.
     */
    public static int packSize(int failures) { return pack(failures).length; }

    private static Hunter[] pack(int failures) {
        // Failure counts of 0 or below fall into row 0, and counts past the table reuse the last
        // row. For example, failures 0 gives row 0, failures 3 gives row 2 (three hunters), and
        // failures 9 gives min(8, 6), which is row 6.
        int row = Math.max(1, failures) - 1;
        return PACKS[Math.min(row, PACKS.length - 1)];
    }

    /**
     * Release the pack for failure #{@code failures} at the awakener.
     * @return how many actually entered the world.
     */
    public static int spawn(ServerPlayer target, int failures) {
        ServerLevel level = target.m_284548_();
        Hunter[] pack = pack(failures);
        int spawned = 0;
        for (int i = 0; i < pack.length; i++) {
            Mob mob = create(level, pack[i]);
            if (mob == null) continue;
            // The slot index i still counts entries skipped by the null check above, so the
            // hunters that do spawn keep the angles they were given in the pack.
            Vec3 pos = freeSpotNear(level, target, mob, i, pack.length);
            mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    level.m_213780_().m_188501_() * 360f, 0);
            mob.m_21530_();
            mob.m_20049_("shadowslave.dormant_creature");
            mob.m_6710_(target);
            // Only entities the level accepts are counted, so the return value can be smaller than
            // the pack size.
            if (level.m_7967_(mob)) spawned++;
        }
        // A first failure spawns silently. The max message fires once failures reaches the last
        // row (7 or more).
        if (failures >= 2) {
            Spell.say(target, "nightmare.shadowslave.fail.hunt",
                    failures, spawned);
            if (failures >= PACKS.length) {
                Spell.say(target, "nightmare.shadowslave.fail.hunt.max");
            }
            level.m_5594_(null, target.m_20183_(),
                    SoundEvents.f_215769_,
                    SoundSource.HOSTILE, 0.6f, 1.4f);
        }
        return spawned;
    }

    @Nullable
    private static Mob create(ServerLevel level, Hunter hunter) {
        Mob mob;
        // Hounds get HOUND_BASE_HEALTH on their attribute, if they have one. The dead get a fixed
        // main-hand item with drop chance 0 and an ambient, hidden effect lasting 12000 ticks at
        // amplifier 0.
        if (hunter.kind() == Kind.HOUND) {
            mob = ModEntities.STARVING_HOUND.get().m_20615_(level);
            if (mob == null) return null;
            AttributeInstance hp = mob.m_21051_(
                    Attributes.f_22276_);
            if (hp != null) hp.m_22100_(HOUND_BASE_HEALTH);
        } else {
            mob = ModEntities.FROZEN_DEAD.get().m_20615_(level);
            if (mob == null) return null;
            mob.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(Items.f_42383_));
            mob.m_21409_(EquipmentSlot.MAINHAND, 0f);
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_,
                    12000, 0, true, false));
        }
        // This runs after the attribute change so the value it reads already includes the new
        // base.
        mob.m_21153_(mob.m_21233_());
        Creatures.assign(mob, hunter.rank());
        return mob;
    }

    private static Vec3 freeSpotNear(ServerLevel level, ServerPlayer p,
                                     Mob mob, int index, int count) {
        // The pack is spread evenly around a circle. For example, index 1 of 4 starts at π/2, then
        // each attempt adds up to ±0.6 rad of jitter and picks a distance between 3 and 5 blocks
        // at the player's height.
        double baseAngle = (Math.PI * 2 * index) / Math.max(1, count);
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = baseAngle
                    + (level.m_213780_().m_188500_() - 0.5) * 1.2;
            double dist = 3 + level.m_213780_().m_188500_() * 2;
            Vec3 attemptPos = p.m_20182_().m_82520_(
                    Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            if (level.m_45772_(mob.m_6095_()
                    .m_20585_(attemptPos.f_82479_, attemptPos.f_82480_, attemptPos.f_82481_))) {
                return attemptPos;
            }
        }
        // If all 8 candidates fail the level check, the hunter is placed on the player's own
        // position.
        return p.m_20182_();
    }

    // ---- abandonment: rites locked for ABANDON_DAYS after fail #7 --------

    private static long day(ServerPlayer p) {
        // The day number is the server value divided by 24000, so the lock moves in whole days
        // only.
        return p.f_8924_.m_129783_().m_46468_() / 24000L;
    }

    private static CompoundTag persisted(ServerPlayer p) {
        return p.getPersistentData().m_128469_(PERSISTED);
    }

    /**
     * {@code failures} is the count AFTER this failure; at threshold the
     * rites lock. Re-calls just reset the window.
     */
    public static void maybeAbandon(ServerPlayer p, int failures) {
        // Calls below the threshold do nothing. Each call at or above it restarts the window from
        // today, so a failure during a lock extends it.
        if (failures < ABANDON_FROM_FAIL) return;
        long today = day(p);
        CompoundTag t = persisted(p);
        t.m_128356_(ABANDON_START, today);
        t.m_128356_(ABANDON_UNTIL, today + ABANDON_DAYS);
        // The changed tag is written back under PERSISTED so that what is stored matches what the
        // next read sees.
        p.getPersistentData().m_128365_(PERSISTED, t);
        Spell.say(p, "nightmare.shadowslave.abandoned", ABANDON_DAYS);
        p.m_6330_(SoundEvents.f_11738_,
                SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    /** Days left on the lock, 0 if rites are available. */
    public static long abandonedDaysLeft(ServerPlayer p) {
        CompoundTag t = persisted(p);
        if (!t.m_128441_(ABANDON_UNTIL)) return 0;
        long today = day(p);
        // If the stored start day lies ahead of today, the lock counts as inactive.
        if (today < t.m_128454_(ABANDON_START)) return 0;
        long left = t.m_128454_(ABANDON_UNTIL) - today;
        // For example, start 100 and end 150 give 30 on day 120, 0 on day 160 (the result is
        // clamped, not -10), and 0 on day 99.
        return left > 0 ? left : 0;
    }

    public static boolean isAbandoned(ServerPlayer p) {
        return abandonedDaysLeft(p) > 0;
    }

    /** Clears the record when the lock lapses. */
    public static void tickAbandon(ServerPlayer p) {
        CompoundTag t = persisted(p);
        // Players who never had a lock return early, so the "over" message only follows a lock
        // that was written.
        if (!t.m_128441_(ABANDON_UNTIL)) return;
        // A lock that reports 0 days left, whether it ran out or its start day is still ahead, is
        // removed here, and the player is told.
        if (!isAbandoned(p)) {
            t.m_128473_(ABANDON_START);
            t.m_128473_(ABANDON_UNTIL);
            p.getPersistentData().m_128365_(PERSISTED, t);
            Spell.say(p, "nightmare.shadowslave.abandoned.over");
            p.m_6330_(SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
        }
    }

    private FailureHunt() {}
}
