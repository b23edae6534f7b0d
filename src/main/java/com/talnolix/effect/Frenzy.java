package com.talnolix.effect;

import com.talnolix.registry.ModEffects;

import java.util.Comparator;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * FRENZY — a stacking mark. Each application adds stacks; on reaching 5 the
 * mark bursts: the effect is removed, particles and a sound play, and the
 * target takes damage on the next server tick.
 */
public final class Frenzy {

    public static final int MAX_STACKS = 5;
    public static final int DURATION = 200; // ticks
    public static final float BURST_DAMAGE = 6.0F;

    private Frenzy() {}

    public static int stacks(LivingEntity e) {
        MobEffectInstance i = e.m_21124_(ModEffects.FRENZY.get());
        // Stack count is amplifier plus one, so amplifier 0 means one stack and no effect means
        // zero.
        return i == null ? 0 : i.m_19564_() + 1;
    }

    public static boolean addStacks(LivingEntity e, int n, @Nullable Entity source) {
        return addStacks(e, n, source, BURST_DAMAGE);
    }

    /** Adds n stacks; bursts when the total reaches the cap. Returns true if it burst. */
    public static boolean addStacks(LivingEntity e, int n, @Nullable Entity source, float burstDamage) {
        // Non-positive counts and dead targets change nothing and never burst.
        if (n <= 0 || !e.m_6084_()) return false;
        int total = stacks(e) + n;
        // Bursting replaces adding: the mark is cleared instead of reaching 5 stacks, so the
        // stored amplifier stays at most 3.
        if (total >= MAX_STACKS) {
            burst(e, source, burstDamage);
            return true;
        }
        // The old instance is removed first so the new one always replaces it, even at a lower
        // amplifier, and the duration restarts at 200 ticks.
        e.m_21195_(ModEffects.FRENZY.get());
        e.m_7292_(new MobEffectInstance(ModEffects.FRENZY.get(), DURATION,
                total - 1, false, true, true));
        return false;
    }

    /** Lose one stack. */
    public static void removeStack(LivingEntity e) {
        int s = stacks(e);
        e.m_21195_(ModEffects.FRENZY.get());
        // With one stack or none, removal alone leaves zero; otherwise the new amplifier is s - 2,
        // one stack fewer.
        if (s > 1) e.m_7292_(new MobEffectInstance(ModEffects.FRENZY.get(), DURATION,
                s - 2, false, true, true));
    }

    /** The delayed mark-burst: removes the effect, surges outward. */
    public static void burst(LivingEntity e, @Nullable Entity source, float damage) {
        // Removed before the side check, so the mark is cleared on the client too, where nothing
        // else happens.
        e.m_21195_(ModEffects.FRENZY.get());
        if (!(e.m_9236_() instanceof ServerLevel sl)) return;
        sl.m_8767_(ParticleTypes.f_175828_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0F,
                e.m_20189_(), 40, 0.5, 0.6, 0.5, 0.4);
        sl.m_8767_(ParticleTypes.f_123747_, e.m_20185_(), e.m_20186_() + 1.0,
                e.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        sl.m_5594_(null, e.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.4F, 0.6F);
        // A living source gets credit for the damage; any other or null source falls back to a
        // generic type.
        DamageSource dmgSource = source instanceof LivingEntity le
                ? sl.m_269111_().m_269104_(le, le) : sl.m_269111_().m_269425_();
        // Deal the damage on a later server tick, clearing invulnerability frames first.
        sl.m_7654_().m_6937_(new TickTask(sl.m_7654_().m_129921_(), () -> {
            if (!e.m_6084_()) return;
            // Clearing invulnerability frames lets the burst land right after the hit that
            // triggered it.
            e.f_19802_ = 0;
            e.m_6469_(dmgSource, damage);
        }));
    }

    /** Points the mob at the nearest living non-player creature within the radius. */
    public static void maddening(Mob mob, double radius) {
        // Players are excluded, so a maddened mob never targets a player through this call.
        LivingEntity victim = mob.m_9236_().m_6443_(LivingEntity.class,
                        mob.m_20191_().m_82400_(radius),
                        o -> o != mob && o.m_6084_() && !(o instanceof Player)).stream()
                .min(Comparator.comparingDouble(o -> o.m_20280_(mob))).orElse(null);
        // With nobody in range the mob's current target is left unchanged.
        if (victim != null) mob.m_6710_(victim);
    }
}
